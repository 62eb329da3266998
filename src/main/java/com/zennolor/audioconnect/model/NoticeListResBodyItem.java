/*
 * Describes one notice from the list reply: a numeric id, a title, a page URL and the start and
 * end of its publication period. Gson fills each field from the JSON key in its @SerializedName
 * and leaves the field null when that key is missing.
 */
package com.zennolor.audioconnect.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class NoticeListResBodyItem   {
  
  /**
   * noticeId is a BigDecimal, so an id with a fraction or beyond the range of long still parses
   * without loss.
   */
  @SerializedName("noticeId")
  private BigDecimal noticeId = null;

  @SerializedName("noticeTitle")
  private String noticeTitle = null;

  @SerializedName("infoUrl")
  private String infoUrl = null;

  /**
   * Both release times are kept as the raw strings from the JSON. Nothing here parses them, so any
   * format check or date comparison happens in the caller.
   */
  @SerializedName("releaseStartAt")
  private String releaseStartAt = null;

  @SerializedName("releaseEndAt")
  private String releaseEndAt = null;

  /**
   * 通知ID
   *
   * @return noticeId
  **/
  public BigDecimal getNoticeId() {
    return noticeId;
  }

  public void setNoticeId(BigDecimal noticeId) {
    this.noticeId = noticeId;
  }

  /**
   * 通知タイトル
   *
   * @return noticeTitle
  **/
  public String getNoticeTitle() {
    return noticeTitle;
  }

  public void setNoticeTitle(String noticeTitle) {
    this.noticeTitle = noticeTitle;
  }

  /**
   * 通知ページ
   *
   * @return infoUrl
  **/
  public String getInfoUrl() {
    return infoUrl;
  }

  public void setInfoUrl(String infoUrl) {
    this.infoUrl = infoUrl;
  }

  /**
   * 公開開始日時
   *
   * @return releaseStartAt
  **/
  public String getReleaseStartAt() {
    return releaseStartAt;
  }

  public void setReleaseStartAt(String releaseStartAt) {
    this.releaseStartAt = releaseStartAt;
  }

  /**
   * 公開終了日時
   *
   * @return releaseEndAt
  **/
  public String getReleaseEndAt() {
    return releaseEndAt;
  }

  public void setReleaseEndAt(String releaseEndAt) {
    this.releaseEndAt = releaseEndAt;
  }

}
