// Stand-in for the app's API Gateway stage (https://mobile-api.example/prod), a server this machine can't have:
// checks that each request is signed (AWS Signature Version 4, with temporary credentials CognitoIdentityStandIn
// issued) and answers POST /api/notice/list from the notices it is given, those of the request's model and OS.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiGatewayStandIn implements HttpHandler {
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]{64})");
    private static final String[] NOTICE_FIELDS = {"noticeId", "noticeTitle", "infoUrl", "releaseStartAt", "releaseEndAt"};

    private final CognitoIdentityStandIn cognito;
    private final String stage;
    private final JsonArray notices;

    /**
     * @param notices JSON array of notices, each with modelCd and osCd (0 all, 1 android) besides the fields
     *                the response carries (noticeId, noticeTitle, infoUrl, releaseStartAt, releaseEndAt)
     */
    public ApiGatewayStandIn(CognitoIdentityStandIn cognito, String stage, String notices) {
        this.cognito = cognito;
        this.stage = stage;
        this.notices = JsonParser.parseString(notices).getAsJsonArray();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String failure = signatureFailure(exchange, body);
        if (failure != null) {
            message(exchange, 403, failure);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())
                || !(stage + "/api/notice/list").equals(exchange.getRequestURI().getPath())) {
            message(exchange, 404, "Not Found");
            return;
        }
        try {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement element : notices) {
                JsonObject notice = element.getAsJsonObject();
                if (CognitoIdentityStandIn.string(notice, "modelCd").equals(CognitoIdentityStandIn.string(request, "modelCd"))
                        && CognitoIdentityStandIn.string(notice, "osCd").equals(CognitoIdentityStandIn.string(request, "osCd"))) {
                    JsonObject item = new JsonObject();
                    for (String field : NOTICE_FIELDS) {
                        item.add(field, notice.get(field));
                    }
                    list.add(item);
                }
            }
            JsonObject response = new JsonObject();
            response.addProperty("statusCode", 200);
            response.add("body", list);
            CognitoIdentityStandIn.send(exchange, 200, response);
        } catch (JsonParseException | IllegalStateException e) {
            message(exchange, 400, "Invalid request body");
        }
    }

    /** Null when the request carries a valid signature by credentials the Cognito stand-in issued. */
    private String signatureFailure(HttpExchange exchange, byte[] body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) {
            return "Missing Authentication Token";
        }
        Matcher m = AUTHORIZATION.matcher(authorization);
        if (!m.matches()) {
            return "Authorization header is invalid";
        }
        CognitoIdentityStandIn.Credentials credentials = cognito.issued(m.group(1));
        if (credentials == null || !"execute-api".equals(m.group(4))
                || !credentials.sessionToken.equals(exchange.getRequestHeaders().getFirst("X-Amz-Security-Token"))) {
            return "The security token included in the request is invalid";
        }
        // Only the day is compared with the credential scope, whereas AWS also refuses a request
        // whose X-Amz-Date is more than 15 minutes from its clock, so old signed requests still
        // pass here.
        String amzDate = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Date"));
        if (!amzDate.startsWith(m.group(2))) {
            return "Date in Credential scope does not match YYYYMMDD from ISO-8601 version of date from HTTP";
        }
        try {
            StringBuilder canonical = new StringBuilder()
                    .append(exchange.getRequestMethod()).append('\n')
                    .append(exchange.getRequestURI().getRawPath()).append('\n')
                    .append(canonicalQuery(exchange.getRequestURI().getRawQuery())).append('\n');
            for (String name : m.group(5).split(";")) {
                String value = exchange.getRequestHeaders().getFirst(name);
                canonical.append(name).append(':').append(value == null ? "" : value.trim().replaceAll("\\s+", " ")).append('\n');
            }
            canonical.append('\n').append(m.group(5)).append('\n').append(hex(sha256(body)));
            String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
            String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                    + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
            byte[] key = ("AWS4" + credentials.secretKey).getBytes(StandardCharsets.UTF_8);
            for (String part : scope.split("/")) {
                key = hmac(key, part);
            }
            return hex(hmac(key, toSign)).equals(m.group(6)) ? null
                    : "The request signature we calculated does not match the signature you provided.";
        } catch (GeneralSecurityException e) {
            return e.getMessage();
        }
    }

    /**
     * Pairs are sorted as raw text and not re-encoded, whereas Signature Version 4 encodes each
     * name and value before sorting.
     */
    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        String[] pairs = rawQuery.split("&");
        java.util.Arrays.sort(pairs);
        return String.join("&", pairs);
    }

    private static void message(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        CognitoIdentityStandIn.send(exchange, status, body);
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
