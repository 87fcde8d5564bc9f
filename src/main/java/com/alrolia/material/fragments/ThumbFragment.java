/*
 * Shows a thumbnail for one stored file, or an audio player when the file is audio, after looking
 * up the file by the item ID in its arguments. onViewCreated builds a Thumb from the FileVO with a
 * MessageHandler, and loadThumb turns the thumb URI into a path: audio goes to the audio view,
 * anything else is loaded into the image view through Picasso. On DOWNLOAD_COMPLETE the handler
 * builds a fresh Thumb and reloads. onDestroy stops audio that is still playing.
 */
package com.alrolia.material.fragments;

import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrolia.R;
import com.alrolia.databinding.FragmentThumbBinding;
import com.alrolia.material.download.enums.DownloadMsgSubject;
import com.alrolia.material.fragments.recyclerUtil.FileListAdapter;
import com.alrolia.material.tasks.Thumb;
import com.alrolia.model.vo.FileVO;
import com.alrolia.storage.FileListDataSource;
import com.alrolia.utils.FetchPath;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * This class handles the fragment containing thumbnail or audio
 * equivalent of the FileDetailFragmentMaterial
 */

public class ThumbFragment extends Fragment {
    // the fragment initialization parameters
    public static final String TAG = "Thumb Fragment";

    /**
     * Same literal key as FileDetailFragmentMaterial, so both fragments can be built from the same
     * item ID.
     */
    private static final String ARG_ITEM_ID = "param1";

    private String itemID;
    private FileVO fileVO;
    private FragmentThumbBinding binding;


    public static ThumbFragment newInstance(String itemID) {
        ThumbFragment fragment = new ThumbFragment();

        Bundle args = new Bundle();
        args.putString(ARG_ITEM_ID, itemID);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments or an ID, fileVO stays null and is passed to Thumb as it is.
        if (getArguments() != null) {
            itemID = getArguments().getString(ARG_ITEM_ID);
            if (itemID != null)
                getFileFromArgument();
        }
    }

    // get file from the argument of previous activity
    private void getFileFromArgument() {
        // The data source is opened and closed within this call, and an empty ID leaves fileVO
        // null.
        FileListDataSource datasource = new FileListDataSource(getActivity().getApplicationContext());
        datasource.open();
        if (itemID != null && !itemID.isEmpty()) {
            fileVO = datasource.getFile(itemID);
        }
        datasource.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_thumb, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Defaults to the image view; loadThumb swaps the two views for audio.
        binding.thumb.setVisibility(View.VISIBLE);
        binding.audio.setVisibility(View.GONE);

        // Configures the components
        MessageHandler messageHandler = new MessageHandler();
        // Thumb gets this handler, whose DOWNLOAD_COMPLETE case triggers the reload below.
        Thumb thumb = new Thumb(fileVO, getActivity(), messageHandler);
        loadThumb(thumb.getFileType(), thumb.getThumb());
    }


    private void loadThumb(FileListAdapter.FILE_TYPE fileType, Uri thumbUri) {
        if (fileType.equals(FileListAdapter.FILE_TYPE.AUD)) {
            binding.thumb.setVisibility(View.GONE);
            binding.audio.setVisibility(View.VISIBLE);
            String audioPath = FetchPath.getPath(getContext(), thumbUri);
            // When FetchPath yields no path, the URI string itself is given to the audio view.
            if (TextUtils.isEmpty(audioPath))
                audioPath = thumbUri.toString();
            binding.audio.setSource(audioPath);
        } else {
            // For images the resolved path is used directly to build the File that Picasso loads,
            // with a placeholder shown until it arrives.
            String path = FetchPath.getPath(getActivity(), thumbUri);
            File image = new File(path);
            Picasso.with(getActivity())
                    .load(image)
                    .placeholder(R.drawable.placeholder)
                    .fit()
                    .centerCrop()
                    .into(binding.thumb);
        }
    }

    @Override
    public void onDestroy() {
        // Stops playback so audio does not keep running after the fragment is gone.
        if (binding.audio.isPlaying())
            binding.audio.stop();
        super.onDestroy();
    }

    /**
     * Handle the messages received from worker thread. It reloads the thumbnail once the download is complete
     */
    public class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // update view, unless the screen was left before the thumbnail came
            if (msg.what == DownloadMsgSubject.DOWNLOAD_COMPLETE.getValue() && isAdded()) {
                // The reload passes no handler, so this Thumb is not given the message handler
                // again.
                Thumb thumb = new Thumb(fileVO, getContext(), null);
                loadThumb(thumb.getFileType(), thumb.getThumb());
            }
        }
    }
}
