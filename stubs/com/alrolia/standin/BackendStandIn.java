/* Stand-in for the app's backend (https://api.cloudshare.example/, EndpointsInterface): sign-in, file list, devices, public keys, share pushes.
 * A push token belongs to the account that registered it last (one device, one signed-in account); share pushes
 * for an account with no device wait until it registers one. */
package com.alrolia.standin;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * State under {@code <dir>/backend/}: {@code users.json} (uid -> e-mail, hash), {@code files.json} (the entries
 * added through google-add, in order, with their owner's uid), {@code devices/<emailHash>.json} (push tokens),
 * {@code pending/<emailHash>.json} (share pushes kept for an account without a device).
 * Public keys come from the key server's store. Id tokens are checked with the Firebase Auth stand-in
 * ({@code FirebaseAuth.userForIdToken}); pushes go out through the Firebase Messaging stand-in.
 */
final class BackendStandIn {
    private static final String PUBLIC_KEY = "/api/account/publicKey/";
    private static final String STORAGE = "/firebase-storage/";

    private BackendStandIn() {
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if ("GET".equals(method) && path.startsWith(PUBLIC_KEY) && path.endsWith("/android")) {
            String hash = path.substring(PUBLIC_KEY.length(), path.length() - "/android".length());
            StandInIo.sendJson(ex, 200, KeyServerStandIn.publicKeys(hash));
            return;
        }
        if ("GET".equals(method) && path.startsWith(STORAGE)) {
            storage(ex, path.substring(STORAGE.length()));
            return;
        }
        if (!"POST".equals(method)) {
            StandInIo.sendText(ex, 404, "Not found: " + method + " " + path);
            return;
        }
        JsonObject body = StandInIo.parseObject(new String(StandInIo.body(ex), StandInIo.UTF8));
        FirebaseUser user = user(StandInIo.string(body, "idtoken"));
        if (user == null) {
            StandInIo.sendJson(ex, 401, error("invalid or missing idtoken"));
            return;
        }
        String hash = StandInIo.emailHash(user.getEmail());
        synchronized (StandInIo.LOCK) {
            if ("/api/account/firebasesignin".equals(path)) {
                signIn(ex, user, hash);
            } else if ("/api/files/google-add".equals(path)) {
                addFile(ex, user, hash, body);
            } else if ("/api/files/google-list".equals(path)) {
                listFiles(ex, user);
            } else if ("/api/push/google-register".equals(path)) {
                registerDevice(ex, user, hash, body);
            } else if ("/api/push/google-send".equals(path)) {
                shareFile(ex, hash, body);
            } else {
                StandInIo.sendText(ex, 404, "Not found: " + path);
            }
        }
    }

    private static FirebaseUser user(String idToken) {
        if (idToken == null || idToken.isEmpty()) {
            return null;
        }
        FirebaseUser user = FirebaseAuth.userForIdToken(idToken);
        return user != null && user.getEmail() != null ? user : null;
    }

    private static void signIn(HttpExchange ex, FirebaseUser user, String hash) throws IOException {
        File f = new File(StandInIo.dir("backend"), "users.json");
        JsonObject users = StandInIo.readObject(f);
        JsonObject entry = new JsonObject();
        entry.addProperty("uid", user.getUid());
        entry.addProperty("email", user.getEmail());
        entry.addProperty("emailHash", hash);
        users.add(user.getUid(), entry);
        StandInIo.writeJson(f, users);
        StandInIo.sendJson(ex, 200, entry);
    }

    /** Stores (or replaces, by uuid) a file entry of the caller; tokens in it are not kept. */
    private static void addFile(HttpExchange ex, FirebaseUser user, String hash, JsonObject file) throws IOException {
        String uuid = StandInIo.string(file, "uuid");
        if (uuid == null || uuid.isEmpty()) {
            StandInIo.sendJson(ex, 400, error("uuid missing"));
            return;
        }
        file.remove("idtoken");
        if (file.has("user") && file.get("user").isJsonObject()) {
            file.getAsJsonObject("user").remove("token");
        }
        File f = new File(StandInIo.dir("backend"), "files.json");
        JsonArray files = StandInIo.readArray(f);
        int at = files.size();
        for (int i = 0; i < files.size(); i++) {
            JsonObject stored = files.get(i).getAsJsonObject();
            if (uuid.equals(StandInIo.string(stored.getAsJsonObject("file"), "uuid"))) {
                if (!user.getUid().equals(StandInIo.string(stored, "owner"))) {
                    StandInIo.sendJson(ex, 403, error("file belongs to another user"));
                    return;
                }
                at = i;
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("owner", user.getUid());
        entry.addProperty("ownerHash", hash);
        entry.add("file", file);
        if (at < files.size()) {
            files.set(at, entry);
        } else {
            files.add(entry);
        }
        StandInIo.writeJson(f, files);
        StandInIo.sendJson(ex, 200, listed(file));
    }

    private static void listFiles(HttpExchange ex, FirebaseUser user) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement e : StandInIo.readArray(new File(StandInIo.dir("backend"), "files.json"))) {
            JsonObject stored = e.getAsJsonObject();
            if (user.getUid().equals(StandInIo.string(stored, "owner"))) {
                result.add(listed(stored.getAsJsonObject("file")));
            }
        }
        StandInIo.sendJson(ex, 200, result);
    }

    /**
     * A stored entry as google-list returns it: the fields google-add sent, with "splits" as an array ordered by
     * splitNumber, each split {"service", "link", "splitNumber", "cloudType", "cloudLink", "uuid"}.
     */
    private static JsonObject listed(JsonObject file) {
        JsonObject copy = file.deepCopy();
        List<JsonObject> splits = new ArrayList<JsonObject>();
        JsonElement given = file.get("splits");
        if (given != null && given.isJsonObject()) {
            for (Entry<String, JsonElement> e : given.getAsJsonObject().entrySet()) {
                splits.add(e.getValue().getAsJsonObject());
            }
        } else if (given != null && given.isJsonArray()) {
            for (JsonElement e : given.getAsJsonArray()) {
                splits.add(e.getAsJsonObject());
            }
        }
        Collections.sort(splits, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Integer.compare(splitNumber(a), splitNumber(b));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject s : splits) {
            JsonObject split = new JsonObject();
            String type = s.has("cloudType") ? StandInIo.string(s, "cloudType") : StandInIo.string(s, "service");
            String link = s.has("cloudLink") ? StandInIo.string(s, "cloudLink") : StandInIo.string(s, "link");
            split.addProperty("service", type);
            split.addProperty("link", link);
            split.addProperty("splitNumber", splitNumber(s));
            split.addProperty("cloudType", type);
            split.addProperty("cloudLink", link);
            split.addProperty("uuid", StandInIo.string(s, "uuid"));
            out.add(split);
        }
        copy.add("splits", out);
        return copy;
    }

    private static int splitNumber(JsonObject split) {
        JsonElement n = split.get("splitNumber");
        return n == null || n.isJsonNull() ? 0 : n.getAsInt();
    }

    private static void registerDevice(HttpExchange ex, FirebaseUser user, String hash, JsonObject body)
            throws IOException {
        String token = StandInIo.string(body, "registrationId");
        if (token == null || token.isEmpty()) {
            StandInIo.sendJson(ex, 400, error("registrationId missing"));
            return;
        }
        for (File other : StandInIo.dir("backend", "devices").listFiles()) {
            JsonArray devices = StandInIo.readArray(other);
            for (int i = devices.size() - 1; i >= 0; i--) {
                if (token.equals(StandInIo.string(devices.get(i).getAsJsonObject(), "registrationId"))) {
                    devices.remove(i);
                }
            }
            StandInIo.writeJson(other, devices);
        }
        File f = devicesFile(hash);
        JsonArray devices = StandInIo.readArray(f);
        JsonObject device = new JsonObject();
        device.addProperty("registrationId", token);
        device.addProperty("platform", StandInIo.string(body, "platform"));
        device.addProperty("uid", user.getUid());
        devices.add(device);
        StandInIo.writeJson(f, devices);
        FirebaseFunctions.registerPushToken(hash, token);
        File pending = new File(StandInIo.dir("backend", "pending"), hash.toLowerCase() + ".json");
        for (JsonElement e : StandInIo.readArray(pending)) {
            JsonObject push = e.getAsJsonObject();
            push(StandInIo.string(push, "fileUUID"), StandInIo.string(push, "senderHash"), Collections.singletonList(token));
        }
        pending.delete();
        JsonObject reply = new JsonObject();
        reply.addProperty("registered", true);
        StandInIo.sendJson(ex, 200, reply);
    }

    /**
     * Sends the receiver's devices a data push (see push), or keeps it for them while they have no device.
     */
    private static void shareFile(HttpExchange ex, String senderHash, JsonObject body) throws IOException {
        String receiver = StandInIo.string(body, "receiver");
        String fileUuid = StandInIo.string(body, "fileUUID");
        if (receiver == null || fileUuid == null || !receiver.matches("[A-Za-z0-9]+") || fileUuid.isEmpty()) {
            StandInIo.sendJson(ex, 400, error("receiver and fileUUID are required"));
            return;
        }
        List<String> tokens = new ArrayList<String>();
        for (JsonElement e : StandInIo.readArray(devicesFile(receiver))) {
            tokens.add(StandInIo.string(e.getAsJsonObject(), "registrationId"));
        }
        if (tokens.isEmpty()) {
            File f = new File(StandInIo.dir("backend", "pending"), receiver.toLowerCase() + ".json");
            JsonArray pending = StandInIo.readArray(f);
            JsonObject push = new JsonObject();
            push.addProperty("fileUUID", fileUuid);
            push.addProperty("senderHash", senderHash);
            pending.add(push);
            StandInIo.writeJson(f, pending);
        } else {
            push(fileUuid, senderHash, tokens);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("devices", tokens.size());
        StandInIo.sendJson(ex, 200, reply);
    }

    /**
     * Sends the tokens a data push {"type": "file", "fileUUID", "encryptedUserName", "senderHash"}.
     * encryptedUserName is the sender's e-mail as the app keeps it in Firebase, encrypted with the file key
     * ({@code Chat/<fileUUID>/users/1/user}): the push goes out once that value is in the Firebase tree.
     */
    private static void push(String fileUuid, String senderHash, final List<String> tokens) {
        final Map<String, String> data = new HashMap<String, String>();
        data.put("type", "file");
        data.put("fileUUID", fileUuid);
        data.put("senderHash", senderHash);
        final DatabaseReference sender = FirebaseDatabase.getInstance().getReference()
                .child("Chat").child(fileUuid).child("users").child("1").child("user");
        sender.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {
                    return;
                }
                sender.removeEventListener(this);
                data.put("encryptedUserName", snapshot.getValue().toString());
                for (String token : tokens) {
                    FirebaseMessagingService.deliver(token, new HashMap<String, String>(data));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                sender.removeEventListener(this);
            }
        });
    }

    /** Firebase Storage download URLs ({@code <api url>firebase-storage/<bucket>/<path>}) from the storage stand-in's files. */
    private static void storage(HttpExchange ex, String rest) throws IOException {
        File root = StandInIo.dir("firebase-storage");
        File f = new File(root, rest);
        // No id token or download token is checked, so any GET gets any existing file under the
        // storage root. A Firebase Storage download URL carries a token that the service checks.
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
            StandInIo.sendText(ex, 404, "Not found: " + rest);
            return;
        }
        StandInIo.send(ex, 200, "application/octet-stream", StandInIo.readFile(f));
    }

    private static File devicesFile(String hash) {
        return new File(StandInIo.dir("backend", "devices"), hash.toLowerCase() + ".json");
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }
}
