// Stand-in for Amazon Cognito Identity (cognito-identity.<region>.amazonaws.com), a sign-in service this machine
// can't reach: answers the two calls CognitoCachingCredentialsProvider makes (GetId, GetCredentialsForIdentity,
// JSON 1.1 over HTTPS) for the identity pool it is given, handing out a new identity and random temporary
// credentials that ApiGatewayStandIn later checks signatures against.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CognitoIdentityStandIn implements HttpHandler {
    /** Temporary credentials handed to one identity. */
    public static final class Credentials {
        final String identityId, accessKeyId, secretKey, sessionToken;

        Credentials(String identityId) {
            this.identityId = identityId;
            accessKeyId = "ASIA" + random(16);
            secretKey = random(40);
            sessionToken = random(64);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final String identityPoolId;
    private final Map<String, Boolean> identities = new ConcurrentHashMap<>();
    private final Map<String, Credentials> byAccessKey = new ConcurrentHashMap<>();

    public CognitoIdentityStandIn(String identityPoolId) {
        this.identityPoolId = identityPoolId;
    }

    /** The credentials issued under this access key id, or null. */
    public Credentials issued(String accessKeyId) {
        return accessKeyId == null ? null : byAccessKey.get(accessKeyId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
            JsonObject response = new JsonObject();
            if (target.endsWith(".GetId")) {
                String poolId = string(request, "IdentityPoolId");
                if (!identityPoolId.equals(poolId)) {
                    error(exchange, "ResourceNotFoundException", "IdentityPool '" + poolId + "' not found.");
                    return;
                }
                String identityId = identityPoolId.substring(0, identityPoolId.indexOf(':') + 1) + UUID.randomUUID();
                identities.put(identityId, true);
                response.addProperty("IdentityId", identityId);
            } else if (target.endsWith(".GetCredentialsForIdentity")) {
                String identityId = string(request, "IdentityId");
                if (!identities.containsKey(identityId)) {
                    error(exchange, "ResourceNotFoundException", "Identity '" + identityId + "' not found.");
                    return;
                }
                Credentials credentials = new Credentials(identityId);
                byAccessKey.put(credentials.accessKeyId, credentials);
                JsonObject issued = new JsonObject();
                issued.addProperty("AccessKeyId", credentials.accessKeyId);
                issued.addProperty("SecretKey", credentials.secretKey);
                issued.addProperty("SessionToken", credentials.sessionToken);
                // The hour is only reported; nothing here or in ApiGatewayStandIn checks it.
                issued.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                response.addProperty("IdentityId", identityId);
                response.add("Credentials", issued);
            } else {
                error(exchange, "UnknownOperationException", target);
                return;
            }
            send(exchange, 200, response);
        } catch (JsonParseException | IllegalStateException e) {
            error(exchange, "SerializationException", e.getMessage());
        }
    }

    private static void error(HttpExchange exchange, String type, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("__type", type);
        body.addProperty("message", message);
        send(exchange, 400, body);
    }

    static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String string(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : "";
    }

    private static String random(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
