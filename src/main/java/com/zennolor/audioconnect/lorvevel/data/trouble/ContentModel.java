/*
 * Holds one question entry and the per-model links that searchLink looks up by model code.
 */
package com.zennolor.audioconnect.lorvevel.data.trouble;

import java.util.List;

public class ContentModel {
    public String number;
    public String question;
    public Boolean isTextInput;
    public String topicArn;
    public List<LinkModel> link;

    /**
     * Scans every link and keeps overwriting on each match, so with duplicate model codes the last
     * match wins and null means none matched. s must be non-null because equals is called on it.
     */
    public LinkModel searchLink(String s) {
        LinkModel linkModel = null;
        for (LinkModel model : link) {
            if (s.equals(model.modelCode))
                linkModel = model;
        }
        return linkModel;
    }
}
