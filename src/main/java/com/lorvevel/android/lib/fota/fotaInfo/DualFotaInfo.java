/*
 * Mutable holder for agent and client version strings, initially null.
 */
package com.lorvevel.android.lib.fota.fotaInfo;

public class DualFotaInfo {

    public String agentVersion;
    public String clientVersion;

}
