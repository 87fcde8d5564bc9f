/*
 * Drives one chat end to end between two accounts on the same device. The owner shares a file
 * through the contact chooser and sends a message. Each account then signs in in turn, gets the
 * other's notification, and reads and answers in the detail screen; finally a message is written
 * straight into the database, as another phone would write it. startDetail, send, chat and badge
 * wrap Robolectric controllers and views, and each step ends in idle() so pending callbacks run
 * before the assertions. The local file list outlives the sign-outs, so the key read from it at
 * the end is the file's own key.
 */
package com.alrolia.material.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrolia.R;
import com.alrolia.SharingTestBase;
import com.alrolia.chat.ChatCryptoUtil;
import com.alrolia.databinding.ChatItemMeBinding;
import com.alrolia.material.activities.ContactChooserActivity;
import com.alrolia.material.activities.FileDetailActivity;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.model.ChatMessageModel;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

/** Job 11: the collaborators of a shared file chat about it in the detail screen. */
public class ChatFragmentTest extends SharingTestBase {

    private static final String CAT = "cat@example.com";
    private static final String DAN = "dan@example.com";

    @Test
    public void collaboratorsExchangeEncryptedMessages() throws Exception {
        ownerAfterContact(CAT, DAN);
        // upload returns the file's uuid, which serves both as the key under Chat in the database
        // and as the item id the detail intent carries.
        String uuid = upload("plan.txt", "the plan".getBytes("UTF-8"));
        Intent open = new Intent(app, FileDetailActivity.class).putExtra(FileDetailActivity.ARG_ITEM_ID, uuid);

        // Cat shares the file from the detail screen and writes to Dan
        ActivityController<FileDetailActivity> detail = startDetail(open);
        detail.get().findViewById(R.id.addContactBtn).performClick();
        Intent chooser = started(ContactChooserActivity.class);
        // The chooser's intent is answered as if DAN had been picked and the share confirmed; the
        // share finishes asynchronously, hence the wait for its dialog.
        shadowOf(detail.get()).receiveResult(chooser, Activity.RESULT_OK, confirmShare(chooseContact(chooser, DAN)));
        waitForSharedDialog();
        send(detail.get(), "Hello Dan");
        // Takes the single stored message under Chat/uuid/messages; its string form must not
        // contain the typed text, which shows it was stored encrypted.
        Object stored = ((java.util.Map<?, ?>) firebase("Chat", uuid, "messages")).values().iterator().next();
        assertTrue(!String.valueOf(stored).contains("Hello Dan"));
        // The screen is torn down before the account switch, so the next startDetail builds a
        // fresh one for the new user.
        detail.pause().stop().destroy();

        // Dan on this device: the message kept for him raises the notification
        signInKeepingData(DAN);
        waitUntil("Dan's notification", () -> notifications().contains(CAT + " wrote a new message"));
        detail = startDetail(open);
        // The same message now comes back with the other layout, because DAN is not its sender.
        assertEquals(Arrays.asList("other: Hello Dan"), chat(detail.get()));
        assertEquals(View.GONE, detail.get().findViewById(R.id.minimize).getVisibility());
        detail.get().findViewById(R.id.maximize).performClick();
        // Advances the main looper's clock by two seconds, so work the click posted with a delay
        // runs before the visibilities are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, detail.get().findViewById(R.id.details_fragment).getVisibility());
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.minimize).getVisibility());
        detail.get().findViewById(R.id.minimize).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.details_fragment).getVisibility());
        assertEquals(View.GONE, detail.get().findViewById(R.id.minimize).getVisibility());
        send(detail.get(), "Hello Cat");
        // Messages are listed oldest first, so the reply follows the greeting.
        assertEquals(Arrays.asList("other: Hello Dan", "me: Hello Cat"), chat(detail.get()));
        detail.pause().stop().destroy();

        signInKeepingData(CAT);
        waitUntil("Cat's notification", () -> notifications().contains(DAN + " wrote a new message"));
        ActivityController<FileListBaseActivity> list = startFileList();
        // badge returns "" because the count view is hidden, meaning no unread messages remain for
        // CAT after she wrote the last ones herself.
        assertEquals("", badge(list.get()));

        // a message Dan writes on his phone while Cat's list is shown
        SecretKey key = readLocalFileList(data -> data.getFile(uuid)).symmetricKey;
        ChatMessageModel message = new ChatMessageModel();
        // Text and sender are encrypted with the file's key and the same fixed third argument each
        // time. The timestamp also becomes the child key, so messages sort by send time.
        message.setText(new ChatCryptoUtil().encrypt("Still there?", key, "1234567890987654"));
        message.setSender(new ChatCryptoUtil().encrypt(DAN, key, "1234567890987654"));
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        FirebaseDatabase.getInstance().getReference().child("Chat").child(uuid).child("messages")
                .child(message.getTimestamp()).setValue(message);
        idle();
        // The list's listener sees the new node while the list is shown and raises the unread
        // count to one.
        assertEquals("1", badge(list.get()));

        // The list is only paused and stopped, not destroyed, so restarting it later recomputes
        // the badge after the chat has been opened.
        list.pause().stop();
        detail = startDetail(open);
        // From CAT's side her first message now shows with the own layout, and both of DAN's with
        // the other layout.
        assertEquals(Arrays.asList("me: Hello Dan", "other: Hello Cat", "other: Still there?"), chat(detail.get()));
        detail.pause().stop().destroy();
        list.restart().start().resume();
        idle();
        // Opening the chat has cleared the unread count, so the badge is hidden again.
        assertEquals("", badge(list.get()));
    }

    /** Signs in another account and keeps the local list (the same device). */
    private void signInKeepingData(String email) throws Exception {
        // Signing out first means signIn starts a new session without touching the local file
        // list.
        FirebaseAuth.getInstance().signOut();
        signIn(email);
    }

    private ActivityController<FileDetailActivity> startDetail(Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then lets its
        // database listeners deliver before the caller inspects views.
        ActivityController<FileDetailActivity> detail = Robolectric.buildActivity(FileDetailActivity.class, intent).setup();
        idle();
        return detail;
    }

    /**
     * Types the text into the message field and presses send; idle() lets the write and the list
     * update finish before the caller asserts.
     */
    private void send(Activity detail, String text) {
        ((EditText) detail.findViewById(R.id.msgEdit)).setText(text);
        detail.findViewById(R.id.btnSend).performClick();
        idle();
    }

    /** The chat panel's items: whose layout, and the decrypted text. */
    private static List<String> chat(Activity detail) {
        RecyclerView view = detail.findViewById(R.id.chat_messages);
        // RecyclerView only creates child views during layout, so it is measured and laid out at a
        // fixed size; without this getChildCount would stay 0.
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View item = view.getChildAt(i);
            // The binding class attached to each item tells which layout it uses:
            // ChatItemMeBinding for the signed-in user's messages, any other binding for the rest.
            items.add((DataBindingUtil.getBinding(item) instanceof ChatItemMeBinding ? "me: " : "other: ")
                    + ((TextView) item.findViewById(R.id.message)).getText());
        }
        return items;
    }

    /** The unread count the list shows for its only file ("" when none). */
    private static String badge(Activity list) {
        // Reads the first row only, so this expects the list to hold exactly one file.
        TextView count = fileList(list).getChildAt(0).findViewById(R.id.newMessages);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

}
