/*
 * Read reply that also names the answering edge by edgeId.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The reply to a ReadPropertyCommand.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ReadPropertyMessageReply extends PropertyMessage {
    private String edgeId;
}
