/*
 * Holds the notice list reply: Gson reads statusCode as a BigDecimal and turns the JSON array
 * under "body" into NoticeListResBodyItem objects. getBody returns the stored list itself, and
 * body stays null when the reply has no "body" key.
 */
package com.zennolor.audioconnect.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

public class NoticeListRes   {
  
  @SerializedName("statusCode")
  private BigDecimal statusCode = null;

  @SerializedName("body")
  private List<NoticeListResBodyItem> body = null;

  public BigDecimal getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(BigDecimal statusCode) {
    this.statusCode = statusCode;
  }

  public List<NoticeListResBodyItem> getBody() {
    return body;
  }

  public void setBody(List<NoticeListResBodyItem> body) {
    this.body = body;
  }

}
