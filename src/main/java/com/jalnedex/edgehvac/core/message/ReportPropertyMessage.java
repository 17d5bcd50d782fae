package com.jalnedex.edgehvac.core.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The changed values of one polling pass of a device.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ReportPropertyMessage extends PropertyMessage {
}
