package com.lorvevel.android.lib.fota.actionEnum;

/**
 * Steps of a one-device update, held in FotaSingleSettings.actionEnum.
 */
public enum SingleActionEnum {
    RestartFota,
    NeedToUpdateReconnectNvKey,
    StartFota,
    RestoreOldFileSystem,
    RestoreNewFileSystem,
    RestartNvKeyUpdate,
    Commit,     // [Single] After Rebooting And Do Fota Commit Step
    FotaComplete,
    UNKNOWN
}
