/*
 * Lists the screen states that DataStore stores, each with a fixed integer id; getViewStateEnum
 * maps a stored id back to its constant.
 */
package com.zennolor.audioconnect.ui.manager;

import com.zennolor.audioconnect.util.MyLogger;

public class ViewState {
    public enum ViewStateEnum{
        STATE_NONE(0),
        STATE_LAUNCHING(1),
        STATE_PERMISSION_NG(2),
        STATE_PERMISSION_OK(3),
        STATE_PAIRING_START_UP(4),
        STATE_INIT_SETTING(5),
        STATE_SELECT_DEVICE(6),
        STATE_CONNECT_DEVICE(7),
        STATE_CHANGING_CONNECT(8),
        STATE_UPDATE(9);

        private final int id;

        ViewStateEnum(final int id){
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Searches the ten values in order. An unknown id, such as 10, is logged and maps to
         * STATE_NONE, never to null.
         */
        public static ViewStateEnum getViewStateEnum(int id) {

            for (ViewStateEnum vse : values()) {
                if (vse.getId() == id) {
                    return vse;
                }
            }
            MyLogger.getInstance().debugLog(40,"ViewState.ViewStateEnum.getViewStateEnum argument was illegal! argument was :" + id);
            return STATE_NONE;
        }
    }
}
