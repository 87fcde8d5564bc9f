/*
 * Hosts a file's detail, chat and, on large landscape screens, thumbnail fragments for the UUID
 * passed in the intent, and animates between a normal layout and one where the chat fills the
 * screen. Through the ChatFragment.ChatFragmentCallback methods, maximizeChat, smallChat and
 * hidePreview toggle the shared maximizedChat flag and swap the chat's maximize and minimize
 * buttons. sendPushNotification hashes the detail fragment's collaborators and posts them to a
 * Firebase callable function. When a configuration change is delivered to the activity, the layout
 * and fragments are rebuilt and the flag is replayed so the chat keeps its size.
 */
package com.alrolia.material.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.nineoldandroids.animation.Animator;
import com.alrolia.R;
import com.alrolia.crypto.Secret;
import com.alrolia.material.fragments.ChatFragment;
import com.alrolia.material.fragments.FileDetailFragmentMaterial;
import com.alrolia.material.fragments.ThumbFragment;
import com.alrolia.material.util.AccountUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows Fragment details and comments on that selected file.
 */
public class FileDetailActivity extends AppCompatActivity implements ChatFragment.ChatFragmentCallback {

    /**
     * Intent extra key for the file's UUID; if it is absent, no fragments are added.
     */
    public static final String ARG_ITEM_ID = "ITEM_UUID";

    /**
     * Lets openPreview and sendPushNotification reach the detail fragment; it stays null until
     * addContentFragment runs.
     */
    private FileDetailFragmentMaterial fileDetailFragment;

    private String fileUUID;

