package com.alrolia.material.fragments;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.alrolia.R;
import com.alrolia.chat.ChatCryptoUtil;
import com.alrolia.databinding.FragmentChatBinding;
import com.alrolia.material.activities.FileDetailActivity;
import com.alrolia.material.fragments.chat.ChatMessageAdapter;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.model.ChatMessageModel;
import com.alrolia.model.ChatReadMessages;
import com.alrolia.model.vo.FileVO;
import com.alrolia.storage.FileListDataSource;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Fragment showing the chat belonging to a file
 */
public class ChatFragment extends Fragment {

    private FragmentChatBinding binding;
    /**
     * Created lazily in onViewCreated and kept if the view is recreated.
     */
    private ChatCryptoUtil chatCrypto;
    private FileVO file;

    private static final String ARG_FILE_ID = "file_id";

    /**
     * A fresh model is created for each send in the send button handler, then filled in the
     * single-value callback of saveMessageOnFirebase.
     */
    private ChatMessageModel messageModel;
    private ChatMessageAdapter chatAdapter;

    private DatabaseReference ref;
    private Query shownMessages;
    private Query allMessages;
    private Realm realm;
    /**
     * List handed to the adapter's constructor in setupChat; cleared on every snapshot of the
     * paged query.
     */
    private ArrayList<ChatMessageModel> chatMessages;
    /**
     * Timestamp of the first child of the latest paged snapshot; addItems uses it as the end bound
     * of the next, larger query.
     */
    private String firstMessageTimestamp;
    /**
     * Page size. The query limit is always numberOfMessagesPage times this, e.g. 50, 100, 150.
     */
    private static final Integer messagesToLoad = 50;
    /**
     * Number of pages currently requested; starts at 1 and is incremented only by addItems.
     */
    private Integer numberOfMessagesPage = 1;
    /**
     * True until the first scrollChat, which then jumps to the last message instead of keeping the
     * scroll position.
     */
    private boolean firstLoading = true;
    private String chatId;
    /**
     * Total message count from the unpaged listener; compared with the adapter count to decide
     * whether more pages exist, and with 7 to decide maximizing.
     */
    private int allMessagesCount;

