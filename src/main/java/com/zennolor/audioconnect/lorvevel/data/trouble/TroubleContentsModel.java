/*
 * Groups one trouble id with a TroubleLocateInfoModel per locale-named field. Each locale is its
 * own field, so supporting another locale means adding a field here. Any locale left unassigned
 * stays null.
 */
package com.zennolor.audioconnect.lorvevel.data.trouble;

public class TroubleContentsModel {
    public String troubleId;
    public TroubleLocateInfoModel en_US;
    public TroubleLocateInfoModel fr_CA;
    public TroubleLocateInfoModel ja_JP;
    public TroubleLocateInfoModel de_DE;
    public TroubleLocateInfoModel fr_FR;
    public TroubleLocateInfoModel es_ES;
    public TroubleLocateInfoModel it_IT;
    public TroubleLocateInfoModel pl_PL;
    public TroubleLocateInfoModel ru_RU;
}
