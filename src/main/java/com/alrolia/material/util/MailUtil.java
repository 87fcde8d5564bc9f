package com.alrolia.material.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alrolia.mail.Mail;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the invitation mail to a contact who doesn't use the app yet, through a Mailgun-style
 * HTTP API: a form POST (from, to, subject, text, html) to the URL in the system property
 * alrolia.mail.url, with basic auth "api:<alrolia.mail.key>" when that property is set. The
 * request runs on its own thread; a failure is only logged.
 */
public class MailUtil {

    private static final String TAG = MailUtil.class.getSimpleName();

    static final String DEFAULT_MAIL_URL = "https://mail.alrolia.example/v3/alrolia.example/messages";
    private static final String FROM = "AlroLia <noreply@alrolia.example>";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.alrolia";
    private static final int TIMEOUT_MS = 15000;

    public static void sendShareNotification(String senderName, String recipientEmail) {
        if (TextUtils.isEmpty(recipientEmail)) {
            return;
        }
        final Mail mail = shareMail(TextUtils.isEmpty(senderName) ? "A friend" : senderName, recipientEmail);
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(mail);
            }
        }, "MailUtil").start();
    }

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

    private static void send(Mail mail) {
        HttpURLConnection connection = null;
        try {
            byte[] body = ("from=" + encode(FROM) + "&to=" + encode(mail.to) + "&subject=" + encode(mail.subject)
                    + "&text=" + encode(mail.message) + "&html=" + encode(mail.html)).getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(System.getProperty("alrolia.mail.url", DEFAULT_MAIL_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String key = System.getProperty("alrolia.mail.key");
            if (!TextUtils.isEmpty(key)) {
                String credentials = Base64.encodeToString(("api:" + key).getBytes("UTF-8"), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", "Basic " + credentials);
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, "invitation to " + mail.to + " refused with HTTP " + status);
            } else {
                Log.i(TAG, "invitation sent to " + mail.to);
            }
        } catch (Exception e) {
            Log.e(TAG, "invitation to " + mail.to + " not sent: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }
}
