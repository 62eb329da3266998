/*
 * Holds a localized title, a support URI and the ordered list of ContentModel entries.
 */
package com.zennolor.audioconnect.lorvevel.data.trouble;

import java.util.List;

public class TroubleLocateInfoModel {
    public String title;
    public String supportUri;
    public List<ContentModel> content;
}
