/*
 * Stand-in for the GAIA library's constants (com.qualcomm.libraries.gaia is served by no registry).
 * Own code written from the callers in jp.melvalia.lib: only the members they use.
 */
package com.qualcomm.libraries.gaia;

public final class GAIA {
    /** No vendor: VendorGaiaManager's "no command pending" marker. */
    public static final int VENDOR_NONE = 0x7FFF;
    /** Set on the command id of an acknowledgement. */
    public static final int ACKNOWLEDGMENT_MASK = 0x8000;
    public static final int COMMAND_MASK = 0x7FFF;

    public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
    public static final int COMMAND_CANCEL_NOTIFICATION = 0x4002;
    public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;

    private static final String[] STATUSES = {"SUCCESS", "NOT_SUPPORTED", "NOT_AUTHENTICATED",
            "INSUFFICIENT_RESOURCES", "AUTHENTICATING", "INVALID_PARAMETER", "INCORRECT_STATE", "IN_PROGRESS"};

    private GAIA() {}

    public static String getStatusToString(int status) {
        return (status >= 0 && status < STATUSES.length ? STATUSES[status] : "UNKNOWN") + "(" + status + ")";
    }
}
