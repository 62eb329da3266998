/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.lorvevel.android.lib.fota.fotaInfo;

public class SingleFotaInfo {

}
