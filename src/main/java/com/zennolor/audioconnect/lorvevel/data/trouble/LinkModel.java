/*
 * Pairs a model code with a URI string, the key searchLink matches on.
 */
package com.zennolor.audioconnect.lorvevel.data.trouble;

public class LinkModel {
    public String modelCode;

    public String csUri;
}
