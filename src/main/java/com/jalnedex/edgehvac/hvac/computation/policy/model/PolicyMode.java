/*
 * Wraps the PolicyType that policies receive in matches and process.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What a policy is asked to run for.
 */
@Data
@AllArgsConstructor
public class PolicyMode {
    private PolicyType type;
}
