/*
 * Lists the policy kinds for PolicyMode; HMI is the only one.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.model;

public enum PolicyType {
    HMI
}
