/*
 * Runs a local HTTPS imitation of the course backend on NanoHTTPD, binding port 443 on the address
 * the hosts file gives the app's host and taking its key from the JVM truststore before it starts.
 * serve sends the PaymentNotify POST to a payment check, routes other /api/v1 POSTs through body
 * and call to Api, and handles GET or HEAD through get for attachments, pages and ranged video
 * files. Exceptions inside serve become a JSON status 500 reply, and an unmatched route becomes a
 * plain-text 404.
 */
package com.beldavia.stub.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the app's backend (https://app.courses.example): a NanoHTTPD server on port 443 of the
 * address that stubs/hosts gives that name (this machine), with the key in the keystore that the JVM
 * trusts (-Djavax.net.ssl.trustStore, made by the build). POST /api/v1/* (multipart, form or JSON-string
 * bodies) is dispatched on
 * `method` to {@link Api}; GET serves attachments by hash, article and course pages, and the video files
 * (with Range). Start it with {@link #ensureStarted()} in tests, or {@link #main} from the command line.
 */
public final class CourseServer extends NanoHTTPD {
    static final String BASE = "https://app.courses.example";
    private static final Pattern MEDIA = Pattern.compile("/media/(\\w+)/(\\w+)\\.mp4");
    private static CourseServer running;

    private final Api api = new Api();

    private CourseServer() {
        super(ADDRESS, 443);
    }

    /** Where the hosts file (-Djdk.net.hosts.file=stubs/hosts) points the app's host: this machine. */
    private static final String ADDRESS = resolveHost();

    private static String resolveHost() {
        try {
            return InetAddress.getByName("app.courses.example").getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("CourseServer: run with -Djdk.net.hosts.file=stubs/hosts", e);
        }
    }

