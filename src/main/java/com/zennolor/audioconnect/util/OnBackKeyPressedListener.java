/*
 * Callback interface that a listener implements to be told of back key presses.
 */
package com.zennolor.audioconnect.util;

/*
 * バックキーを押された通知
 *
 */
public interface OnBackKeyPressedListener{
    void onBackPressed();
}
