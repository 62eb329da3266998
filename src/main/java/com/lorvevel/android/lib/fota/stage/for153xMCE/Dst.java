package com.lorvevel.android.lib.fota.stage.for153xMCE;

/**
 * One (type, id) destination entry of an available-destinations report; Type 5 is the AWS peer.
 */
public class Dst {
	public byte Type;
	public byte Id;
}
