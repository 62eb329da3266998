/*
 * Byte codes for who sent a cancel (Agent 0, SP 7) and why (Cancel, Fail, TimeOut, PartnerLost as
 * 0 to 3).
 */
package com.lorvevel.android.lib.fota.stage;

public class CancelInfo {
    public class Sender {
        public static final byte Agent = 0;
        public static final byte SP = 7;
    }

    public class Reason {
        public static final byte Cancel = 0;
        public static final byte Fail = 1;
        public static final byte TimeOut = 2;
        public static final byte PartnerLost = 3;
    }
}
