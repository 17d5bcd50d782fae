/*
 * Asks the IO task to read the properties in the inherited map; it adds no fields.
 */
package com.jalnedex.edgehvac.core.device;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ReadPropertyCommand extends Command {
}
