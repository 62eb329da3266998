/*
 * Groups integer codes for a GAIA extension: a session-start command, three notification commands,
 * a vendor identifier and the notification event types. NotificationEvents is a source-retained
 * IntDef, so it exists only to let lint check annotated int values and adds nothing at runtime.
 */
package jp.melvalia.lib.baristacore.gaia;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class GAIAEX {

    /**
     * Start a session
     */
    public static final int COMMAND_START_SESSION = 0x1000;

    @IntDef({NotificationEvents.ANCS_NOTIFICATION_SOURCE, NotificationEvents.ANCS_DATA_SOURCE,
            NotificationEvents.CONNECTION_STATUS, NotificationEvents.CONNECTION_PING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationEvents {
        /**
         * ANCS notification source
         */
        int ANCS_NOTIFICATION_SOURCE = 1;
        /**
         * ANCS notification data source
         */
        int ANCS_DATA_SOURCE = 2;
        /**
         * Connection status
         */
        int CONNECTION_STATUS = 3;
        /**
         * Connection ping
         */
        int CONNECTION_PING = 4;
    }

    /**
     * The notification commands share the 0x40 high byte and differ only in the low byte: 0x01
     * registers, 0x02 cancels, and 0x03 is the event.
     */
    public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
    public static final int COMMAND_CANCEL_NOTIFICATION = 0x4002;
    public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;

    public static final int VENDOR_NAIN = 0x044B;
}
