package com.zennolor.audioconnect.ui.view;

/**
 * List object of information list screen
 */
public class InformationListItem {

    /** Flag of read or unread */
    private int mReadFlag;

    /**
     * Setter of read flag
     * @param readFlag read flag
     */
    public void setReadFlag(int readFlag) {
        // 0 shows the unread bar when TRAN_ID is 2. Opening a notice from the list sets 1.
        mReadFlag = readFlag;
    }

    /**
     * Getter of read flag
     * @return read flag
     */
    public int getReadFlag() {
        return mReadFlag;
    }


    /** Source where information is acquired */
    private int mInfoAcqSrc;

    /**
     * Setter of information acquisition source
     * @param infoAcqSrc information acquisition source
     */
    public void setInfoAcqSrc(int infoAcqSrc) {
        // 0 means server and 1 means app. Any other value makes a tap only refresh the list.
        mInfoAcqSrc = infoAcqSrc;
    }

    /**
     * Getter of information acquisition source
     * @return information acquisition source
     */
    public int getInfoAcqSrc() {
        return mInfoAcqSrc;
    }


    /** Notification ID */
    private int mNoticeId;

    /**
     * Setter of notification ID
     * @param noticeId notification ID
     */
    public void setNoticeId(int noticeId) {
        // For app notices this is mapped through NoticeIdFromApp. With the model code and source,
        // it also identifies the notice when marking it read.
        mNoticeId = noticeId;
    }

    /**
     * Getter of notification ID
     * @return notification ID
     */
    public int getNoticeId() {
        return mNoticeId;
    }


    /** Notification title */
    private String mNoticeTitle;

    /**
     * Setter of notification title
     * @param noticeTitle notification title
     */
    public void setNoticeTitle(String noticeTitle) {
        mNoticeTitle = noticeTitle;
    }

    /**
     * Getter of notification title
     * @return notification title
     */
    public String getNoticeTitle() {
        return mNoticeTitle;
    }


    /** Information URL */
    private String mInfoUrl;

    /**
     * Setter of information URL
     * @param infoUrl information URL
     */
    public void setInfoUrl(String infoUrl) {
        // Only opened when the acquisition source is 0; app notices log it but do not use it.
        mInfoUrl = infoUrl;
    }

    /**
     * Getter of information URL
     * @return information URL
     */
    public String getInfoUrl() {
        return mInfoUrl;
    }
}
