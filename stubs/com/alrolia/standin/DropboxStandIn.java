/* Stand-in for the Dropbox API v2 servers (api.dropboxapi.com, content.dropboxapi.com) that the real dropbox-core-sdk calls. */
package com.alrolia.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Files are kept under {@code <dir>/dropbox/<account>/files/<path_lower>}, their metadata (id, rev, dates, display
 * path) in {@code <account>/meta.json}; space used is the sum of the stored files, the allocation is fixed.
 * Access tokens are issued by {@link #issueToken} and kept in {@code <dir>/dropbox/tokens.json}.
 */
public final class DropboxStandIn {
    /** Fixed individual allocation: 2 GB. */
    public static final long ALLOCATION = 2L * 1024 * 1024 * 1024;
    private static final Pattern LINK_ID = Pattern.compile("/s/([A-Za-z0-9]+)");

    private DropboxStandIn() {
    }

    /** Issues a new access token for the account (used to finish the AuthActivity redirect). */
    public static String issueToken(String accountEmail) {
        synchronized (StandInIo.LOCK) {
            try {
                File f = new File(StandInIo.dir("dropbox"), "tokens.json");
                JsonObject tokens = StandInIo.readObject(f);
                String token = "dbx-" + StandInIo.randomHex(24);
                tokens.addProperty(token, accountEmail.trim().toLowerCase(Locale.ROOT));
                StandInIo.writeJson(f, tokens);
                return token;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod()) || !route.startsWith("/2/")) {
            StandInIo.sendText(ex, 400, "Unknown API function: " + route);
            return;
        }
        route = route.substring(3);
        String account = account(StandInIo.bearer(ex));
        if (account == null) {
            JsonObject err = new JsonObject();
            err.addProperty(".tag", "invalid_access_token");
            JsonObject body = new JsonObject();
            body.addProperty("error_summary", "invalid_access_token/");
            body.add("error", err);
            StandInIo.sendJson(ex, 401, body);
            return;
        }
        String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = StandInIo.body(ex);
        synchronized (StandInIo.LOCK) {
            if ("users/get_current_account".equals(route)) {
                StandInIo.sendJson(ex, 200, currentAccount(account));
            } else if ("users/get_space_usage".equals(route)) {
                JsonObject allocation = new JsonObject();
                allocation.addProperty(".tag", "individual");
                allocation.addProperty("allocated", ALLOCATION);
                JsonObject usage = new JsonObject();
                usage.addProperty("used", used(new File(accountDir(account), "files")));
                usage.add("allocation", allocation);
                StandInIo.sendJson(ex, 200, usage);
            } else if ("files/upload".equals(route)) {
                upload(ex, account, StandInIo.parseObject(argHeader), body);
            } else if ("files/download".equals(route)) {
                download(ex, account, StandInIo.parseObject(argHeader));
            } else if ("sharing/create_shared_link_with_settings".equals(route)) {
                createSharedLink(ex, account, StandInIo.parseObject(new String(body, StandInIo.UTF8)));
            } else if ("sharing/get_shared_link_file".equals(route)) {
                sharedLinkFile(ex, account, StandInIo.parseObject(argHeader));
            } else {
                StandInIo.sendText(ex, 400, "Unknown API function: " + route);
            }
        }
    }

    private static String account(String token) throws IOException {
        if (token == null) {
            return null;
        }
        synchronized (StandInIo.LOCK) {
            return StandInIo.string(StandInIo.readObject(new File(StandInIo.dir("dropbox"), "tokens.json")), token);
        }
    }

    private static JsonObject currentAccount(String email) {
        String hash = StandInIo.sha256Hex(email);
        String local = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        JsonObject name = new JsonObject();
        name.addProperty("given_name", local);
        name.addProperty("surname", "");
        name.addProperty("familiar_name", local);
        name.addProperty("display_name", local);
        name.addProperty("abbreviated_name", local.isEmpty() ? "" : local.substring(0, 1).toUpperCase(Locale.ROOT));
        JsonObject type = new JsonObject();
        type.addProperty(".tag", "basic");
        String namespace = Long.toString(Long.parseLong(hash.substring(0, 12), 16));
        JsonObject root = new JsonObject();
        root.addProperty(".tag", "user");
        root.addProperty("root_namespace_id", namespace);
        root.addProperty("home_namespace_id", namespace);
        JsonObject a = new JsonObject();
        a.addProperty("account_id", "dbid:" + hash.substring(0, 35));
        a.add("name", name);
        a.addProperty("email", email);
        a.addProperty("email_verified", true);
        a.addProperty("disabled", false);
        a.addProperty("locale", "en");
        a.addProperty("referral_link", "https://db.tt/" + hash.substring(0, 10));
        a.addProperty("is_paired", false);
        a.add("account_type", type);
        a.add("root_info", root);
        // Country and locale are fixed, and every name part comes from the e-mail's local part,
        // whereas Dropbox returns the account's own values.
        a.addProperty("country", "US");
        return a;
    }

    private static void upload(HttpExchange ex, String account, JsonObject arg, byte[] content) throws IOException {
        String path = StandInIo.string(arg, "path");
        if (!validPath(path)) {
            routeError(ex, "path/malformed_path/", pathError("malformed_path"));
            return;
        }
        JsonElement modeJson = arg.get("mode");
        String mode = "add";
        String rev = null;
        if (modeJson != null && modeJson.isJsonPrimitive()) {
            mode = modeJson.getAsString();
        } else if (modeJson != null && modeJson.isJsonObject()) {
            mode = StandInIo.string(modeJson.getAsJsonObject(), ".tag");
            rev = StandInIo.string(modeJson.getAsJsonObject(), "update");
        }
        boolean autorename = arg.has("autorename") && arg.get("autorename").getAsBoolean();
        File acct = accountDir(account);
        JsonObject meta = StandInIo.readObject(new File(acct, "meta.json"));
        String lower = path.toLowerCase(Locale.ROOT);
        JsonObject existing = meta.has(lower) ? meta.getAsJsonObject(lower) : null;
        boolean conflict = existing != null && !"overwrite".equals(mode)
                && !("update".equals(mode) && rev != null && rev.equals(StandInIo.string(existing, "rev")));
        if (conflict && autorename) {
            path = freeName(meta, path);
            lower = path.toLowerCase(Locale.ROOT);
            existing = null;
        } else if (conflict) {
            JsonObject reason = new JsonObject();
            reason.addProperty(".tag", "conflict");
            JsonObject kind = new JsonObject();
            kind.addProperty(".tag", "file");
            reason.add("conflict", kind);
            JsonObject failed = new JsonObject();
            failed.addProperty(".tag", "path");
            failed.add("reason", reason);
            failed.addProperty("upload_session_id", "");
            routeError(ex, "path/conflict/file/", failed);
            return;
        }
        // Parent folders are made only as directories on disk and get no metadata entry, whereas
        // Dropbox creates them as folders with their own metadata.
        File target = new File(acct, "files" + lower);
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
            routeError(ex, "path/conflict/folder/", pathError("conflict"));
            return;
        }
        // No size limit is applied, whereas Dropbox's files/upload refuses content over 150 MB.
        StandInIo.writeFile(target, content);
        String now = dropboxDate(new Date());
        JsonObject m = new JsonObject();
        m.addProperty("id", existing != null ? StandInIo.string(existing, "id") : "id:" + StandInIo.randomId(22));
        m.addProperty("path_display", path);
        m.addProperty("rev", StandInIo.randomHex(8));
        String clientModified = StandInIo.string(arg, "client_modified");
        m.addProperty("client_modified", clientModified != null ? clientModified : now);
        m.addProperty("server_modified", now);
        meta.add(lower, m);
        StandInIo.writeJson(new File(acct, "meta.json"), meta);
        StandInIo.sendJson(ex, 200, fileMetadata(lower, m, target.length(), false));
    }

    private static void download(HttpExchange ex, String account, JsonObject arg) throws IOException {
        File acct = accountDir(account);
        JsonObject meta = StandInIo.readObject(new File(acct, "meta.json"));
        String lower = find(meta, StandInIo.string(arg, "path"));
        if (lower == null) {
            routeError(ex, "path/not_found/", pathError("not_found"));
            return;
        }
        File f = new File(acct, "files" + lower);
        ex.getResponseHeaders().set("Dropbox-API-Result",
                StandInIo.headerJson(fileMetadata(lower, meta.getAsJsonObject(lower), f.length(), false)));
        StandInIo.send(ex, 200, "application/octet-stream", StandInIo.readFile(f));
    }

    private static void createSharedLink(HttpExchange ex, String account, JsonObject arg) throws IOException {
        File acct = accountDir(account);
        JsonObject meta = StandInIo.readObject(new File(acct, "meta.json"));
        String lower = find(meta, StandInIo.string(arg, "path"));
        if (lower == null) {
            routeError(ex, "path/not_found/", pathError("not_found"));
            return;
        }
        File linksFile = new File(StandInIo.dir("dropbox"), "links.json");
        JsonObject links = StandInIo.readObject(linksFile);
        String linkId = null;
        // An existing link is returned with 200 here, whereas Dropbox answers 409
        // shared_link_already_exists for a file that already has one.
        for (Map.Entry<String, JsonElement> e : links.entrySet()) {
            JsonObject l = e.getValue().getAsJsonObject();
            if (account.equals(StandInIo.string(l, "account")) && lower.equals(StandInIo.string(l, "path"))) {
                linkId = e.getKey(); // an existing link for the file is handed out again
            }
        }
        if (linkId == null) {
            linkId = StandInIo.randomId(15).toLowerCase(Locale.ROOT);
            JsonObject l = new JsonObject();
            l.addProperty("account", account);
            l.addProperty("path", lower);
            links.add(linkId, l);
            StandInIo.writeJson(linksFile, links);
        }
        File f = new File(acct, "files" + lower);
        StandInIo.sendJson(ex, 200, linkMetadata(linkId, lower, meta.getAsJsonObject(lower), f.length(), true));
    }

    private static void sharedLinkFile(HttpExchange ex, String account, JsonObject arg) throws IOException {
        String url = StandInIo.string(arg, "url");
        Matcher matcher = LINK_ID.matcher(url == null ? "" : url);
        JsonObject link = null;
        String linkId = null;
        if (matcher.find()) {
            linkId = matcher.group(1);
            JsonObject links = StandInIo.readObject(new File(StandInIo.dir("dropbox"), "links.json"));
            link = links.has(linkId) ? links.getAsJsonObject(linkId) : null;
        }
        String owner = link == null ? null : StandInIo.string(link, "account");
        String lower = link == null ? null : StandInIo.string(link, "path");
        JsonObject meta = owner == null ? new JsonObject() : StandInIo.readObject(new File(accountDir(owner), "meta.json"));
        File f = owner == null ? null : new File(accountDir(owner), "files" + lower);
        if (link == null || !meta.has(lower) || !f.isFile()) {
            JsonObject err = new JsonObject();
            err.addProperty(".tag", "shared_link_not_found");
            routeError(ex, "shared_link_not_found/", err);
            return;
        }
        JsonObject result = linkMetadata(linkId, lower, meta.getAsJsonObject(lower), f.length(), account.equals(owner));
        ex.getResponseHeaders().set("Dropbox-API-Result", StandInIo.headerJson(result));
        StandInIo.send(ex, 200, "application/octet-stream", StandInIo.readFile(f));
    }

    private static JsonObject fileMetadata(String lower, JsonObject m, long size, boolean withTag) {
        JsonObject o = new JsonObject();
        if (withTag) {
            o.addProperty(".tag", "file");
        }
        String display = StandInIo.string(m, "path_display");
        o.addProperty("name", display.substring(display.lastIndexOf('/') + 1));
        o.addProperty("id", StandInIo.string(m, "id"));
        o.addProperty("client_modified", StandInIo.string(m, "client_modified"));
        o.addProperty("server_modified", StandInIo.string(m, "server_modified"));
        o.addProperty("rev", StandInIo.string(m, "rev"));
        o.addProperty("size", size);
        o.addProperty("path_lower", lower);
        o.addProperty("path_display", display);
        return o;
    }

    /** A FileLinkMetadata (".tag" first, as routes returning the SharedLinkMetadata union need). */
    private static JsonObject linkMetadata(String linkId, String lower, JsonObject m, long size, boolean owner) {
        String display = StandInIo.string(m, "path_display");
        String name = display.substring(display.lastIndexOf('/') + 1);
        JsonObject visibility = new JsonObject();
        // The settings in the request are ignored and every link is public, whereas Dropbox
        // applies the requested visibility, password and expiry.
        visibility.addProperty(".tag", "public");
        JsonObject permissions = new JsonObject();
        permissions.addProperty("can_revoke", owner);
        permissions.add("resolved_visibility", visibility);
        JsonObject o = new JsonObject();
        o.addProperty(".tag", "file");
        o.addProperty("url", "https://www.dropbox.com/s/" + linkId + "/" + urlName(name) + "?dl=0");
        o.addProperty("name", name);
        o.add("link_permissions", permissions);
        o.addProperty("id", StandInIo.string(m, "id"));
        if (owner) {
            o.addProperty("path_lower", lower);
        }
        o.addProperty("client_modified", StandInIo.string(m, "client_modified"));
        o.addProperty("server_modified", StandInIo.string(m, "server_modified"));
        o.addProperty("rev", StandInIo.string(m, "rev"));
        o.addProperty("size", size);
        return o;
    }

    /** The path_lower of a stored file given as a path or as "id:...", or null. */
    private static String find(JsonObject meta, String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("id:")) {
            for (Map.Entry<String, JsonElement> e : meta.entrySet()) {
                if (path.equals(StandInIo.string(e.getValue().getAsJsonObject(), "id"))) {
                    return e.getKey();
                }
            }
            return null;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        return validPath(path) && meta.has(lower) ? lower : null;
    }

    private static boolean validPath(String path) {
        if (path == null || !path.startsWith("/") || path.endsWith("/")) {
            return false;
        }
        for (String part : path.substring(1).split("/", -1)) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /** "name (1).ext", "name (2).ext", ...: the first one not taken. */
    private static String freeName(JsonObject meta, String path) {
        int slash = path.lastIndexOf('/');
        String name = path.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = path.substring(0, slash + 1) + stem + " (" + i + ")" + ext;
            if (!meta.has(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
    }

    private static JsonObject pathError(String tag) {
        JsonObject lookup = new JsonObject();
        lookup.addProperty(".tag", tag);
        JsonObject err = new JsonObject();
        err.addProperty(".tag", "path");
        err.add("path", lookup);
        return err;
    }

    private static void routeError(HttpExchange ex, String summary, JsonObject error) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", summary);
        body.add("error", error);
        StandInIo.sendJson(ex, 409, body);
    }

    private static long used(File dir) {
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                total += f.isDirectory() ? used(f) : f.length();
            }
        }
        return total;
    }

    private static File accountDir(String account) {
        return StandInIo.dir("dropbox", StandInIo.safeName(account));
    }

    private static String urlName(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dropboxDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
