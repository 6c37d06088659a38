package com.norrelix.nurapi;

/**
 * A round of the NXP EAS alarm stream: whether a tag with the alarm bit set is in the field.
 */
public class NxpAlarmData {
    public boolean stopped;
    public boolean alarm;
}
