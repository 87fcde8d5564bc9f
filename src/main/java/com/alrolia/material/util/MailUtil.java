/*
 * Builds the invitation Mail and delivers it with send, which blocks on one HTTP request and
 * reports success as a boolean. sendShareNotification builds the mail on the caller's thread and
 * runs send on a new thread that ignores the result, so its callers never learn the outcome.
 * Worker threads can call send directly to get it.
 */
package com.alrolia.material.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alrolia.http.HttpConnection;
import com.alrolia.mail.Mail;

import java.net.HttpURLConnection;

/**
 * Sends the invitation mail to a contact who doesn't use the app yet, through a Mailgun-style
 * HTTP API: a form POST (from, to, subject, text, html) to the URL in the system property
 * alrolia.mail.url, with basic auth "api:<alrolia.mail.key>" when that property is set. The
 * request runs on its own thread; a failure is only logged.
 */
public class MailUtil {

    private static final String TAG = MailUtil.class.getSimpleName();

    /**
     * Used when the system property alrolia.mail.url is not set.
     */
    static final String DEFAULT_MAIL_URL = "https://mail.alrolia.example/v3/alrolia.example/messages";
    private static final String FROM = "AlroLia <noreply@alrolia.example>";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.alrolia";

    public static void sendShareNotification(String senderName, String recipientEmail) {
        // For an empty or null recipient, nothing is built and no thread is started.
        if (TextUtils.isEmpty(recipientEmail)) {
            return;
        }
        // An empty or null sender name becomes "A friend" in the subject and both bodies.
        final Mail mail = shareMail(TextUtils.isEmpty(senderName) ? "A friend" : senderName, recipientEmail);
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(mail);
            }
        }, "MailUtil").start();
    }

    /**
     * Only fills the Mail fields, with no I/O. The sender is HTML-escaped in the html body but
     * inserted as is into the subject and plain text.
     */
    static Mail shareMail(String sender, String recipientEmail) {
        Mail m = new Mail();
        m.to = recipientEmail;
        m.subject = sender + " beamed a file to you! Awesome!";
        m.message = "Hi there! \n\n" + sender + " sent you a file with AlroLia.\n"
                + "You can get it for free here: " + STORE_URL + " \n to receive it.\n\n"
                + "Happy sharing!\nYours, \nAlroLia-Team";
        m.html = "<html><head><title>AlroLia notification</title></head><body>"
                + "<div style=\"width: 100%; text-align: center;\">"
                + "<h1>AlroLia notification</h1>"
                + "<h3>" + TextUtils.htmlEncode(sender) + " beamed a file via AlroLia to you. Awesome!</h3></div>"
                + "<div style=\"width: 100%; text-align: center\">"
                + "<p>This means the file is encrypted and safely split over different clouds."
                + "<br />To retrieve the file just get AlroLia from <a href='" + STORE_URL + "'>here</a>.<br />"
                + "<br />It's free and combines all your clouds to the biggest and safest place in the web.</p>"
                + "<p>Happy sharing - and stay safe ;) <br />Yours,<br />AlroLia-Team</p></div></body></html>";
        return m;
    }

    public static boolean send(Mail mail) {
        HttpURLConnection connection = null;
        try {
            byte[] body = HttpConnection.formBody("from", FROM, "to", mail.to, "subject", mail.subject,
                    "text", mail.message, "html", mail.html);
            String key = System.getProperty("alrolia.mail.key");
            // No key means a null authorization. With a key, NO_WRAP keeps the Base64 value free
            // of the trailing newline that would break the header line.
            String authorization = TextUtils.isEmpty(key) ? null
                    : "Basic " + Base64.encodeToString(("api:" + key).getBytes("UTF-8"), Base64.NO_WRAP);
            connection = HttpConnection.sendPost(System.getProperty("alrolia.mail.url", DEFAULT_MAIL_URL),
                    HttpConnection.FORM, authorization, body);
            int status = connection.getResponseCode();
            // Only a 2xx status counts as sent. For example, a 401 from a wrong key is logged and
            // send returns false.
            if (status < 200 || status >= 300) {
                Log.e(TAG, "invitation to " + mail.to + " refused with HTTP " + status);
            } else {
                Log.i(TAG, "invitation sent to " + mail.to);
                return true;
            }
        } catch (Exception e) {
            // Any failure, from encoding the form to opening the connection, ends here and leads
            // to false.
            Log.e(TAG, "invitation to " + mail.to + " not sent: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }
}
