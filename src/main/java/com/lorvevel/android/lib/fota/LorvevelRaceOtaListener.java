/*
 * Callbacks an OTA run uses to report progress, completion, failure and finished transfer.
 */
package com.lorvevel.android.lib.fota;

public interface LorvevelRaceOtaListener {
    void onProgressChanged(int progress, AgentPartnerParam param);
    void onCompleted();
    void onFailed(LorvevelRaceOtaError error);
    void onTransferCompleted();
}
