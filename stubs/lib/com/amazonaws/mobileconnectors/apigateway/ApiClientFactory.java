// Stand-in for aws-android-sdk-apigateway-core (not served by any registry here): called members only.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a client from an interface annotated with @Service and @Operation. Each call sends the
 * HTTP request its annotation describes to the service endpoint (the first argument, if any, as a
 * JSON body), signed with AWS Signature V4 when a credentials provider is set, and turns a 2xx
 * JSON answer into the method's return type. A non-2xx answer throws AmazonServiceException.
 */
public class ApiClientFactory {
    private static final String SERVICE_NAME = "execute-api";
    private AWSCredentialsProvider credentialsProvider;

    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        this.credentialsProvider = provider;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> apiClass) {
        Service service = apiClass.getAnnotation(Service.class);
        if (service == null) {
            throw new IllegalArgumentException(apiClass.getName() + " has no @Service");
        }
        final String endpoint = service.endpoint();
        final String apiName = apiClass.getSimpleName();
        final Gson gson = new Gson();
        return (T) Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            default:
                                return apiName;
                        }
                    }
                    if (args != null && args.length == 1 && args[0] instanceof ApiRequest) {
                        return execute(endpoint, (ApiRequest) args[0]);
                    }
                    Operation operation = method.getAnnotation(Operation.class);
                    if (operation == null) {
                        throw new UnsupportedOperationException(method.getName() + " has no @Operation");
                    }
                    // Placeholders such as {id} in the @Operation path are sent as written, and
                    // every argument after the first is ignored in this stub, unlike the SDK,
                    // which fills path, query and header values from arguments annotated with
                    // @Parameter.
                    ApiRequest request = new ApiRequest(apiName)
                            .withHttpMethod(HttpMethodName.valueOf(operation.method()))
                            .withPath(operation.path())
                            .withHeader("Accept", "application/json");
                    if (args != null && args.length > 0 && args[0] != null) {
                        request.withHeader("Content-Type", "application/json").withBody(gson.toJson(args[0]));
                    }
                    ApiResponse response = execute(endpoint, request);
                    if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
                        AmazonServiceException e = new AmazonServiceException(response.getStatusText());
                        e.setStatusCode(response.getStatusCode());
                        e.setServiceName(apiName);
                        throw e;
                    }
                    if (method.getReturnType() == void.class || response.getRawContent().length == 0) {
                        return null;
                    }
                    return gson.fromJson(new String(response.getRawContent(), StandardCharsets.UTF_8),
                            method.getGenericReturnType());
                });
    }

    private ApiResponse execute(String endpoint, ApiRequest apiRequest) {
        try {
            URI base = URI.create(endpoint);
            DefaultRequest<Void> request = new DefaultRequest<>(SERVICE_NAME);
            request.setEndpoint(new URI(base.getScheme(), base.getAuthority(), null, null, null));
            request.setResourcePath((base.getPath() == null ? "" : base.getPath()) + apiRequest.getPath());
            request.setHttpMethod(apiRequest.getHttpMethod());
            request.setHeaders(new HashMap<>(apiRequest.getHeaders()));
            byte[] body = apiRequest.getBody();
            request.setContent(new ByteArrayInputStream(body == null ? new byte[0] : body));
            if (credentialsProvider != null) {
                AWS4Signer signer = new AWS4Signer();
                signer.setServiceName(SERVICE_NAME);
                signer.sign(request, credentialsProvider.getCredentials());
            }

            HttpURLConnection connection = (HttpURLConnection)
                    new URL(endpoint.replaceAll("/+$", "") + apiRequest.getPath()).openConnection();
            connection.setRequestMethod(apiRequest.getHttpMethod().name());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // The connection sets Host itself, to the same value that was signed.
                if (!"Host".equalsIgnoreCase(header.getKey())) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            String statusText = connection.getResponseMessage();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = stream.read(buffer)) > 0) {
                        content.write(buffer, 0, n);
                    }
                }
            }
            connection.disconnect();
            return new ApiResponse(status, statusText, headers, content.toByteArray());
        } catch (IOException | java.net.URISyntaxException e) {
            throw new AmazonClientException("API request failed: " + e.getMessage(), e);
        }
    }
}
