/*
 * Carries a public list of model name strings with no logic of its own.
 */
package com.zennolor.audioconnect.lorvevel.data.trouble;

import java.util.List;

public class AllowedModelList {
    public List<String> allowedModelLists;
}
