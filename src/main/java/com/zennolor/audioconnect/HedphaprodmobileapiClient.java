/*
 * Declares the REST operations of a mobile backend for the AWS API Gateway mobile SDK, which
 * builds a client from the service endpoint annotation and the per-method operation annotations.
 * Device registration, mobile registration and the notice list each have an OPTIONS call with no
 * body and a POST call that sends a request model and returns the matching response model. execute
 * sends an arbitrary ApiRequest for calls not declared here.
 */
package com.zennolor.audioconnect;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.zennolor.audioconnect.model.DeviceRegist;
import com.zennolor.audioconnect.model.DeviceRegistRes;
import com.zennolor.audioconnect.model.MobileRegist;
import com.zennolor.audioconnect.model.MobileRegistRes;
import com.zennolor.audioconnect.model.NoticeList;
import com.zennolor.audioconnect.model.NoticeListRes;

@Service(endpoint = "https://mobile-api.example/prod")
public interface HedphaprodmobileapiClient {

    public  ApiResponse execute(ApiRequest request);

    /**
     * The OPTIONS variants return void, so no response body is parsed for them.
     */
    @Operation(
            method = "OPTIONS",
            path = "/api/device/regist")
    
    public void apiDeviceRegistOptions();

    @Operation(
            method = "POST",
            path = "/api/device/regist")
    
    public DeviceRegistRes apiDeviceRegistPost(DeviceRegist body);

    @Operation(
            method = "OPTIONS",
            path = "/api/mobile/regist")
    
    public void apiMobileRegistOptions();

    @Operation(
            method = "POST",
            path = "/api/mobile/regist")
    
    public MobileRegistRes apiMobileRegistPost(MobileRegist body);

    @Operation(
            method = "OPTIONS",
            path = "/api/notice/list")
    
    public void apiNoticeListOptions();

    @Operation(
            method = "POST",
            path = "/api/notice/list")
    
    public NoticeListRes apiNoticeListPost(NoticeList body);

}
