package com.lorvevel.android.lib.fota.actionEnum;

/**
 * Steps of an update run across an agent and a client device.
 */
public enum DualActionEnum {
    RoleSwitch,
    StartFota,  // [Client, Agent] start Fota update
    StartNvKeyUpdate, // [Client, Agent] start NvKeyUpdate Update
    TwsCommit,  // [Client, Agent] After Rebooting And Do Fota Commit Step To Client And Agent
    FotaComplete,
    UNKNOWN
}
