/*
 * Binds one chat row from the chat_item_someone layout to a ChatMessageModel in the same way as
 * the "me" row. The message TextView shows the decrypted text, and the sender TextView shows the
 * decrypted sender and the date joined by " - ". setMessage or invalidateAll set bits in
 * dirtyFlags and request a rebind. executeBindings takes the bits under the lock and rewrites both
 * views. The static factories inflate chat_item_someone or wrap an existing view, and they accept
 * only a view tagged for this layout.
 */
package com.alrolia.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrolia.model.ChatMessageModel;

public class ChatItemSomeoneBinding extends ViewDataBinding  {
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts includes = null;
    /**
     * No id table and no includes: all three views are reached through their binding tags.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds = null;
    @NonNull
    public final TextView message;
    @NonNull
    public final TextView sender;
    @NonNull
    private final RelativeLayout rootLayout;

    @Nullable
    private ChatMessageModel chatMessage;
    /**
     * Starting at -1 (all bits set) makes hasPendingBindings true from construction. invalidateAll
     * then narrows the flags to 0x2 and setMessage adds 0x1.
     */
    private long dirtyFlags = -1;

    // Constructor
    public ChatItemSomeoneBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // mapBindings fills 3 slots in layout order: root, message, sender. Reordering the views
        // in the layout would break the index casts that follow.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, includes, viewsWithIds);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.message = (TextView) bindings[1];
        this.message.setTag(null);
        this.sender = (TextView) bindings[2];
        this.sender.setTag(null);
        setRootTag(root);
        // The constructor ends with a full invalidation, so the row is drawn once even if
        // setMessage is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // This stays true from any setter or invalidate call until executeBindings zeroes the
            // flags.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // Variable setter
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Id 2 is the only variable this row holds. Any other id returns false and leaves the
        // model unchanged. A value of the wrong type fails at the cast.
        if (2 == variableId) {
            setMessage((ChatMessageModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    // ChatMessageModel setter
    public void setMessage(@Nullable ChatMessageModel Message) {
        this.chatMessage = Message;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // Observers are told about the same id 2 that setVariable accepts.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    // ChatMessageModel getter
    @Nullable
    public ChatMessageModel getMessage() {
        return chatMessage;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable local fields are registered, so every change notification is ignored.
        return false;
    }

    // Rebinds all variable values
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and reset under one lock. A concurrent setMessage therefore either
        // lands before the read or leaves a new bit for the next pass.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String chatMessageDecryptedSender = null;
        java.lang.String chatMessageDate = null;
        java.lang.String stringFormatChatMessageDecryptedSenderChatMessageDate = null;
        com.alrolia.model.ChatMessageModel message = this.chatMessage;
        java.lang.String chatMessageDecryptedText = null;

        if ((dirtyFlags & 0x3L) != 0) {
            // If no model has been set, the text and both parts of the sender line remain null.
            if (message != null) {
                // message.date
                chatMessageDate = (message.getDate());
                // message.decryptedSender
                chatMessageDecryptedSender = (message.getDecryptedSender());
                // message.decryptedText
                chatMessageDecryptedText = (message.getDecryptedText());
            }
            // For example, sender "X" and date "Y" give the sender line "X - Y". Two nulls give
            // "null - null".
            stringFormatChatMessageDecryptedSenderChatMessageDate = String.format("%s - %s",chatMessageDecryptedSender, chatMessageDate);
        }

        if ((dirtyFlags & 0x3L) != 0) {
            // Mask 0x3 covers both the model bit and the invalidate bit, so either one rewrites
            // both TextViews.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.message, chatMessageDecryptedText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.sender, stringFormatChatMessageDecryptedSenderChatMessageDate);
        }
    }
    // Inflate / Binding
    @NonNull
    public static ChatItemSomeoneBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ChatItemSomeoneBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // The layout id makes DataBindingUtil return the binding for chat_item_someone, which is
        // cast to this type.
        return (ChatItemSomeoneBinding) DataBindingUtil.<ChatItemSomeoneBinding>inflate(inflater, com.alrolia.R.layout.chat_item_someone, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ChatItemSomeoneBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ChatItemSomeoneBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(com.alrolia.R.layout.chat_item_someone, null, false), bindingComponent);
    }

    @NonNull
    public static ChatItemSomeoneBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ChatItemSomeoneBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A view whose tag is not exactly "layout/chat_item_someone_0" is rejected with a
        // RuntimeException that includes the tag it found.
        if (!"layout/chat_item_someone_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ChatItemSomeoneBinding(bindingComponent, view);
    }
}
