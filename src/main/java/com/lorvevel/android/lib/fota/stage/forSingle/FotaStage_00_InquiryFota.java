package com.lorvevel.android.lib.fota.stage.forSingle;

import com.lorvevel.android.lib.fota.LorvevelRaceOtaMgr;
import com.lorvevel.android.lib.fota.stage.forTws.FotaStageTwsQueryPartition;

/*
 * for Single only: inquires the device's FOTA partition (storage type, start address, length)
 * with the same query the TWS flow uses.
 */
public class FotaStage_00_InquiryFota extends FotaStageTwsQueryPartition {

	public FotaStage_00_InquiryFota(LorvevelRaceOtaMgr otaMgr) {
		super(otaMgr);
	}
}
