/* Stand-in for the mail API that MailUtil posts invitations to (https://mail.alrolia.example/v3/<domain>/messages). */
package com.alrolia.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * {@code POST /v3/<domain>/messages}, a form with from, to, subject, text and html: keeps the message as
 * {@code <dir>/mail/<time>-<random>.json} (those five fields) and answers {"id": the file's name, "message": "Queued"}.
 * A form without a recipient is refused with 400.
 */
final class MailStandIn {
    private MailStandIn() {
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod()) || !path.matches("/v3/[^/]+/messages")) {
            StandInIo.sendText(ex, 404, "Not found: " + ex.getRequestMethod() + " " + path);
            return;
        }
        Map<String, String> form = StandInIo.parseForm(new String(StandInIo.body(ex), StandInIo.UTF8));
        if (form.get("to") == null || form.get("to").trim().isEmpty()) {
            StandInIo.sendText(ex, 400, "to is missing");
            return;
        }
        JsonObject mail = new JsonObject();
        for (String field : new String[]{"from", "to", "subject", "text", "html"}) {
            mail.addProperty(field, form.get(field));
        }
        String id = System.currentTimeMillis() + "-" + StandInIo.randomHex(4);
        StandInIo.writeJson(new File(StandInIo.dir("mail"), id + ".json"), mail);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        answer.addProperty("message", "Queued");
        StandInIo.sendJson(ex, 200, answer);
    }
}
