/*
 * Adapts a list of chat messages to a RecyclerView, choosing one of two data-bound layouts per
 * item by comparing the message's decrypted sender with the signed-in user's mail. The list passed
 * in is the one held and changed, and item clicks go by position to an optional callback.
 */
package com.alrolia.material.fragments.chat;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrolia.BR;
import com.alrolia.R;
import com.alrolia.databinding.ChatItemMeBinding;
import com.alrolia.databinding.ChatItemSomeoneBinding;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.model.ChatMessageModel;

import java.util.ArrayList;

/**
 * Shows a file's chat messages, the user's own in chat_item_me and the others' in
 * chat_item_someone. The sender line of each item stays hidden until the fragment shows it.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {

    /**
     * View types handed back to onCreateViewHolder to pick the binding class.
     */
    private static final int TYPE_ME = 0;
    private static final int TYPE_SOMEONE = 1;

    private final ArrayList<ChatMessageModel> messages;
    private final String ownMail;
    private ChatMessageCallback callback;

    public ChatMessageAdapter(Context context, ArrayList<ChatMessageModel> messages) {
        this.messages = messages;
        // Read once, so a change of account needs a new adapter.
        this.ownMail = AccountUtil.obtainPlainMail(context);
    }

    /** Puts older messages before the ones shown. */
    public void addItemsTop(ArrayList<ChatMessageModel> items) {
        // Inserted at index 0 in their given order; every position shifts, hence the full refresh.
        messages.addAll(0, items);
        notifyDataSetChanged();
    }

    public void setCallback(ChatMessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        String sender = messages.get(position).getDecryptedSender();
        // Case is ignored; a null sender or no stored mail always gives TYPE_SOMEONE, since
        // equalsIgnoreCase(null) is false.
        return sender != null && sender.equalsIgnoreCase(ownMail) ? TYPE_ME : TYPE_SOMEONE;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewDataBinding binding = viewType == TYPE_ME
                ? ChatItemMeBinding.inflate(inflater, parent, false)
                : ChatItemSomeoneBinding.inflate(inflater, parent, false);
        return new MessageViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        // The layout reads the message through its binding variable; executePendingBindings
        // applies it now rather than on the next frame, so a recycled view never shows the
        // previous message.
        holder.binding.setVariable(BR.message, messages.get(position));
        holder.binding.executePendingBindings();
        holder.itemView.findViewById(R.id.sender).setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because addItemsTop shifts items after
                // binding; NO_POSITION means the item is leaving the list.
                int adapterPosition = holder.getAdapterPosition();
                if (callback != null && adapterPosition != RecyclerView.NO_POSITION) {
                    callback.onItemClick(adapterPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Holds the generic binding type, since both layouts take the same message variable.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        final ViewDataBinding binding;

        MessageViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public interface ChatMessageCallback {
        void onItemClick(int position);
    }
}
