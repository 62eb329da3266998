/*
 * Carries the query for fetching notices, filtered by country code, app language, model code and
 * OS code. Each field is written to JSON under its @SerializedName key, and a field left null is
 * omitted by Gson's default settings. The setters accept any value without validation.
 */
package com.zennolor.audioconnect.model;

import com.google.gson.annotations.SerializedName;

public class NoticeList   {
  
  @SerializedName("countryCd")
  private String countryCd = null;

  @SerializedName("appLang")
  private String appLang = null;

  /**
   * modelCd shares its JSON key with DeviceRegist, and osCd shares its key with MobileRegist.
   */
  @SerializedName("modelCd")
  private String modelCd = null;

  @SerializedName("osCd")
  private String osCd = null;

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

}
