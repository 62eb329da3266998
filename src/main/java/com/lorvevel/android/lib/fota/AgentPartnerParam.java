package com.lorvevel.android.lib.fota;

/**
 * Which earbud a progress value refers to.
 */
public enum AgentPartnerParam {
	AGENT, PARTNER
}
