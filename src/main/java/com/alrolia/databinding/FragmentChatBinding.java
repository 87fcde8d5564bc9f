/*
 * Gives typed access to the views of the fragment_chat layout and binds no data. The static
 * viewsWithIds table maps 12 resource ids to slots 1 to 12 of the array that mapBindings fills,
 * and slot 0 is the root FrameLayout. The constructor casts each slot to its field. The binding
 * still follows the framework's dirty-flag protocol, but setVariable stores nothing and
 * executeBindings only clears the flags. The static inflate and bind overloads build the binding
 * from a fresh inflation or from a view tagged for this layout.
 */
package com.alrolia.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentChatBinding extends ViewDataBinding {
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewsWithIds;
    static {
        // Each entry maps a resource id to a slot in the 13-slot array; for example, btnSend goes
        // to slot 7, which the constructor reads as bindings[7]. Changing a slot number here
        // requires changing the matching index in the constructor.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(com.alrolia.R.id.chat, 1);
        viewsWithIds.put(com.alrolia.R.id.chat_title, 2);
        viewsWithIds.put(com.alrolia.R.id.maximize, 3);
        viewsWithIds.put(com.alrolia.R.id.minimize, 4);
        viewsWithIds.put(com.alrolia.R.id.chat_messages, 5);
        viewsWithIds.put(com.alrolia.R.id.sendViewLayout, 6);
        viewsWithIds.put(com.alrolia.R.id.btnSend, 7);
        viewsWithIds.put(com.alrolia.R.id.chat_icon, 8);
        viewsWithIds.put(com.alrolia.R.id.msgEdit, 9);
        viewsWithIds.put(com.alrolia.R.id.separator, 10);
        viewsWithIds.put(com.alrolia.R.id.progress_bar, 11);
        viewsWithIds.put(com.alrolia.R.id.empty_chat_icon, 12);
    }
    // views
    @NonNull
    public final Button btnSend;
    @NonNull
    public final CardView chat;
    @NonNull
    public final ImageView chatIcon;
    @NonNull
    public final RecyclerView chatMessages;
    @NonNull
    public final TextView chatTitle;
    @NonNull
    public final ImageView emptyChatIcon;
    @NonNull
    public final ImageView maximize;
    @NonNull
    private final FrameLayout rootLayout;
    @NonNull
    public final ImageView minimize;
    @NonNull
    public final EditText msgEdit;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final RelativeLayout sendViewLayout;
    @NonNull
    public final View separator;
    /**
     * -1 marks the binding pending before the constructor runs invalidateAll, which sets only bit
     * 0x1.
     */
    private long dirtyFlags = -1;

    public FragmentChatBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Size 13 is the root plus the 12 ids listed in the static table.
        final Object[] bindings = mapBindings(bindingComponent, root, 13, includes, viewsWithIds);
        this.btnSend = (Button) bindings[7];
        this.chat = (CardView) bindings[1];
        this.chatIcon = (ImageView) bindings[8];
        this.chatMessages = (RecyclerView) bindings[5];
        this.chatTitle = (TextView) bindings[2];
        this.emptyChatIcon = (ImageView) bindings[12];
        this.maximize = (ImageView) bindings[3];
        this.rootLayout = (FrameLayout) bindings[0];
        // Only the root's tag is cleared. The other views are found by id, so their tags are not
        // touched.
        this.rootLayout.setTag(null);
        this.minimize = (ImageView) bindings[4];
        this.msgEdit = (EditText) bindings[9];
        this.progressBar = (ProgressBar) bindings[11];
        this.sendViewLayout = (RelativeLayout) bindings[6];
        this.separator = (View) bindings[10];
        // This stores the binding on the root view, so the library can get it back from that view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the only flag this binding uses, and it is set as a whole value rather than
            // OR-ed.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // This is true only between an invalidateAll and the next executeBindings.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No variables are declared. The value is discarded and true is returned for every id.
        boolean variableSet = true;
        return variableSet;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The super call passes zero local fields, so there is nothing to observe.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The only effect is to reset the pending bits, so hasPendingBindings turns false. No view
        // is written.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
    @NonNull
    public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    // Inflate/Binding
    @NonNull
    public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // When attachToRoot is true, DataBindingUtil adds the inflated layout to root. Either way,
        // the result is cast to this binding type.
        return (FragmentChatBinding) DataBindingUtil.<FragmentChatBinding>inflate(inflater, com.alrolia.R.layout.fragment_chat, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and no attach, then goes through bind so the tag check applies.
        return bind(inflater.inflate(com.alrolia.R.layout.fragment_chat, null, false), bindingComponent);
    }

    @NonNull
    public static FragmentChatBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentChatBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root tagged "layout/fragment_chat_0" is accepted. Any other tag, including null,
        // throws RuntimeException.
        if (!"layout/fragment_chat_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentChatBinding(bindingComponent, view);
    }
}
