/*
 * Write reply that also names the answering edge by edgeId.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The reply to a WritePropertyCommand.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WritePropertyMessageReply extends PropertyMessage {
    private String edgeId;
}
