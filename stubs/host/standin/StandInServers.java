package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app fetches from and uploads to (update check, firmware info and images of
 * both device families, the cloud log storage). One HTTPS server on port 443 and one HTTP server on port 80,
 * both on this machine; the host name of each request (its Host header) picks the files. The files are those
 * held in a folder, at {@code <folder>/<host>/<path>} (a path ending in "/" is the file "index" of that
 * folder): GET serves them, PUT stores them there. A host given credentials asks for HTTP Digest
 * authentication (RFC 2617, MD5, no qop) and checks each answer against them.
 * <p>
 * The run points the app's host names here with {@code -Djdk.net.hosts.file=stubs/host/hosts}; the server's
 * key store is {@code server.p12} beside the trust store named by {@code javax.net.ssl.trustStore}
 * (both made by build/standin-tls.sh).
 */
public final class StandInServers {
    private static final String STORE_PASSWORD = "standin";
    private static final Pattern AUTH_FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static StandInServers running;

    /** One request as received: method, host, path and its headers (names in lower case). */
    public static final class Request {
        public final String method, host, path;
        public final Map<String, String> headers;

        Request(String method, String host, String path, Map<String, String> headers) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.headers = headers;
        }
    }

    private final File root;
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    private StandInServers(File root) {
        this.root = root;
    }

    /** Starts the stand-ins serving the files of {@code root}, or returns those already running on it. */
    public static synchronized StandInServers start(File root) throws Exception {
        if (running != null && running.root.equals(root)) {
            return running;
        }
        if (running != null) {
            running.stop();
        }
        StandInServers servers = new StandInServers(root);
        servers.listen();
        running = servers;
        return servers;
    }

    private void listen() throws Exception {
        File trustStore = new File(System.getProperty("javax.net.ssl.trustStore"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(trustStore.getParentFile(), "server.p12"))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        // The first provider's TLS (under Robolectric, Conscrypt: there the JDK's own TLS fails to set up).
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        InetAddress local = InetAddress.getByName("localhost");
        https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    /** Stops both servers (a request then finds nothing listening). */
    public synchronized void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
        synchronized (StandInServers.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** Asks for Digest authentication on {@code host}, accepting these credentials only. */
    public void requireDigest(String host, String user, String password) {
        credentials.put(host, new String[] {user, password});
    }

    /** Makes {@code handler} answer every request to {@code host}, in place of the files (a service stand-in). */
    public void handle(String host, HttpHandler handler) {
        handlers.put(host, handler);
    }

    /** Forgets credentials, handlers and the request log (the files stay). */
    public void clear() {
        credentials.clear();
        handlers.clear();
        requests.clear();
    }

    /** Makes {@code host} serve {@code content} at {@code path}. */
    public void put(String host, String path, byte[] content) throws IOException {
        File file = file(host, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    public void put(String host, String path, String content) throws IOException {
        put(host, path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** The file {@code host} holds at {@code path} (what was put or uploaded), or null. */
    public byte[] get(String host, String path) throws IOException {
        File file = file(host, path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private File file(String host, String path) {
        String relative = path.endsWith("/") ? path + "index" : path;
        for (String segment : relative.split("/")) {
            if (segment.equals("..")) {
                throw new IllegalArgumentException("path leaves the stand-in's folder: " + path);
            }
        }
        return new File(new File(root, host), relative);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            requests.add(new Request(method, host, path, headers));
            HttpHandler handler = handlers.get(host);
            if (handler != null) {
                handler.handle(exchange);
                return;
            }

            String[] userPassword = credentials.get(host);
            if (userPassword != null && !authorized(method, host, path, headers.get("authorization"), userPassword)) {
                String nonce = newNonce();
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Digest realm=\"" + host + "\", nonce=\"" + nonce + "\", algorithm=MD5");
                reply(exchange, 401, new byte[0]);
                return;
            }
            File file = file(host, path);
            if (method.equals("GET")) {
                if (file.isFile()) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            } else if (method.equals("PUT")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                reply(exchange, 200, new byte[0]);
            } else {
                reply(exchange, 405, new byte[0]);
            }
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private String newNonce() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String nonce = hex(bytes);
        nonces.add(nonce);
        return nonce;
    }

    /** Checks a Digest answer: the user, realm, a nonce this server gave, the request's path, the response. */
    private boolean authorized(String method, String realm, String path, String header, String[] userPassword) {
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> fields = new HashMap<>();
        Matcher m = AUTH_FIELD.matcher(header.substring(7));
        while (m.find()) {
            fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String nonce = fields.get("nonce");
        if (!userPassword[0].equals(fields.get("username")) || !realm.equals(fields.get("realm"))
                || nonce == null || !nonces.contains(nonce) || !path.equals(fields.get("uri"))) {
            return false;
        }
        String ha1 = md5(userPassword[0] + ":" + realm + ":" + userPassword[1]);
        String ha2 = md5(method + ":" + path);
        return md5(ha1 + ":" + nonce + ":" + ha2).equals(fields.get("response"));
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Runs the stand-ins for a run of the app: {@code java standin.StandInServers <folder> [host user password]...}
     * serves (and stores uploads in) the folder, each named host asking for Digest authentication; with a
     * {@code <folder>/notices.json} (a JSON array as ApiGatewayStandIn takes it), the Cognito stand-in and the
     * API Gateway stand-in also answer for the app's identity pool and stage, with those notices.
     */
    public static void main(String[] args) throws Exception {
        StandInServers servers = start(new File(args[0]));
        for (int i = 1; i + 2 < args.length; i += 3) {
            servers.requireDigest(args[i], args[i + 1], args[i + 2]);
        }
        File notices = new File(args[0], "notices.json");
        if (notices.isFile()) {
            CognitoIdentityStandIn cognito = new CognitoIdentityStandIn("ap-northeast-1:YOUR_IDENTITY_POOL_ID");
            servers.handle("cognito-identity.ap-northeast-1.amazonaws.com", cognito);
            servers.handle("mobile-api.example", new ApiGatewayStandIn(cognito, "/prod", Files.readString(notices.toPath())));
        }
        System.out.println("stand-in servers on https://localhost:443 and http://localhost:80, folder " + args[0]);
        Thread.currentThread().join();
    }
}
