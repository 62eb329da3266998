/*
 * Holds the reply to a device registration as Gson fills it from JSON. statusCode and execCount
 * are read as BigDecimal, so any JSON number arrives without rounding, and either field stays null
 * when its key is absent.
 */
package com.zennolor.audioconnect.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class DeviceRegistRes   {
  
  @SerializedName("statusCode")
  private BigDecimal statusCode = null;

  @SerializedName("execCount")
  private BigDecimal execCount = null;

  /**
   * HTTPステータス
   *
   * @return statusCode
  **/
  public BigDecimal getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(BigDecimal statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * 更新件数
   *
   * @return execCount
  **/
  public BigDecimal getExecCount() {
    return execCount;
  }

  public void setExecCount(BigDecimal execCount) {
    this.execCount = execCount;
  }

}
