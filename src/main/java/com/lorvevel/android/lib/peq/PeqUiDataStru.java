package com.lorvevel.android.lib.peq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bands of the equaliser as the UI edits them.
 */
public class PeqUiDataStru {
	private final List<PeqBandInfo> mPeqBandInfoList;

	public PeqUiDataStru(PeqBandInfo[] bandInfos) {
		mPeqBandInfoList = new ArrayList<>(Arrays.asList(bandInfos));
	}

	public List<PeqBandInfo> getPeqBandInfoList() {
		return mPeqBandInfoList;
	}
}
