/*
 * Holds the reply to a smartphone registration in the same shape as DeviceRegistRes. Gson fills
 * statusCode and execCount from JSON numbers into BigDecimal without rounding, and a field whose
 * key is missing stays null.
 */
package com.zennolor.audioconnect.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class MobileRegistRes   {
  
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