    /** Starts the server once per JVM (class loader); fails if the address's port 443 is taken, e.g. by another instance. */
    public static synchronized void ensureStarted() {
        if (running != null) {
            return;
        }
        CourseServer server = new CourseServer();
        try {
            KeyStore store = keyStore();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, keyPassword());
            server.makeSecure(makeSSLSocketFactory(store, keys), null);
            server.start(SOCKET_READ_TIMEOUT, true);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("CourseServer: cannot listen on " + ADDRESS + ":443 (no keystore, in use"
                    + " by another instance, or not root?)", e);
        }
        running = server;
        log("listening on " + ADDRESS + ":443 for " + BASE);
    }

    private static char[] keyPassword() {
        return System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
    }

    /** The keystore the JVM trusts holds this server's key and certificate (for app.courses.example). */
    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            store.load(in, keyPassword());
        }
        return store;
    }

    /** The last SMS code issued for the mobile number, or null (for tests; there is no real SMS). */
    public static String smsCode(String mobile) {
        return running == null ? null : running.api.smsCode(mobile);
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        Thread.currentThread().join();
    }

    static void log(String message) {
        System.out.println("[CourseServer] " + message);
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession s) {
        String uri = s.getUri();
        try {
            if (s.getMethod() == Method.POST && uri.equals("/api/v1/PaymentNotify")) {
                Api.Req r = body(s);
                boolean known = api.paymentNotify(r.get("out_trade_no"), r.get("trade_status"));
                return newFixedLengthResponse(known ? Response.Status.OK : Response.Status.BAD_REQUEST,
                        MIME_PLAINTEXT, known ? "success" : "fail");
            }
            if (s.getMethod() == Method.POST && uri.startsWith("/api/v1/")) {
                return call(s);
            }
            if (s.getMethod() == Method.GET || s.getMethod() == Method.HEAD) {
                Response r = get(s, uri);
                if (r != null) {
                    return r;
                }
            }
        } catch (Exception e) {
            log("failed on " + s.getMethod() + " " + uri + ": " + e);
            e.printStackTrace();
            return json(Api.obj("status", 500, "message", "server error"));
        }
        log("not found: " + s.getMethod() + " " + uri + (s.getQueryParameterString() == null ? "" : "?" + s.getQueryParameterString()));
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }

    private Response call(IHTTPSession s) throws Exception {
        String method = "";
        try {
            Api.Req r = body(s);
            method = r.get("method");
            Object data = api.call(method, r);
            log(method + " -> 200");
            if (data instanceof String) {
                return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", (String) data);
            }
            return json(Api.obj("status", 200, "message", "ok", "data", data));
        } catch (Api.Fail f) {
            log(method + " -> " + f.status + " " + f.getMessage());
            return json(Api.obj("status", f.status, "message", f.getMessage()));
        } catch (JSONException e) {
            log("malformed JSON body: " + e.getMessage());
            return json(Api.obj("status", 400, "message", "malformed JSON body"));
        }
    }

    /** The request's fields: a body starting with '{' is JSON (whatever its type), else form/multipart fields. */
    private static Api.Req body(IHTTPSession s) throws Exception {
        String type = s.getHeaders().get("content-type");
        if (type == null) {
            type = "text/plain";
        }
        if (!type.toLowerCase().contains("charset")) {
            s.getHeaders().put("content-type", type + "; charset=UTF-8"); // else NanoHTTPD reads parts as US-ASCII
        }
        Map<String, String> files = new HashMap<>();
        s.parseBody(files);
        Api.Req r = new Api.Req();
        String raw = files.remove("postData");
        if (raw != null && raw.startsWith("{")) {
            JSONObject json = new JSONObject(raw);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object v = json.get(key);
                List<String> values = new ArrayList<>();
                if (v instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) v).length(); i++) {
                        values.add(((JSONArray) v).optString(i));
                    }
                } else if (v != JSONObject.NULL) {
                    values.add(String.valueOf(v));
                }
                r.fields.put(key, values);
            }
        } else {
            r.fields.putAll(s.getParameters());
        }
        for (Map.Entry<String, String> f : files.entrySet()) {
            r.files.put(f.getKey(), Files.readAllBytes(Paths.get(f.getValue())));
        }
        return r;
    }

    /** GET routes; null when nothing is there. */
    private Response get(IHTTPSession s, String uri) {
        Map<String, List<String>> query = s.getParameters();
        if (uri.equals("/api/v1/Attachment")) {
            byte[] b = query.containsKey("hash") ? api.attachment(query.get("hash").get(0)) : null;
            return b == null ? null : newFixedLengthResponse(Response.Status.OK, Media.mime(b), new ByteArrayInputStream(b), b.length);
        }
        if (uri.equals("/index/article/item.html") || uri.equals("/index/course/item.html")) {
            String module = uri.contains("course") ? "course" : "article";
            String html = query.containsKey(module + "_id") ? api.page(module, query.get(module + "_id").get(0)) : null;
            return html == null ? null : newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html);
        }
        Matcher m = MEDIA.matcher(uri);
        byte[] video = m.matches() ? api.video(m.group(1), m.group(2).toUpperCase()) : null;
        return video == null ? null : ranged(video, s.getHeaders().get("range"));
    }

    /** The whole file (200), or the first range of "bytes=a-b", "bytes=a-", "bytes=-n" (206, or 416 past the end). */
    private static Response ranged(byte[] b, String range) {
        long start = 0, end = b.length - 1;
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            // Of a header such as bytes=0-9,20-29 only 0-9 is served, as one 206 body, and never
            // as the multipart/byteranges reply HTTP allows for several ranges.
            String[] p = range.substring(6).split(",")[0].trim().split("-", -1);
            try {
                if (p[0].isEmpty()) {
                    start = Math.max(0, b.length - Long.parseLong(p[1]));
                } else {
                    start = Long.parseLong(p[0]);
                    end = p[1].isEmpty() ? end : Math.min(end, Long.parseLong(p[1]));
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                partial = false;
                start = 0;
                end = b.length - 1;
            }
        }
        Response r;
        if (partial && (start >= b.length || start > end)) {
            r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            r.addHeader("Content-Range", "bytes */" + b.length);
        } else {
            long length = end - start + 1;
            r = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, "video/mp4",
                    new ByteArrayInputStream(b, (int) start, (int) length), length);
            if (partial) {
                r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + b.length);
            }
        }
        r.addHeader("Accept-Ranges", "bytes");
        return r;
    }

    private static Response json(JSONObject o) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", o.toString());
    }
}
