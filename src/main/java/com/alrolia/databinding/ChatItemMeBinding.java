/*
 * Binds one chat row from the chat_item_me layout to a ChatMessageModel. The message TextView gets
 * the model's decrypted text, and the sender TextView gets "sender - date". setMessage stores the
 * model, sets dirty bit 0x1 and asks for a rebind. The data binding framework later runs
 * executeBindings, which takes and clears dirtyFlags under the object lock and writes both views.
 * The constructor calls invalidateAll, so the first pass writes the views even before any model is
 * set. The static inflate and bind overloads create the binding either by inflating the layout or
 * by wrapping a view whose tag matches this layout.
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

public class ChatItemMeBinding extends ViewDataBinding {
    /**
     * Both tables are null, so mapBindings finds the three bound views by their tags alone, not by
     * resource id.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts includes = null;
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
     * Bit 0x1 means chatMessage changed and bit 0x2 means everything must be redrawn. The value -1
     * sets every bit, so hasPendingBindings is true until the first executeBindings.
     */
    private long dirtyFlags = -1;

    // Constructor
    public ChatItemMeBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array has 3 slots: slot 0 is the root, slot 1 is the message view and slot 2 is the
        // sender view. The casts below rely on this order.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, includes, viewsWithIds);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.message = (TextView) bindings[1];
        this.message.setTag(null);
        this.sender = (TextView) bindings[2];
        this.sender.setTag(null);
        // Clearing the tags and then storing this binding as the root tag lets the library find
        // the binding from the root view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns instead of OR-ing, so a pending 0x1 bit is dropped. Nothing is lost,
            // because executeBindings tests both bits with the same 0x3 mask.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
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
        // Only variable id 2, the same id passed to notifyPropertyChanged, is accepted. A value
        // that is not a ChatMessageModel throws ClassCastException from the cast. Null is allowed.
        // Any other id returns false to tell the caller the value was not taken.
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
            // Only the flag update is locked. The field write above happens outside the lock, but
            // executeBindings reads the field after it takes the flags.
            dirtyFlags |= 0x1L;
        }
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
        // The super call declared zero observed local fields, so there is never a field change to
        // react to.
        return false;
    }

    // Rebinds all variable values
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the flags in one locked step means a setMessage that runs during
        // this pass sets a fresh bit and causes another pass, instead of being cleared by this
        // one.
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
            // With a null model all three strings stay null. The format below then produces "null
            // - null" for the sender view.
            if (message != null) {
                // message.date
                chatMessageDate = (message.getDate());
                // message.decryptedSender
                chatMessageDecryptedSender = (message.getDecryptedSender());
                // message.decryptedText
                chatMessageDecryptedText = (message.getDecryptedText());
            }
            // For example, sender "X" and date "Y" give "X - Y" in the sender view.
            stringFormatChatMessageDecryptedSenderChatMessageDate = String.format("%s - %s", chatMessageDecryptedSender, chatMessageDate);
        }

        // This test is the same as the one above, so any pending bit rewrites both views together.
        if ((dirtyFlags & 0x3L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.message, chatMessageDecryptedText);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.sender, stringFormatChatMessageDecryptedSenderChatMessageDate);
        }
    }
    // Inflate / Binding
    @NonNull
    public static ChatItemMeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ChatItemMeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (ChatItemMeBinding) DataBindingUtil.<ChatItemMeBinding>inflate(inflater, com.alrolia.R.layout.chat_item_me, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ChatItemMeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ChatItemMeBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // The layout is inflated with no parent. bind then checks the view's tag before building
        // the binding.
        return bind(inflater.inflate(com.alrolia.R.layout.chat_item_me, null, false), bindingComponent);
    }

    @NonNull
    public static ChatItemMeBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ChatItemMeBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a view whose tag equals "layout/chat_item_me_0" is accepted. A null or different
        // tag throws RuntimeException, and the message includes the tag.
        if (!"layout/chat_item_me_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ChatItemMeBinding(bindingComponent, view);
    }
}
