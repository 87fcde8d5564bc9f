/*
 * Binds file entries to RecyclerView items in one of two layouts, showing name, size or folder
 * label, an encryption status with icon and progress, and an unread chat count read from Realm.
 * Clicks on files, share and delete go to the owner as Messages carrying the file or its uuid,
 * while folder clicks and selection changes call the OpenDir owner directly. The current layout
 * resource doubles as the view type, so switching layouts makes the RecyclerView inflate fresh
 * items.
 */
package com.alrolia.material.fragments.recyclerUtil;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.davidecirillo.multichoicerecyclerview.MultiChoiceAdapter;
import com.alrolia.R;
import com.alrolia.enums.FileStatus;
import com.alrolia.model.ChatReadMessages;
import com.alrolia.model.vo.FileVO;

import java.util.HashMap;
import java.util.List;

import io.realm.Realm;

/**
 * The files and folders of the open directory as a list or a grid, with multi-select. Clicks,
 * share and delete actions go to the owner's Messenger; folders open through {@link OpenDir}.
 */
public class FileListAdapter extends MultiChoiceAdapter<FileListAdapter.FileItemHolder> {

    private static final String TAG = FileListAdapter.class.getSimpleName();

    /** Message ids for the owner's handler; apart from the Messages ordinals and the services' ids. */
    public static final int MSG_WHAT_DELETE_FILE = 4101;
    public static final int MSG_WHAT_ON_CLICK_FILE = 4102;
    public static final int MSG_WHAT_SWIPE_OPEN = 4103;
    public static final int MSG_WHAT_SHARE_FILE = 4104;

    /**
     * Bundle keys: EXTRA_FILEREF holds the FileVO as a Parcelable, EXTRA_UUID only the file's
     * uuid.
     */
    public static final String EXTRA_FILEREF = "com.alrolia.material.fragments.recyclerUtil.EXTRA_FILEREF";
    public static final String EXTRA_UUID = "com.alrolia.material.fragments.recyclerUtil.EXTRA_UUID";

    /**
     * Coarse media kinds from fileType; ELSE covers unknown and missing extensions.
     */
    public enum FILE_TYPE {
        PIC, AUD, VID, PDF, ELSE
    }

    /** What the list's owner does for the adapter. */
    public interface OpenDir {
        void openDir(String uuid, String dirName);

        void setDrawerMenu(View view);

        void setMultiselectButtons();
    }

    /**
     * Read by position in binding and click listeners; setData does not notify, so the caller must
     * refresh the view after replacing it.
     */
    public List<FileVO> dataset;

    private final OpenDir owner;
    private final Messenger messenger;
    /**
     * Chat message totals by file uuid; a file without an entry counts as having no messages.
     */
    private final HashMap<String, Integer> messageCounts;
    private int layoutId;

    public FileListAdapter(OpenDir owner, Messenger messenger, List<FileVO> files,
                           HashMap<String, Integer> messageCounts, boolean isChromebook) {
        this.owner = owner;
        this.messenger = messenger;
        this.dataset = files;
        this.messageCounts = messageCounts;
        // Chromebooks start in the grid layout, other devices in the list layout.
        this.layoutId = isChromebook ? R.layout.recycler_list_item_grid : R.layout.recycler_list_item;
    }

    /** Shows the given list itself (not a copy), so sorting it in place reorders the view. */
    public void setData(List<FileVO> files) {
        this.dataset = files;
    }

    public void setLayoutId(int layoutId) {
        // Refreshes only on an actual change; because the layout id is the view type, every item
        // is then inflated anew.
        if (this.layoutId != layoutId) {
            this.layoutId = layoutId;
            notifyDataSetChanged();
        }
    }

    public int getLayoutId() {
        return layoutId;
    }

