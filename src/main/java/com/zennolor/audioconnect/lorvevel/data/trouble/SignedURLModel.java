/*
 * Holds a storage URI and an end time, both kept as plain strings without parsing.
 */
package com.zennolor.audioconnect.lorvevel.data.trouble;

public class SignedURLModel {
    public String storageUri;
    public String endTime;
}
