/*
 * Carries the request body for registering the smartphone app as eight strings, each bound by
 * @SerializedName to a fixed JSON key. Gson reads and writes these fields through reflection
 * rather than through the getters and setters. All fields begin as null, and each setter stores
 * exactly the value passed, null or empty included, with no checks.
 */
package com.zennolor.audioconnect.model;

import com.google.gson.annotations.SerializedName;

public class MobileRegist   {
  
  /**
   * uuid and bdAddress use the same JSON keys as in DeviceRegist.
   */
  @SerializedName("uuid")
  private String uuid = null;

  @SerializedName("bdAddress")
  private String bdAddress = null;

  @SerializedName("appVersion")
  private String appVersion = null;

  @SerializedName("osCd")
  private String osCd = null;

  @SerializedName("osVersion")
  private String osVersion = null;

  /**
   * countryCd and appLang, like osCd above, use the same keys as the matching fields of the
   * NoticeList query.
   */
  @SerializedName("countryCd")
  private String countryCd = null;

  @SerializedName("mobileLang")
  private String mobileLang = null;

  @SerializedName("appLang")
  private String appLang = null;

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
   * スマホアプリのバージョン番号
   *
   * @return appVersion
  **/
  public String getAppVersion() {
    return appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  /**
   * OS種別コード
   *
   * @return osCd
  **/
  public String getOsCd() {
    return osCd;
  }

  public void setOsCd(String osCd) {
    this.osCd = osCd;
  }

  /**
   * OSバージョン
   *
   * @return osVersion
  **/
  public String getOsVersion() {
    return osVersion;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  /**
   * 国コード
   *
   * @return countryCd
  **/
  public String getCountryCd() {
    return countryCd;
  }

  public void setCountryCd(String countryCd) {
    this.countryCd = countryCd;
  }

  /**
   * スマートフォンの言語設定
   *
   * @return mobileLang
  **/
  public String getMobileLang() {
    return mobileLang;
  }

  public void setMobileLang(String mobileLang) {
    this.mobileLang = mobileLang;
  }

  /**
   * アプリ側で設定された画面表示用の言語設定
   *
   * @return appLang
  **/
  public String getAppLang() {
    return appLang;
  }

  public void setAppLang(String appLang) {
    this.appLang = appLang;
  }

}