    /** The type of a file by its extension, as the thumbnails tell them apart. */
    public static FILE_TYPE fileType(String filetype) {
        if (filetype == null) {
            return FILE_TYPE.ELSE;
        }
        // Lower-cased first, so "JPG" and "jpg" both give PIC; extensions match only without a
        // leading dot.
        switch (filetype.toLowerCase()) {
            case "jpg":
            case "jpeg":
            case "png":
            case "bmp":
                return FILE_TYPE.PIC;
            case "mp3":
            case "wav":
                return FILE_TYPE.AUD;
            case "mp4":
            case "mkv":
            case "3gp":
            case "flv":
                return FILE_TYPE.VID;
            case "pdf":
                return FILE_TYPE.PDF;
            default:
                return FILE_TYPE.ELSE;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataset == null ? 0 : dataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        return layoutId;
    }

    @Override
    public FileItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new FileItemHolder(view);
    }

    @Override
    public void onBindViewHolder(FileItemHolder holder, int position) {
        // Lets MultiChoiceAdapter do its own binding for this position first.
        super.onBindViewHolder(holder, position);
        // item is final so the listeners below act on this row's file.
        final FileVO item = dataset.get(position);
        View itemView = holder.itemView;

        holder.titleLine.setText(item.filename);
        holder.fileTypeIcon.setImageResource(typeIcon(item));
        // Hidden by default and shown again only for ENCRYPTING in bindStatus, so a recycled view
        // never keeps an old bar.
        holder.progressBar.setVisibility(View.GONE);

        // Folders show no size, status or share button; both branches set every visibility because
        // views are recycled.
        if (item.isDir) {
            holder.secondLine.setText(R.string.file_folder);
            holder.statusText.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.shareButton.setVisibility(View.GONE);
        } else {
            holder.secondLine.setText(Formatter.formatShortFileSize(itemView.getContext(), item.filesize));
            holder.statusText.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.shareButton.setVisibility(View.VISIBLE);
            bindStatus(holder, item);
        }

        // An unread count of 0 hides both the chat icon and the counter.
        int unread = unreadMessages(item.uuid);
        if (unread > 0) {
            holder.fileChatImg.setVisibility(View.VISIBLE);
            holder.newMessages.setVisibility(View.VISIBLE);
            holder.newMessages.setText(String.valueOf(unread));
        } else {
            holder.fileChatImg.setVisibility(View.GONE);
            holder.newMessages.setVisibility(View.GONE);
        }

        // The listeners capture this row's item and are replaced on each rebind.
        holder.shareButton.setOnClickListener(v -> {
            Bundle data = new Bundle();
            data.putString(EXTRA_UUID, item.uuid);
            send(MSG_WHAT_SHARE_FILE, data);
        });
        holder.deleteButton.setOnClickListener(v -> {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_FILEREF, item);
            send(MSG_WHAT_DELETE_FILE, data);
        });
    }

    private void bindStatus(FileItemHolder holder, FileVO item) {
        FileStatus status = item.filestatus;
        int text;
        int icon;
        if (status == FileStatus.ENCRYPTING) {
            text = R.string.file_status_encrypting;
            icon = R.drawable.icon_encrypting;
            holder.progressBar.setVisibility(View.VISIBLE);
            // Negative progress is clamped to 0.
            holder.progressBar.setProgress(Math.max(0, item.progressEncrypt));
        } else if (status == FileStatus.BEAMING) {
            text = R.string.file_status_beaming;
            icon = R.drawable.icon_uploading;
        } else if (status == FileStatus.ERROR) {
            text = R.string.file_status_error;
            icon = R.drawable.icon_error;
        } else if (status == FileStatus.CLEARED) {
            text = R.string.file_status_cleared;
            icon = R.drawable.icon_unlocked;
        } else {
            text = R.string.file_status_encrypted;
            icon = R.drawable.icon_locked;
        }
        holder.statusText.setText(text);
        holder.icon.setImageResource(icon);
    }

    private static int typeIcon(FileVO item) {
        if (item.isDir) {
            return R.drawable.icon_folder;
        }
        switch (fileType(item.filetype)) {
            case PIC:
                return R.drawable.icon_type_picture;
            case AUD:
                return R.drawable.icon_type_audio;
            case VID:
                return R.drawable.icon_type_video;
            case PDF:
                return R.drawable.icon_type_pdf;
            default:
                return R.drawable.icon_type_file;
        }
    }

    /** Messages of the file's chat less those the user has read (kept in Realm). */
    private int unreadMessages(String uuid) {
        // No uuid or a count of 0 or less means nothing unread, and Realm is not opened.
        Integer count = uuid == null ? null : messageCounts.get(uuid);
        if (count == null || count <= 0) {
            return 0;
        }
        int read = 0;
        // Opens a Realm instance on each call and closes it in finally, even when the query
        // throws.
        Realm realm = Realm.getDefaultInstance();
        try {
            ChatReadMessages readMessages = realm.where(ChatReadMessages.class).equalTo("uuid", uuid).findFirst();
            if (readMessages != null) {
                read = readMessages.getReadCount();
            }
        } finally {
            realm.close();
        }
        // For example 5 messages with 3 read gives 2; a read count above the total, say 7, gives 0
        // rather than -2.
        return Math.max(0, count - read);
    }

    @Override
    protected View.OnClickListener defaultItemViewClickListener(FileItemHolder holder, int position) {
        // The item is taken at the position given when the listener is built.
        final FileVO item = dataset.get(position);
        return v -> {
            // Folders open in the owner directly; files go to the handler as
            // MSG_WHAT_ON_CLICK_FILE.
            if (item.isDir) {
                owner.openDir(item.uuid, item.filename);
            } else {
                Bundle data = new Bundle();
                data.putParcelable(EXTRA_FILEREF, item);
                send(MSG_WHAT_ON_CLICK_FILE, data);
            }
        };
    }

    @Override
    protected void setActive(View view, boolean state) {
        super.setActive(view, state);
        // Selection also shows as a background colour, next to whatever the base class does.
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(),
                state ? R.color.item_selected : R.color.item_background));
    }

    @Override
    protected void onSelectedItemListChanged() {
        // Any selection switches the owner to multi-select buttons; clearing the last one restores
        // the drawer menu.
        if (getSelectedItemCount() > 0) {
            owner.setMultiselectButtons();
        } else {
            owner.setDrawerMenu(null);
        }
    }

    private void send(int what, Bundle data) {
        // obtain takes a pooled Message; a delivery failure is only logged, so that action is
        // dropped.
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "message " + what + " not delivered", e);
        }
    }

    /** The views of one list or grid item (both layouts have the same ids). */
    public static class FileItemHolder extends RecyclerView.ViewHolder {
        final TextView titleLine;
        final TextView secondLine;
        final TextView statusText;
        final ImageView icon;
        final ImageView fileTypeIcon;
        final ProgressBar progressBar;
        final ImageView fileChatImg;
        final TextView newMessages;
        final ImageView shareButton;
        final ImageView deleteButton;

        /**
         * Each view is looked up once; a layout lacking one of these ids leaves its field null.
         */
        FileItemHolder(View itemView) {
            super(itemView);
            titleLine = (TextView) itemView.findViewById(R.id.titleLine);
            secondLine = (TextView) itemView.findViewById(R.id.secondLine);
            statusText = (TextView) itemView.findViewById(R.id.statusText);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            fileTypeIcon = (ImageView) itemView.findViewById(R.id.fileTypeIcon);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            fileChatImg = (ImageView) itemView.findViewById(R.id.fileChatImg);
            newMessages = (TextView) itemView.findViewById(R.id.newMessages);
            shareButton = (ImageView) itemView.findViewById(R.id.shareButton);
            deleteButton = (ImageView) itemView.findViewById(R.id.deleteButton);
        }
    }
}
