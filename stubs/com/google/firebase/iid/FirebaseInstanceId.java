/* Stand-in for Firebase Instance ID (only AndroidX-era versions are served): this process's push token,
 * random, made once. FirebaseMessagingService.deliver takes data messages addressed to it. */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] random = new byte[20];
            new SecureRandom().nextBytes(random);
            StringBuilder sb = new StringBuilder("fcm-");
            for (byte b : random) {
                sb.append(String.format("%02x", b & 0xff));
            }
            token = sb.toString();
        }
        return token;
    }
}
