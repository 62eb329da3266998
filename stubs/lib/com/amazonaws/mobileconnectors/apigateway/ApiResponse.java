// Stand-in for aws-android-sdk-apigateway-core (not served by any registry here): called members only.
package com.amazonaws.mobileconnectors.apigateway;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/** The answer of an API: status, headers and body. */
public class ApiResponse {
    private final int statusCode;
    private final String statusText;
    private final Map<String, String> headers;
    private final byte[] rawContent;

    public ApiResponse(int statusCode, String statusText, Map<String, String> headers, byte[] rawContent) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.headers = headers;
        this.rawContent = rawContent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getRawContent() {
        return rawContent;
    }

    public InputStream getContent() {
        return new ByteArrayInputStream(rawContent);
    }
}
