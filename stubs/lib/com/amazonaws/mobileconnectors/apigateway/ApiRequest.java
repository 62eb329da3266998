// Stand-in for aws-android-sdk-apigateway-core (not served by any registry here): called members only.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.http.HttpMethodName;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One HTTP request to an API: method, path below the endpoint, headers and body. */
public class ApiRequest {
    private final String apiName;
    private HttpMethodName httpMethod = HttpMethodName.GET;
    private String path = "";
    private final Map<String, String> headers = new HashMap<>();
    private byte[] body;

    public ApiRequest(String apiName) {
        this.apiName = apiName;
    }

    public ApiRequest withHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public ApiRequest withPath(String path) {
        this.path = path;
        return this;
    }

    public ApiRequest withHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public ApiRequest withBody(String body) {
        this.body = body.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public String getApiName() {
        return apiName;
    }

    public HttpMethodName getHttpMethod() {
        return httpMethod;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
