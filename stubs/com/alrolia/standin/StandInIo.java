/* Stand-in plumbing (no outside library): request, reply and file helpers shared by the local stand-in servers. */
package com.alrolia.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class StandInIo {
    static final Charset UTF8 = Charset.forName("UTF-8");
    /** Compact JSON, no HTML escaping. */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Serialises file access of the stand-ins (all state is kept in files). */
    static final Object LOCK = new Object();

    private StandInIo() {
    }

    /** The folder that holds the stand-ins' state. */
    static File baseDir() {
        String dir = System.getProperty("alrolia.standin.dir",
                System.getProperty("java.io.tmpdir") + "/alrolia-standins");
        File f = new File(dir);
        f.mkdirs();
        return f;
    }

    static File dir(String... parts) {
        File f = baseDir();
        for (String part : parts) {
            f = new File(f, part);
        }
        f.mkdirs();
        return f;
    }

    /** A file-system-safe folder name for an account (e-mail address or hash). */
    static String safeName(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9@._+-]", "_");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    static byte[] readFile(File f) throws IOException {
        return readAll(new FileInputStream(f));
    }

    static void writeFile(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // If the rename onto an existing file fails, the old file is deleted and the rename is
        // tried once more; a second failure throws.
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                throw new IOException("cannot write " + f);
            }
        }
    }

    static JsonElement readJson(File f) throws IOException {
        if (!f.isFile()) {
            return null;
        }
        return new JsonParser().parse(new String(readFile(f), UTF8));
    }

    static void writeJson(File f, JsonElement json) throws IOException {
        writeFile(f, GSON.toJson(json).getBytes(UTF8));
    }

    /** The JSON object in the file, or an empty one. */
    static JsonObject readObject(File f) throws IOException {
        return object(readJson(f));
    }

    /** The JSON array in the file, or an empty one. */
    static JsonArray readArray(File f) throws IOException {
        JsonElement e = readJson(f);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject parseObject(String s) {
        return object(s == null || s.trim().isEmpty() ? null : new JsonParser().parse(s));
    }

    private static JsonObject object(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String string(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The request body, unzipped when sent with Content-Encoding: gzip (as the Google client does). */
    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return readAll(in);
    }

    static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return auth.substring(7).trim();
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        // A null body, status 204 or 304, or a HEAD request sends length -1, so the reply ends
        // without a body stream.
        boolean noBody = body == null || status == 204 || status == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(UTF8));
    }

    static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=UTF-8", text.getBytes(UTF8));
    }

    /** JSON on one line with every non-ASCII character escaped, fit for an HTTP header. */
    static String headerJson(JsonElement json) {
        String s = GSON.toJson(json);
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static String sha256Hex(String s) {
        return digestHex("SHA-256", s.getBytes(UTF8));
    }

    static String digestHex(String algorithm, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's e-mail hash (Secret.getHash): hex SHA-256 of the trimmed, lower-cased address. */
    static String emailHash(String email) {
        return sha256Hex(email.trim().toLowerCase(Locale.US));
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder(bytes.length * 2);
        for (byte x : bytes) {
            b.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return b.toString();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String randomId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return b.toString();
    }
}
