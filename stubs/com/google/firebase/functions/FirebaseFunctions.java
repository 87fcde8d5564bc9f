/* Stand-in for Cloud Functions for Firebase (not served): runs the app's one callable, "addMessage", in
 * this process against the database stand-in, and pushes through the messaging stand-in. Like the backend
 * stand-in, it gives a push token to the account that registered it last and keeps pushes for an account
 * with no device until it registers one. */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();
    private static final Map<String, String> PUSH_TOKENS = new HashMap<>();
    private static final Map<String, List<Map<String, String>>> PENDING = new HashMap<>();

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    /**
     * Stand-in hook (no such method in Firebase): the push token of the user with this e-mail hash, as the
     * app registers its device with the backend (the token leaves any other account, and the messages kept
     * for this one go out to it). The backend stand-in calls it; addMessage reads it.
     */
    public static void registerPushToken(String userHash, String token) {
        List<Map<String, String>> pending;
        synchronized (FirebaseFunctions.class) {
            PUSH_TOKENS.values().removeAll(Collections.singleton(token));
            PUSH_TOKENS.put(userHash, token);
            pending = PENDING.remove(userHash);
        }
        if (pending != null) {
            for (Map<String, String> message : pending) {
                FirebaseMessagingService.deliver(token, message);
            }
        }
    }

    private static synchronized void keep(String userHash, Map<String, String> message) {
        if (!PENDING.containsKey(userHash)) {
            PENDING.put(userHash, new ArrayList<Map<String, String>>());
        }
        PENDING.get(userHash).add(message);
    }

    private static synchronized String pushToken(String userHash) {
        return PUSH_TOKENS.get(userHash);
    }

    static Task<HttpsCallableResult> run(String name, Object data) {
        if ("addMessage".equals(name) && data instanceof Map) {
            return addMessage((Map<?, ?>) data);
        }
        return Tasks.forException(new Exception("NOT_FOUND: no callable " + name + " for " + data));
    }

    /**
     * addMessage {user: the sender's e-mail encrypted with the file's key, receivers: e-mail hashes of the
     * other collaborators}: finds the chat (Chat/<file uuid>/users/n/user) that lists the sender and sends
     * each receiver's device the data message {type: "chat", sender, fileUUID}, or keeps it for a receiver with
     * no device. Returns "sent <count>".
     */
    private static Task<HttpsCallableResult> addMessage(Map<?, ?> data) {
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        final Object sender = data.get("user");
        final Collection<?> receivers = data.get("receivers") instanceof Collection
                ? new LinkedHashSet<>((Collection<?>) data.get("receivers")) : Collections.emptySet();
        FirebaseDatabase.getInstance().getReference().child("Chat").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot chats) {
                String fileUuid = null;
                for (DataSnapshot chat : chats.getChildren()) {
                    if (fileUuid == null && sender != null && listsUser(chat.getValue(), sender)) {
                        fileUuid = chat.getKey();
                    }
                }
                int sent = 0;
                if (fileUuid != null) {
                    for (Object receiver : receivers) {
                        String token = pushToken(String.valueOf(receiver));
                        Map<String, String> message = new HashMap<>();
                        message.put("type", "chat");
                        message.put("sender", sender.toString());
                        message.put("fileUUID", fileUuid);
                        if (token != null) {
                            FirebaseMessagingService.deliver(token, message);
                            sent++;
                        } else {
                            keep(String.valueOf(receiver), message);
                        }
                    }
                }
                source.setResult(new HttpsCallableResult("sent " + sent));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                source.setException(new Exception(databaseError.getMessage()));
            }
        });
        return source.getTask();
    }

    private static boolean listsUser(Object chat, Object sender) {
        Object users = chat instanceof Map ? ((Map<?, ?>) chat).get("users") : null;
        Collection<?> entries = users instanceof Map ? ((Map<?, ?>) users).values()
                : users instanceof List ? (List<?>) users : Collections.emptyList();
        for (Object entry : entries) {
            if (entry instanceof Map && sender.equals(((Map<?, ?>) entry).get("user"))) {
                return true;
            }
        }
        return false;
    }
}