    /**
     * Counts all messages of the chat and stores the count as read
     */
    private ValueEventListener saveCountOfMessagesListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The read count is upserted by file uuid, so each change of the chat overwrites the
            // previous count instead of adding a row.
            realm.beginTransaction();
            ChatReadMessages chatReadMessages = new ChatReadMessages();
            chatReadMessages.setUuid(file.uuid);
            allMessagesCount = (int) dataSnapshot.getChildrenCount();
            // More than 7 messages hides the preview; the message field handlers use the same
            // threshold the other way round and maximize the chat only at 7 or fewer.
            if (allMessagesCount > 7) {
                callback.hidePreview();
            }
            chatReadMessages.setReadCount(allMessagesCount);
            realm.copyToRealmOrUpdate(chatReadMessages);
            realm.commitTransaction();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }

    };
    /**
     * Rebuilds the visible page on every change of the paged query, whether from a new message or
     * from a widened query after addItems.
     */
    private ValueEventListener shownMessagesListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            binding.progressBar.setVisibility(View.VISIBLE);
            // Returning true consumes every touch, so the list cannot be scrolled while the page
            // is being replaced; the delayed runnable below restores a listener returning false.
            binding.chatMessages.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // The snapshot holds the whole current page, not only what changed, so the old items
            // are dropped before the new page is handed to the adapter.
            chatMessages.clear();
            boolean first = true;
            ArrayList<ChatMessageModel> newItems = new ArrayList<>();
            /**
             * Get all messages
             */
            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                ChatMessageModel value = postSnapshot.getValue(ChatMessageModel.class);
                value.setSymmetricKey(file.symmetricKey);
                newItems.add(value);
                // Only the first child, the oldest of the page, sets the bound used by addItems.
                if (first) {
                    firstMessageTimestamp = value.getTimestamp();
                    first = false;
                }
            }
            chatAdapter.addItemsTop(newItems);

            // After the items are added, touches are released 500 ms later so the recycler can lay
            // them out first.
            if (binding.progressBar.getVisibility() == View.VISIBLE) {
                // delay hiding the progress bar to forbid touching all of the time - plus give the recycler some time to load the newly added items
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        binding.progressBar.setVisibility(View.INVISIBLE);
                        binding.chatMessages.setOnTouchListener(new View.OnTouchListener() {
                            @Override // ! false means that touch was not consumed - allow processing further
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });
                    }
                }, 500);
            }
            // Scrolls after every snapshot; scrollChat decides between jumping to the bottom and
            // keeping the position near the seam of the newly added page.
            scrollChat();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }

    };
    /**
     * Set in onAttach only when the host is FileDetailActivity; the listeners and click handlers
     * call it without a null check, so the fragment relies on that host.
     */
    private ChatFragmentCallback callback;
    private LinearLayoutManager layoutManager;
    /**
     * Set after a send so the next snapshot scrolls to the newest message; cleared once scrollChat
     * has scrolled.
     */
    private boolean newMessage;

    /**
     * The id is stored under ARG_FILE_ID and resolved to a FileVO in onViewCreated.
     */
    public static ChatFragment newInstance(String itemId) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_ID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Scrolls to the desired position correctly, considering the lately added page of messages, which was added on top of the recyclerview
     */
    private void scrollChat() {
        int scrollingPosition;
        // On first load or after sending, the target is the last item; the else branch estimates
        // where the previously top item now sits after older messages were added above it.
        if (firstLoading || newMessage) {
            firstLoading = false;
            scrollingPosition = chatAdapter.getItemCount() - 1;
        } else {
            // Example: page 3, 150 items, last fully visible 6, first fully visible 0 gives 150 -
            // 100 + 6 * 1 - 0 = 56; on page 2 the middle term is multiplied by 0, so 100 items
            // give 50.
            scrollingPosition = (
                    chatAdapter.getItemCount()
                            - messagesToLoad * (numberOfMessagesPage - 1) // for loaded chunks and on edge to current chunk
                            + layoutManager.findLastCompletelyVisibleItemPosition() * (numberOfMessagesPage - 2) // for every scroll to am edge, the current and the last page may both be visible
                            - layoutManager.findFirstCompletelyVisibleItemPosition() // for every scroll to the edge
            );
        }
        // The estimate can go below zero, e.g. when fewer messages arrived than a full page, so it
        // is clamped to the first item.
        if (scrollingPosition < 0)
            scrollingPosition = 0;

        // With an empty adapter the empty-chat icon stays and newMessage is kept set for the next
        // snapshot.
        if (chatAdapter.getItemCount() > 0) {
            binding.emptyChatIcon.setVisibility(View.GONE);
            binding.chatMessages.scrollToPosition(scrollingPosition);
            newMessage = false;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_chat, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (chatCrypto == null)
            chatCrypto = new ChatCryptoUtil();
        // Realm instance used by the count listener for its write transaction.
        realm = Realm.getDefaultInstance();
        // Obtain now the file ID transferred in the arguments
        if (getArguments() != null) {
            String fileId = getArguments().getString(ARG_FILE_ID);
            if (fileId != null) {
                getFileFromArgument(fileId);
            }
        }
        // file is read unconditionally here, so the arguments must carry an id that the data
        // source resolves to a file.
        chatId = file.uuid;
        setupChat();
        /**
         * If we click on maximize chat, it should resize to maximum
         */
        binding.maximize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.maximizeChat();
            }
        });
        /** 
         * If we click on minimize chat, it should resize to small screen
         */
        binding.minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.smallChat();
            }
        });

        binding.msgEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focusing or tapping the input maximizes the chat only while it has 7 or fewer
                // messages, the same case in which the preview stays visible.
                if (allMessagesCount <= 7 && hasFocus) {
                    callback.maximizeChat();
                }
            }
        });
        binding.msgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allMessagesCount <= 7)
                    callback.maximizeChat();
            }
        });
    }

    /**
     * Setups the chat message adapter for displaying messages correctly
     */
    private void setupChat() {
        // Create the reference to the messages of this chat
        ref = FirebaseDatabase.getInstance().getReference();
        // Keeps the root reference synced by the Firebase client, so the chat queries below can be
        // served from its local cache.
        ref.keepSynced(true);
        allMessages = ref.child("Chat").child(chatId).child("messages");
        // The first page is the last 50 children of the messages node.
        shownMessages = allMessages.limitToLast(messagesToLoad);

        binding.chatIcon.getDrawable().setColorFilter(0x33333333, PorterDuff.Mode.MULTIPLY);

        binding.btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = binding.msgEdit.getText().toString();
                // Empty input is ignored; any non-empty text, whitespace included, is sent.
                if (txt.length() > 0) {
                    messageModel = new ChatMessageModel();
                    saveMessageOnFirebase(txt);
                }
            }
        });

        chatMessages = new ArrayList<>();
        chatAdapter = new ChatMessageAdapter(getActivity(), chatMessages);
        binding.chatMessages.setAdapter(chatAdapter);

        layoutManager = new LinearLayoutManager(getContext());
        binding.chatMessages.setLayoutManager(layoutManager);

        // Show the sender only for the clicked message
        chatAdapter.setCallback(new ChatMessageAdapter.ChatMessageCallback() {
            @Override
            public void onItemClick(int position) {
                // Child views of the recycler are indexed from the first visible item, so adapter
                // positions are shifted by findFirstVisibleItemPosition; e.g. first visible 10 and
                // click on 12 shows the sender of child 2 and hides the others.
                for (int i = 0; i <= layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition(); i++) {
                    View textView = binding.chatMessages.getChildAt(i).findViewById(R.id.sender);
                    if (i != position - layoutManager.findFirstVisibleItemPosition()) {
                        textView.setVisibility(View.GONE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeIn)
                                .duration(300)
                                .playOn(textView);
                    }
                }
            }
        });

        // Add a persistent listener for all messages in the chat - in order to count them
        allMessages.addValueEventListener(saveCountOfMessagesListener);
        // Add a persistent listener for the chunks of messages - rate of dynamic loading
        shownMessages.addValueEventListener(shownMessagesListener);
        // Loads the next page only when the list is at its top, no page load is in progress
        // (progress bar invisible) and the adapter does not yet hold every counted message.
        binding.chatMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                if (binding.progressBar.getVisibility() == View.INVISIBLE && firstVisiblePosition == 0 && chatAdapter.getItemCount() != allMessagesCount) {
                    addItems();
                }
            }
        });
    }

    /**
     * Used when scrolling up to fetch another batch of results
     */
    private void addItems() {
        // The old query's listener is removed first so only the widened query feeds
        // shownMessagesListener.
        shownMessages.removeEventListener(shownMessagesListener);
        numberOfMessagesPage = numberOfMessagesPage + 1;
        // Example: going from page 1 to 2 asks for the last 100 children ending at the oldest
        // timestamp already shown, so the snapshot holds the older page plus the current one.
        shownMessages = allMessages.limitToLast(numberOfMessagesPage * messagesToLoad).endAt(firstMessageTimestamp, "timestamp");
        shownMessages.addValueEventListener(shownMessagesListener);
    }

    /**
     * Function that reads the fileModel from the id's arguments
     */
    public void getFileFromArgument(String fileUUID) {
        // Opens a local data source on the application context and looks up the file; an empty id
        // leaves file unchanged.
        FileListDataSource datasource = new FileListDataSource(getActivity().getApplicationContext());
        datasource.open();
        // Obtain the model for the fileModel
        if (!TextUtils.isEmpty(fileUUID)) {
            file = datasource.getFile(fileUUID);
        }
    }

    /**
     * Current time in milliseconds as a decimal string; used both as the message timestamp and as
     * the prefix of its key.
     */
    private String getTimestamp() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return String.valueOf(cal.getTimeInMillis());
    }

    /**
     * Function to save the currently typed text to firebase
     */
    public void saveMessageOnFirebase(final String text) {

        // The sender's plain mail is encrypted like the text, so the database holds neither in
        // clear form.
        final String userMail = AccountUtil.obtainPlainMail(getContext());
        String encryptedMessage = null;
        String encryptedUserMail = null;

        try {
            // Both values use the file's symmetric key; if encryption throws, the exception
            // message is logged and the value stays null.
            encryptedMessage = chatCrypto.encrypt(text,file.symmetricKey,"1234567890987654");
            encryptedUserMail = chatCrypto.encrypt(userMail,file.symmetricKey,"1234567890987654");
        } catch (Exception e) {
            Log.e(FileDetailFragmentMaterial.class.getName(),e.getMessage());
        }

        final String finalEncryptedMessage = encryptedMessage;
        final String finalEncryptedUserMail = encryptedUserMail;
        // The write happens inside a one-time read of the current page; the snapshot itself is not
        // used.
        shownMessages.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                messageModel.setText(finalEncryptedMessage);
                messageModel.setSender(finalEncryptedUserMail);
                messageModel.setTimestamp(getTimestamp());

                // The child key is the millisecond timestamp followed by a random int, e.g. a
                // timestamp string plus "-42", so two sends in the same millisecond get different
                // keys.
                Random generator = new Random();
                ref.child("Chat")
                        .child(chatId)
                        .child("messages")
                        .child(getTimestamp() + generator.nextInt())
                        .setValue(messageModel);
                binding.msgEdit.setText("");
                // The write triggers the paged listener, whose scrollChat then sees newMessage and
                // jumps to the bottom.
                newMessage = true;
                callback.sendPushNotification(finalEncryptedUserMail);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves callback null.
        if (context instanceof FileDetailActivity) {
            callback = (FileDetailActivity) context;
        }
    }

    @Override
    public void onDestroy() {
        // shownMessages is the latest query built by addItems, so the listener is removed from the
        // query it was last attached to.
        super.onDestroy();
        // Be sure to detach the listener
        shownMessages.removeEventListener(shownMessagesListener);
        allMessages.removeEventListener(saveCountOfMessagesListener);
    }

    /**
     * Implemented by the host activity to resize the chat, hide the preview and send a push
     * notification after a message is written.
     */
    public interface ChatFragmentCallback {

        void maximizeChat();

        void smallChat();

        void hidePreview();

        void sendPushNotification(String message);

    }

}
