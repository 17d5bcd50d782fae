/*
 * Carries a reply; the static factory of takes all seven fields in declaration order, from
 * messageId to data.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A reply of a given type and action with its data, such as a deviceRuntimeSet update.
 */
@Data
@AllArgsConstructor(staticName = "of")
public class OthersMessageReply {
    private String messageId;
    private String timestamp;
    private int retCode;
    private String retMsg;
    private String type;
    private String action;
    private Object data;
}
