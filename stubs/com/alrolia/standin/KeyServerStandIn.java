/* Stand-in for the AlroLia key server (https://keys.example, https://primary.keyserver.example, https://fallback.keyserver.example). */
package com.alrolia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

/**
 * One store of public keys per e-mail hash, {@code <dir>/keys/<emailHash>.json} (entries {"publicKey": hex X.509,
 * "regId": push token}), shared with the backend stand-in. Paths (same on the three hosts):
 * <ul>
 * <li>{@code POST /gcm/register} form accountName=&lt;email hash&gt;&amp;regId=&amp;publicKey=&lt;hex X.509&gt;:
 * registers the key (one entry per regId; "ok");</li>
 * <li>{@code GET /gcm/publickey?accountName=&lt;hash&gt;&amp;regId=}: the account's latest key as hex text, or the
 * text "null" when it has none;</li>
 * <li>{@code GET /gcm/publickeybyregid?accountName=&lt;hash&gt;&amp;regId=}: the key registered with that regId;
 * "" (empty: ask the other host) when the account has keys but none from that regId; "null" when it has none.</li>
 * </ul>
 */
public final class KeyServerStandIn {
    private KeyServerStandIn() {
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = StandInIo.query(ex);
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(StandInIo.parseForm(new String(StandInIo.body(ex), StandInIo.UTF8)));
        }
        String hash = params.get("accountName");
        String regId = params.get("regId");
        if (hash == null || !hash.matches("[A-Za-z0-9]+")) {
            StandInIo.sendText(ex, 400, "accountName missing or malformed");
            return;
        }
        if ("/gcm/register".equals(path) && "POST".equals(ex.getRequestMethod())) {
            String key = params.get("publicKey");
            if (key == null || !validKey(key)) {
                StandInIo.sendText(ex, 400, "publicKey is not a hex X.509 RSA key");
                return;
            }
            register(hash, regId, key);
            StandInIo.sendText(ex, 200, "ok");
        } else if ("/gcm/publickey".equals(path) && "GET".equals(ex.getRequestMethod())) {
            JsonArray entries = entries(hash);
            StandInIo.sendText(ex, 200, entries.size() == 0 ? "null"
                    : StandInIo.string(entries.get(entries.size() - 1).getAsJsonObject(), "publicKey"));
        } else if ("/gcm/publickeybyregid".equals(path) && "GET".equals(ex.getRequestMethod())) {
            JsonArray entries = entries(hash);
            String answer = entries.size() == 0 ? "null" : "";
            for (JsonElement e : entries) {
                if (regId != null && regId.equals(StandInIo.string(e.getAsJsonObject(), "regId"))) {
                    answer = StandInIo.string(e.getAsJsonObject(), "publicKey");
                }
            }
            StandInIo.sendText(ex, 200, answer);
        } else {
            StandInIo.sendText(ex, 404, "Not found: " + path);
        }
    }

    /** Stores the key for the hash; a later key from the same regId replaces the earlier one. */
    static void register(String emailHash, String regId, String publicKeyHex) throws IOException {
        synchronized (StandInIo.LOCK) {
            JsonArray entries = entries(emailHash);
            String key = publicKeyHex.toLowerCase();
            for (int i = entries.size() - 1; i >= 0; i--) {
                JsonObject e = entries.get(i).getAsJsonObject();
                boolean sameRegId = regId != null && !regId.isEmpty() && regId.equals(StandInIo.string(e, "regId"));
                if (sameRegId || key.equals(StandInIo.string(e, "publicKey"))) {
                    entries.remove(i);
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("publicKey", key);
            entry.addProperty("regId", regId);
            entries.add(entry);
            StandInIo.writeJson(file(emailHash), entries);
        }
    }

    /** The account's keys as the backend returns them: [{"publicKey": hex}, ...], oldest first. */
    static JsonArray publicKeys(String emailHash) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement e : entries(emailHash)) {
            JsonObject o = new JsonObject();
            o.addProperty("publicKey", StandInIo.string(e.getAsJsonObject(), "publicKey"));
            result.add(o);
        }
        return result;
    }

    static boolean validKey(String hex) {
        try {
            if (hex.length() % 2 != 0) {
                return false;
            }
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonArray entries(String emailHash) throws IOException {
        synchronized (StandInIo.LOCK) {
            if (!emailHash.matches("[A-Za-z0-9]+")) {
                return new JsonArray();
            }
            return StandInIo.readArray(file(emailHash));
        }
    }

    private static File file(String emailHash) {
        return new File(StandInIo.dir("keys"), emailHash.toLowerCase() + ".json");
    }
}
