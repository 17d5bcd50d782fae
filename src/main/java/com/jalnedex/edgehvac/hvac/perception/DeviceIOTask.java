/*
 * Labels an IO task: setMark stores a mark and returns the task for chaining, and toString puts
 * the mark in front, printing "null" when none was set.
 */
package com.jalnedex.edgehvac.hvac.perception;

/**
 * The IO task of the edge box; its mark names it in the logs.
 */
public class DeviceIOTask extends ExecuteIOTask {
    private String mark;

    @Override
    public ExecuteIOTask setMark(String mark) {
        this.mark = mark;
        return this;
    }

    @Override
    public String toString() {
        return mark + super.toString();
    }
}