    /**
     * True while the chat is enlarged and the details or thumb container is hidden; maximizeChat
     * and smallChat check it so repeated calls do nothing.
     */
    private boolean maximizedChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityView();
        // getExtras() must be non-null, so the activity has to be launched with at least one
        // extra.
        if (getIntent().getExtras().containsKey(ARG_ITEM_ID)) {
            fileUUID = getIntent().getStringExtra(ARG_ITEM_ID);
            addContentFragment();
        }
    }

    private void setActivityView() {
        // Keeps the soft keyboard hidden when the window first gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_file_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Details");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Adds the details and chat fragments, and on large landscape screens the thumb fragment.
     */
    private void addContentFragment() {
        // Each call replaces the fragments in their containers with fresh instances, which is what
        // lets onConfigurationChanged rebuild them after setContentView has replaced the view
        // hierarchy.
        FragmentManager fragmentManager = getSupportFragmentManager();

        // replace details fragment with a new instance
        fileDetailFragment = FileDetailFragmentMaterial.newInstance(fileUUID);
                fragmentManager.beginTransaction()
                .replace(R.id.details_fragment, fileDetailFragment)
                .commit();

        // replace chat fragment with a new instance
        ChatFragment chatFragment = ChatFragment.newInstance(fileUUID);
        fragmentManager.beginTransaction()
                .replace(R.id.chat_fragment, chatFragment)
                .commit();

        Configuration config = getResources().getConfiguration();
        // Example: smallestScreenWidthDp 720 in landscape adds the thumb fragment; the same device
        // in portrait, or a phone at 360, does not. maximizeChat and smallChat use the same test
        // to choose the thumb container over the details one.
        if (config.smallestScreenWidthDp >= 600 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ThumbFragment thumbFragment = ThumbFragment.newInstance(fileUUID);
            fragmentManager.beginTransaction()
                    .replace(R.id.thumb_fragment, thumbFragment)
                    .commit();
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and onStart, so any view that took focus during setup does not keep
        // the keyboard open.
        hideSoftKeyboard(this);
    }

    /**
     * Helper to hide soft keyboard.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            // Hiding needs the focused view's window token; with no focused view there is nothing
            // to hide.
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Hides the details (or thumb) fragment and enlarges the chat fragment.
     */
    @Override
    public void maximizeChat() {
        if (!maximizedChat) {
            maximizedChat = true;
            final FrameLayout chat = findViewById(R.id.chat_fragment);
            // The chat zooms out while the other container fades out, both over 500 ms, and zooms
            // back in only when that fade ends.
            YoYo.with(Techniques.ZoomOut).duration(500).playOn(chat);

            Configuration config = getResources().getConfiguration();
            // On large landscape screens the thumb container is hidden and the details stay; in
            // every other case the details container is hidden.
            if (config.smallestScreenWidthDp >= 600) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    final FrameLayout thumb = findViewById(R.id.thumb_fragment);
                    YoYo.with(Techniques.FadeOutUp).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The container is removed and the buttons swapped only once the fade
                            // has finished, so it does not vanish mid-animation.
                            thumb.setVisibility(View.GONE);
                            chat.findViewById(R.id.maximize).setVisibility(View.GONE);
                            chat.findViewById(R.id.minimize).setVisibility(View.VISIBLE);

                            YoYo.with(Techniques.ZoomIn).duration(500).playOn(chat);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).duration(500).playOn(thumb);
                } else {
                    hideDetails(chat);
                }
            } else {
                hideDetails(chat);
            }
        }
    }

    /**
     * Runs the same sequence as the thumb branch of maximizeChat, applied to the details
     * container.
     */
    private void hideDetails(final FrameLayout chat) {
        final FrameLayout details = findViewById(R.id.details_fragment);
        YoYo.with(Techniques.FadeOutUp).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                details.setVisibility(View.GONE);
                chat.findViewById(R.id.maximize).setVisibility(View.GONE);
                chat.findViewById(R.id.minimize).setVisibility(View.VISIBLE);

                YoYo.with(Techniques.ZoomIn).duration(500).playOn(chat);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).duration(500).playOn(details);
    }

    /**
     * Shows the details (or thumb) fragment again and shrinks the chat fragment to its original size.
     */
    @Override
    public void smallChat() {
        // The chat zooms out over 700 ms; when that ends, the hidden container is made visible
        // again and both fade in over 500 ms.
        if (maximizedChat) {
            maximizedChat = false;
            final FrameLayout chat = findViewById(R.id.chat_fragment);

            Configuration config = getResources().getConfiguration();
            if (config.smallestScreenWidthDp >= 600) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    final FrameLayout thumb = findViewById(R.id.thumb_fragment);
                    YoYo.with(Techniques.ZoomOut).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            thumb.setVisibility(View.VISIBLE);
                            chat.findViewById(R.id.minimize).setVisibility(View.GONE);
                            chat.findViewById(R.id.maximize).setVisibility(View.VISIBLE);

                            YoYo.with(Techniques.FadeInDown).duration(500).playOn(thumb);
                            YoYo.with(Techniques.FadeInUp).duration(500).playOn(chat);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).duration(700).playOn(chat);
                } else {
                    showDetails(chat);
                }
            } else {
                showDetails(chat);
            }
        }
    }

    @Override
    public void hidePreview() {
        // The null check covers a current layout without a thumb_fragment container, in which case
        // nothing changes.
        FrameLayout thumb = findViewById(R.id.thumb_fragment);
        if (thumb != null) {
            thumb.setVisibility(View.GONE);
            FrameLayout chat = findViewById(R.id.chat_fragment);
            chat.findViewById(R.id.minimize).setVisibility(View.VISIBLE);
            chat.findViewById(R.id.maximize).setVisibility(View.GONE);
            // Setting the flag without animating lets a later smallChat bring the thumb back
            // through the usual path.
            maximizedChat = true;
        }
    }

    @Override
    public void sendPushNotification(String encryptedUserMail) {

        AccountUtil accountUtil = new AccountUtil();

        accountUtil.obtainAccessToken(FileDetailActivity.this);

        ArrayList<String> receivers = new ArrayList<>();
        // Each collaborator is sent only as its Secret.getHash value, in the order
        // getCollaborators returns them.
        for (String receiver : fileDetailFragment.getCollaborators()) {
            receivers.add(Secret.getHash(receiver));
        }


        FirebaseFunctions functions = FirebaseFunctions.getInstance();

        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("user", encryptedUserMail);
        data.put("receivers", receivers);
        // Calls the Firebase callable function addMessage with the sender and receivers; the
        // continuation casts the function's returned data to String.
        functions
                .getHttpsCallable("addMessage")
                .call(data)
                        .continueWith(new Continuation<HttpsCallableResult, String>() {
                            @Override
                            public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                return (String) task.getResult().getData();
                            }
                        });
                    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setContentView inflates fresh containers, so the fragments are added again and the
        // visibility left by earlier animations is lost.
        setActivityView();
        addContentFragment();	//	"restore" of the fragments
        // The flag is set to the opposite value first so the guard in the matching method passes
        // and its animation replays; e.g. true becomes false, then maximizeChat sets it back to
        // true while hiding the container.
        if(maximizedChat){
            maximizedChat = false;
            maximizeChat();
        } else {
            maximizedChat = true;
            smallChat();
        }
    }

    /**
     * Reverses hideDetails: the chat zooms out over 700 ms, then the details container returns and
     * both fade in.
     */
    private void showDetails(final FrameLayout chat) {
        final FrameLayout details = findViewById(R.id.details_fragment);
        YoYo.with(Techniques.ZoomOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                details.setVisibility(View.VISIBLE);
                chat.findViewById(R.id.minimize).setVisibility(View.GONE);
                chat.findViewById(R.id.maximize).setVisibility(View.VISIBLE);

                YoYo.with(Techniques.FadeInDown).duration(500).playOn(details);
                YoYo.with(Techniques.FadeInUp).duration(500).playOn(chat);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).duration(700).playOn(chat);
    }

    /**
     * Public with a single View parameter, the signature a layout onClick attribute requires; it
     * relies on fileDetailFragment having been created.
     */
    public void openPreview(View v) {
        fileDetailFragment.openPreview();
    }
}
