/*
 * Client side of HTTP Digest authentication for HttpsURLConnection. tryAuth sends the request by
 * reading the response code and acts only on a 401. On a 401 it has tryDigestAuthentication parse
 * the WWW-Authenticate challenge, hash the credentials with the realm, nonce, method and path, and
 * open a new connection to the same URL that carries the Authorization header.
 */
package com.zennolor.audioconnect.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class HttpDigestAuth {
    public static String PASSWORD = "PASSWORD_PLACEHOLDER";
    public static String USER_ID = "USER_ID_PLACEHOLDER";
    public static String PASSWORD_FOR_APP = "PASSWORD_FOR_APP_PLACEHOLDER";
    public static String USER_ID_FOR_APP = "USER_ID_FOR_APP_PLACEHOLDER";

    public static class AuthenticationException extends IOException {
        private static final long serialVersionUID = 1L;
        public AuthenticationException() {
            super("Problems authenticating");
        }
    }

    /**
     * Reading the response code sends the request on conn. The USER_ID and PASSWORD parameters
     * shadow the static fields, so the values passed in are the ones used. A non-401 response
     * returns conn unchanged.
     */
    public static HttpsURLConnection tryAuth(HttpsURLConnection conn, String USER_ID, String PASSWORD) throws IOException {
        if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            conn = tryDigestAuthentication(conn, USER_ID, PASSWORD);
            if (conn == null) {
                throw new AuthenticationException();
            }
        }
        return conn;
    }

    public static HttpsURLConnection tryDigestAuthentication(HttpsURLConnection conn, String USER_ID, String PASSWORD) {
        String authHeader = conn.getHeaderField("WWW-Authenticate");
        // Handles only a challenge that starts with "Digest ", and substring(7) strips that
        // prefix; any other scheme or a missing header returns null.
        if (authHeader != null && authHeader.startsWith("Digest ")) {
            HashMap<String, String> authFields = splitAuthFields(authHeader.substring(7));
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.reset();
                digest.update((USER_ID + ":" + authFields.get("realm") + ":" + PASSWORD).getBytes("ISO-8859-1"));
                String ha1 = bytesToHexString(digest.digest());

                digest.reset();
                // HA2 hashes the first request's method with getFile(), which is the path plus any
                // query; the same value is later sent as uri.
                digest.update((conn.getRequestMethod() + ":" + conn.getURL().getFile()).getBytes("ISO-8859-1"));
                String ha2 = bytesToHexString(digest.digest());

                digest.reset();
                digest.update((ha1 + ":" + authFields.get("nonce") + ":" + ha2).getBytes("ISO-8859-1"));
                String response = bytesToHexString(digest.digest());

                StringBuilder sb = new StringBuilder(128);
                sb.append("Digest ");
                sb.append("username").append("=\"").append(USER_ID).append("\",");
                sb.append("realm").append("=\"").append(authFields.get("realm")).append("\",");
                sb.append("nonce").append("=\"").append(authFields.get("nonce")).append("\",");
                sb.append("uri").append("=\"").append(conn.getURL().getFile()).append("\",");
                sb.append("response").append("=\"").append(response).append("\"");
                // The new connection is opened but not sent, so the caller triggers it. Any
                // checked exception from hashing or opening leads to null.
                HttpsURLConnection con = (HttpsURLConnection) conn.getURL().openConnection();
                con.addRequestProperty("Authorization", sb.toString());
                return con;
            } catch (NoSuchAlgorithmException e) {
            } catch (UnsupportedEncodingException e) {
            } catch (IOException e) {
            }
        }
        return null;
    }

    private static HashMap<String, String> splitAuthFields(String authFieldsStr) {
        HashMap<String, String> authFields = new HashMap<String, String>();
        // Splits on commas that are followed by an even number of quotes up to the end, that is,
        // commas outside quoted values. So realm="a, b", nonce="x", algorithm=MD5 gives three
        // parts. Each part needs an "=", or index 1 throws.
        for (String part: authFieldsStr.split(",\\s*(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            String key = part.split("=", 2)[0];
            String value = part.split("=", 2)[1];
            if (key.equals("algorithm")) {
                authFields.put(key, value);
            } else {
                // A quoted value keeps the text between its first pair of quotes, so realm becomes
                // a, b; algorithm is stored raw.
                authFields.put(key, value.startsWith("\"") ? value.split("\"")[1] : value);
            }
        }
        return authFields;
    }

    private static final String HEX_LOOKUP = "0123456789abcdef";
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Maps the high nibble and then the low nibble of each byte to a lowercase hex digit.
            // The masks drop sign extension, so byte -1 gives "ff" and 0x3A gives "3a".
            output.append(HEX_LOOKUP.charAt((bytes[i] & 0xF0) >> 4));
            output.append(HEX_LOOKUP.charAt((bytes[i] & 0x0F) >> 0));
        }
        return output.toString();
    }
}
