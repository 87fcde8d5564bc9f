/* Stand-in for the Google Drive API v3 server (www.googleapis.com/drive/v3, /upload/drive/v3) behind the real google-api-services-drive client. */
package com.alrolia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts {@code Authorization: Bearer gdrive-token:<account e-mail>} (the tokens the GoogleAuthUtil stand-in hands
 * out). Each account's files live in {@code <dir>/gdrive/<account>/<id>.json} (metadata) and {@code <id>.bin}
 * (content); the quota's usage is the sum of the stored contents, the limit is fixed. A file is readable by its
 * owner and, once it has an "anyone" permission (or one naming the account), by every account.
 */
public final class DriveStandIn {
    /** Fixed storage limit: 15 GB. */
    public static final long LIMIT = 15L * 1024 * 1024 * 1024;
    /**
     * The account is read straight from the token's text after this prefix and nothing is
     * verified, whereas Drive accepts only OAuth access tokens that Google has issued and checks.
     */
    public static final String TOKEN_PREFIX = "gdrive-token:";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(\\w+)\\s*(=|!=|contains)\\s*"
                    + "(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*", Pattern.CASE_INSENSITIVE);

    private DriveStandIn() {
    }

    static void handle(HttpExchange ex) throws IOException {
        String token = StandInIo.bearer(ex);
        if (token == null || !token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length()) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
            error(ex, 401, "authError", "Invalid Credentials");
            return;
        }
        String account = token.substring(TOKEN_PREFIX.length()).trim().toLowerCase(Locale.ROOT);
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StandInIo.query(ex);
        byte[] body = StandInIo.body(ex);
        synchronized (StandInIo.LOCK) {
            if (path.equals("/drive/v3/about") && "GET".equals(method)) {
                about(ex, account);
            } else if (path.equals("/drive/v3/files") && "GET".equals(method)) {
                list(ex, account, q);
            } else if (path.equals("/drive/v3/files") && "POST".equals(method)) {
                JsonObject created = create(account, StandInIo.parseObject(new String(body, StandInIo.UTF8)), null);
                StandInIo.sendJson(ex, 200, created);
            } else if (path.equals("/upload/drive/v3/files") && "POST".equals(method)) {
                upload(ex, account, q, body);
            } else if (path.equals("/upload/drive/v3/files") && "PUT".equals(method)) {
                resumableChunk(ex, account, q, body);
            } else if (path.startsWith("/drive/v3/files/")) {
                String[] parts = path.substring("/drive/v3/files/".length()).split("/");
                File meta = find(parts[0]);
                JsonObject file = meta == null ? null : StandInIo.readJson(meta).getAsJsonObject();
                if (file == null || !readable(file, account)) {
                    error(ex, 404, "notFound", "File not found: " + parts[0] + ".");
                } else if (parts.length == 1 && "GET".equals(method) && "media".equals(q.get("alt"))) {
                    media(ex, file, new File(meta.getParentFile(), parts[0] + ".bin"));
                } else if (parts.length == 1 && "GET".equals(method)) {
                    // Every stored property is returned whatever the fields parameter asks for,
                    // whereas Drive v3 returns only kind, id, name and mimeType unless fields
                    // names more.
                    StandInIo.sendJson(ex, 200, view(file));
                } else if (parts.length == 2 && "permissions".equals(parts[1]) && "POST".equals(method)) {
                    addPermission(ex, account, meta, file, StandInIo.parseObject(new String(body, StandInIo.UTF8)));
                } else {
                    // Any other call on a file, such as an update or a delete, gets 400 here,
                    // whereas Drive supports those calls.
                    error(ex, 400, "badRequest", "Unsupported request: " + method + " " + path);
                }
            } else {
                error(ex, 404, "notFound", "Not Found: " + path);
            }
        }
    }

    /**
     * The fields parameter is ignored and the whole about resource is returned, whereas Drive v3
     * rejects about.get when fields is not given.
     */
    private static void about(HttpExchange ex, String account) throws IOException {
        long usage = usage(account);
        JsonObject quota = new JsonObject();
        quota.addProperty("limit", Long.toString(LIMIT));
        quota.addProperty("usage", Long.toString(usage));
        quota.addProperty("usageInDrive", Long.toString(usage));
        quota.addProperty("usageInDriveTrash", "0");
        JsonObject about = new JsonObject();
        about.addProperty("kind", "drive#about");
        about.add("user", user(account, true));
        about.add("storageQuota", quota);
        StandInIo.sendJson(ex, 200, about);
    }

    private static void list(HttpExchange ex, String account, Map<String, String> q) throws IOException {
        String query = q.get("q");
        List<String[]> clauses = new ArrayList<String[]>();
        if (query != null && !query.trim().isEmpty()) {
            // Only clauses joined by "and" are understood, so "or", "not", parentheses and
            // comparisons other than =, != and contains give 400 here, whereas Drive's query
            // language accepts them.
            for (String part : query.split("(?i)\\s+and\\s+")) {
                Matcher m = CLAUSE.matcher(part);
                if (!m.matches()) {
                    error(ex, 400, "invalid", "Invalid Value");
                    return;
                }
                clauses.add(m.group(1) != null ? new String[] {"parents", "in", unescape(m.group(1))}
                        : new String[] {m.group(2), m.group(3).toLowerCase(Locale.ROOT),
                                m.group(4) != null ? unescape(m.group(4)) : m.group(5).toLowerCase(Locale.ROOT)});
            }
        }
        String spaces = q.get("spaces") == null ? "drive" : q.get("spaces");
        JsonArray files = new JsonArray();
        // Only the caller's own folder is read, so files shared by other accounts never appear,
        // whereas Drive lists every file the user can access. All matches come back in one
        // response with no nextPageToken, and pageSize is ignored.
        File[] metas = accountDir(account).listFiles();
        if (metas != null) {
            Arrays.sort(metas);
            for (File f : metas) {
                if (!f.getName().endsWith(".json")) {
                    continue;
                }
                JsonObject file = StandInIo.readJson(f).getAsJsonObject();
                boolean appData = file.getAsJsonArray("parents").contains(new JsonPrimitive("appDataFolder"));
                if (spaces.contains(appData ? "appDataFolder" : "drive") && matches(file, clauses)) {
                    files.add(view(file));
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.addProperty("incompleteSearch", false);
        result.add("files", files);
        StandInIo.sendJson(ex, 200, result);
    }

    private static boolean matches(JsonObject file, List<String[]> clauses) {
        for (String[] c : clauses) {
            boolean ok;
            if ("in".equals(c[1])) {
                ok = file.getAsJsonArray("parents").contains(new JsonPrimitive(c[2]));
            } else {
                String field = "title".equalsIgnoreCase(c[0]) ? "name" : c[0];
                String value = StandInIo.string(file, field);
                value = value == null ? "" : value;
                if ("contains".equals(c[1])) {
                    // A case-insensitive substring test, whereas Drive's contains on a name does
                    // prefix matching.
                    ok = value.toLowerCase(Locale.ROOT).contains(c[2].toLowerCase(Locale.ROOT));
                } else {
                    ok = value.equals(c[2]) == "=".equals(c[1]);
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Creates a file (content may be null: metadata only) and returns its view. */
    private static JsonObject create(String account, JsonObject metadata, File content) throws IOException {
        String id = StandInIo.randomId(33);
        String now = rfc3339(new Date());
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        String name = StandInIo.string(metadata, "name");
        file.addProperty("name", name != null ? name : "Untitled");
        String mime = StandInIo.string(metadata, "mimeType");
        file.addProperty("mimeType", mime != null ? mime : "application/octet-stream");
        JsonArray parents = metadata.has("parents") && metadata.get("parents").isJsonArray()
                ? metadata.getAsJsonArray("parents") : new JsonArray();
        if (parents.size() == 0) {
            // The literal alias is stored as the parent, and the space and "in parents" tests
            // compare against that text, whereas Drive reports the real folder ids in place of
            // root and appDataFolder.
            parents.add("root");
        }
        file.add("parents", parents);
        file.addProperty("createdTime", now);
        file.addProperty("modifiedTime", now);
        file.addProperty("trashed", false);
        file.addProperty("shared", false);
        JsonArray owners = new JsonArray();
        owners.add(user(account, false));
        file.add("owners", owners);
        JsonObject ownerPermission = new JsonObject();
        ownerPermission.addProperty("kind", "drive#permission");
        ownerPermission.addProperty("id", permissionId(account));
        ownerPermission.addProperty("type", "user");
        ownerPermission.addProperty("role", "owner");
        ownerPermission.addProperty("emailAddress", account);
        JsonArray permissions = new JsonArray();
        permissions.add(ownerPermission);
        file.add("permissions", permissions);
        File dir = accountDir(account);
        File bin = new File(dir, id + ".bin");
        if (!FOLDER.equals(StandInIo.string(file, "mimeType"))) {
            if (content != null) {
                if (!content.renameTo(bin)) {
                    StandInIo.writeFile(bin, StandInIo.readFile(content));
                    content.delete();
                }
            } else {
                StandInIo.writeFile(bin, new byte[0]);
            }
            file.addProperty("size", Long.toString(bin.length()));
            file.addProperty("md5Checksum", StandInIo.digestHex("MD5", StandInIo.readFile(bin)));
        }
        StandInIo.writeJson(new File(dir, id + ".json"), file);
        return view(file);
    }

    private static void upload(HttpExchange ex, String account, Map<String, String> q, byte[] body)
            throws IOException {
        String type = q.get("uploadType");
        File part = File.createTempFile("upload", ".part", StandInIo.dir("gdrive-uploads"));
        if ("resumable".equals(type)) {
            String uploadId = part.getName().substring(0, part.getName().length() - 5);
            JsonObject session = new JsonObject();
            session.addProperty("account", account);
            JsonObject metadata = StandInIo.parseObject(new String(body, StandInIo.UTF8));
            String uploadType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (!metadata.has("mimeType") && uploadType != null) {
                metadata.addProperty("mimeType", uploadType);
            }
            session.add("metadata", metadata);
            StandInIo.writeJson(new File(part.getParentFile(), uploadId + ".json"), session);
            ex.getResponseHeaders().set("Location",
                    "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            StandInIo.send(ex, 200, null, new byte[0]);
            return;
        }
        JsonObject metadata = new JsonObject();
        if ("multipart".equals(type)) {
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
            List<byte[]> parts = m.find() ? multipart(body, m.group(1)) : new ArrayList<byte[]>();
            if (parts.size() != 2) {
                part.delete();
                error(ex, 400, "badContent", "Multipart upload needs metadata and media parts");
                return;
            }
            metadata = StandInIo.parseObject(new String(parts.get(0), StandInIo.UTF8));
            body = parts.get(1);
        }
        StandInIo.writeFile(part, body);
        StandInIo.sendJson(ex, 200, create(account, metadata, part));
    }

    private static void resumableChunk(HttpExchange ex, String account, Map<String, String> q, byte[] body)
            throws IOException {
        String uploadId = q.get("upload_id");
        File dir = StandInIo.dir("gdrive-uploads");
        File sessionFile = new File(dir, uploadId + ".json");
        File part = new File(dir, uploadId + ".part");
        if (uploadId == null || !uploadId.matches("[A-Za-z0-9]+") || !sessionFile.isFile()) {
            error(ex, 404, "notFound", "Upload session not found");
            return;
        }
        JsonObject session = StandInIo.readJson(sessionFile).getAsJsonObject();
        if (!account.equals(StandInIo.string(session, "account"))) {
            error(ex, 403, "forbidden", "Upload session of another user");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = CONTENT_RANGE.matcher(range == null ? "bytes */*" : range);
        if (!m.matches()) {
            error(ex, 400, "badRequest", "Invalid Content-Range");
            return;
        }
        long have = part.length();
        if (m.group(2) != null) {
            long start = Long.parseLong(m.group(2));
            if (start > have) {
                error(ex, 400, "badRequest", "Chunk does not follow the bytes received");
                return;
            }
            int skip = (int) Math.min(body.length, have - start);
            OutputStream out = new FileOutputStream(part, true);
            try {
                out.write(body, skip, body.length - skip);
            } finally {
                out.close();
            }
            have = part.length();
        }
        if (!"*".equals(m.group(4)) && have >= Long.parseLong(m.group(4))) {
            sessionFile.delete();
            StandInIo.sendJson(ex, 200, create(account, session.getAsJsonObject("metadata"), part));
            return;
        }
        if (have > 0) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
        }
        StandInIo.send(ex, 308, null, null);
    }

    private static void media(HttpExchange ex, JsonObject file, File bin) throws IOException {
        if (FOLDER.equals(StandInIo.string(file, "mimeType")) || !bin.isFile()) {
            error(ex, 403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
            return;
        }
        long length = bin.length();
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        if (length == 0 || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            StandInIo.send(ex, 200, StandInIo.string(file, "mimeType"), StandInIo.readFile(bin));
            return;
        }
        long start;
        long end;
        if (m.group(1).isEmpty()) {
            start = Math.max(0, length - Long.parseLong(m.group(2)));
            end = length - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(m.group(2)));
        }
        if (start >= length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            error(ex, 416, "requestedRangeNotSatisfiable", "Request range not satisfiable");
            return;
        }
        byte[] chunk = new byte[(int) (end - start + 1)];
        RandomAccessFile raf = new RandomAccessFile(bin, "r");
        try {
            raf.seek(start);
            raf.readFully(chunk);
        } finally {
            raf.close();
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        StandInIo.send(ex, 206, StandInIo.string(file, "mimeType"), chunk);
    }

    private static void addPermission(HttpExchange ex, String account, File meta, JsonObject file,
            JsonObject request) throws IOException {
        // Only the owner may share here, whereas Drive by default also lets writers add
        // permissions.
        if (!isOwner(file, account)) {
            error(ex, 403, "insufficientFilePermissions",
                    "The user does not have sufficient permissions for this file.");
            return;
        }
        String type = StandInIo.string(request, "type");
        String role = StandInIo.string(request, "role");
        String email = StandInIo.string(request, "emailAddress");
        // A "domain" permission is accepted without a domain field here, whereas Drive requires
        // one for that type.
        if (type == null || role == null || (("user".equals(type) || "group".equals(type)) && email == null)) {
            error(ex, 400, "required", "Required parameter: " + (type == null ? "type" : role == null ? "role" : "emailAddress"));
            return;
        }
        JsonObject permission = new JsonObject();
        permission.addProperty("kind", "drive#permission");
        permission.addProperty("id", "anyone".equals(type) ? "anyoneWithLink"
                : email != null ? permissionId(email.toLowerCase(Locale.ROOT)) : type);
        permission.addProperty("type", type);
        permission.addProperty("role", role);
        if (email != null) {
            permission.addProperty("emailAddress", email.toLowerCase(Locale.ROOT));
        }
        JsonArray permissions = file.getAsJsonArray("permissions");
        for (int i = permissions.size() - 1; i >= 0; i--) {
            if (permission.get("id").equals(permissions.get(i).getAsJsonObject().get("id"))) {
                permissions.remove(i);
            }
        }
        permissions.add(permission);
        file.addProperty("shared", true);
        StandInIo.writeJson(meta, file);
        StandInIo.sendJson(ex, 200, permission);
    }

    /** The file as the API shows it, with a download link the stand-in serves. */
    private static JsonObject view(JsonObject file) {
        JsonObject v = file.deepCopy();
        if (!FOLDER.equals(StandInIo.string(file, "mimeType"))) {
            v.addProperty("webContentLink",
                    "https://www.googleapis.com/drive/v3/files/" + StandInIo.string(file, "id") + "?alt=media");
        }
        return v;
    }

    private static boolean readable(JsonObject file, String account) {
        for (JsonElement p : file.getAsJsonArray("permissions")) {
            JsonObject permission = p.getAsJsonObject();
            if ("anyone".equals(StandInIo.string(permission, "type"))
                    || account.equals(StandInIo.string(permission, "emailAddress"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOwner(JsonObject file, String account) {
        for (JsonElement p : file.getAsJsonArray("permissions")) {
            JsonObject permission = p.getAsJsonObject();
            if ("owner".equals(StandInIo.string(permission, "role"))
                    && account.equals(StandInIo.string(permission, "emailAddress"))) {
                return true;
            }
        }
        return false;
    }

    /** The metadata file of a file id, in whichever account holds it, or null. */
    private static File find(String id) {
        if (!id.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        File[] accounts = StandInIo.dir("gdrive").listFiles();
        if (accounts != null) {
            for (File acct : accounts) {
                File f = new File(acct, id + ".json");
                if (f.isFile()) {
                    return f;
                }
            }
        }
        return null;
    }

    private static List<byte[]> multipart(byte[] body, String boundary) {
        List<byte[]> parts = new ArrayList<byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(StandInIo.UTF8);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandInIo.UTF8), start);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            parts.add(Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end)));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static long usage(String account) {
        long total = 0;
        File[] files = accountDir(account).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".bin")) {
                    total += f.length();
                }
            }
        }
        return total;
    }

    private static JsonObject user(String account, boolean me) {
        JsonObject user = new JsonObject();
        user.addProperty("kind", "drive#user");
        user.addProperty("displayName", account.contains("@") ? account.substring(0, account.indexOf('@')) : account);
        user.addProperty("emailAddress", account);
        user.addProperty("permissionId", permissionId(account));
        if (me) {
            user.addProperty("me", true);
        }
        return user;
    }

    private static String permissionId(String account) {
        return new java.math.BigInteger(StandInIo.sha256Hex(account).substring(0, 15), 16).toString();
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static File accountDir(String account) {
        return StandInIo.dir("gdrive", StandInIo.safeName(account));
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        StandInIo.sendJson(ex, code, body);
    }

    private static String rfc3339(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
