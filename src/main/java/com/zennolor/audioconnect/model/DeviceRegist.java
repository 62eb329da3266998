/*
 * Carries the request body for registering a device as four strings. Gson maps each one to and
 * from JSON under the key in its @SerializedName, so renaming a Java field leaves the wire format
 * unchanged. Every field starts as null, and by default Gson leaves null fields out of the JSON it
 * writes.
 */
package com.zennolor.audioconnect.model;

import com.google.gson.annotations.SerializedName;

public class DeviceRegist   {
  
  @SerializedName("uuid")
  private String uuid = null;

  @SerializedName("bdAddress")
  private String bdAddress = null;

  /**
   * modelCd is sent under the same JSON key that NoticeList uses for its model filter.
   */
  @SerializedName("modelCd")
  private String modelCd = null;

  @SerializedName("deviceVersion")
  private String deviceVersion = null;

  /**
   * 端末固有のID
   *
   * @return uuid
  **/
  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  /**
   * IoT 機器のＢＤアドレス
   *
   * @return bdAddress
  **/
  public String getBdAddress() {
    return bdAddress;
  }

  public void setBdAddress(String bdAddress) {
    this.bdAddress = bdAddress;
  }

  /**
   * 機器の型名コード
   *
   * @return modelCd
  **/
  public String getModelCd() {
    return modelCd;
  }

  public void setModelCd(String modelCd) {
    this.modelCd = modelCd;
  }

  /**
   * 機器のバージョン情報
   *
   * @return deviceVersion
  **/
  public String getDeviceVersion() {
    return deviceVersion;
  }

  public void setDeviceVersion(String deviceVersion) {
    this.deviceVersion = deviceVersion;
  }

}
