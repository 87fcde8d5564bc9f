/*
 * Lists the email rows of the device contacts whose address contains the current search text,
 * loaded through a CursorLoader into a cursor adapter. The hosting activity feeds typed text
 * through newSearch and a typed address through emailEntered; tapping a row takes the same path as
 * a typed address. Each chosen address is sent to an install-check service together with a
 * Messenger, and the reply comes back on ServiceHandler. A negative result offers to mail the
 * contact a reminder and closes with result code 102; a positive one asks for confirmation and
 * closes with RESULT_OK, the address and the file uuid taken from the activity's intent.
 */
package com.alrolia.material.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alrolia.R;
import com.alrolia.material.activities.ContactChooserActivity;
import com.alrolia.material.services.CheckAlroliaInstallService;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.MailUtil;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Fragment loaded to show a list of the contacts the user has
 * on their phone in order for them to select a contact to share
 * a file with.
 */
public class ContactChooserFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ContactChooserActivity.ContactSearchCallbacks {
    /**
     * Column positions in the cursor; they must match the order of PROJECTION below, which
     * bindView relies on.
     */
    private static final int PHOTO_ID_INDEX = 5;
    private static final int THUMBNAIL_INDEX = 4;
    private static final int EMAIL_ADDRESS_INDEX = 3;
    private static final int DISPLAY_NAME_INDEX = 2;
    private static final int LOOKUP_KEY_INDEX = 1;
    private static final int CONTACT_ID_INDEX = 0;
    ListView contactList;
    private static final String TAG = "Contact Chooser Frag";
    // Defines a variable to contain the selection value. Once you have the Cursor from the Contacts table, and you've
    // selected the desired row, you can get the contact's lookup key and ID.
    private String searchString;

    private ContactsAdapter cursorAdapter;
    /**
     * File uuid from the activity intent's "uuid" extra; passed back with the chosen address when
     * present.
     */
    private String fileUUID;
    /**
     * Kept so raiseSharingDialog can check after building whether it is showing.
     */
    private MaterialDialog dialog;

    public ContactChooserFragment() {

    }

    /**
     * The arguments bundle is empty; the file uuid comes from the activity intent instead.
     */
    public static ContactChooserFragment newInstance() {
        Bundle args = new Bundle();

        ContactChooserFragment fragment = new ContactChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Defines a string that specifies a search by email address value
    private static final String SELECTION = ContactsContract.CommonDataKinds.Email.DATA1 + " LIKE ? AND " + ContactsContract.CommonDataKinds.Email.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";

    /**
     * Email data rows with their contact id, lookup key, display name, address, thumbnail URI and
     * photo id, in the order of the index constants.
     */
    private static final String[] PROJECTION =
            {
                    ContactsContract.CommonDataKinds.Email._ID,
                    ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
                    ContactsContract.CommonDataKinds.Email.PHOTO_ID,
            };

    /**
     * Holds the single value for the ? in SELECTION, which matches email rows by address with
     * LIKE; at construction searchString is still null, and onCreateLoader overwrites the entry
     * before any query runs.
     */
    private String[] mSelectionArgs = {searchString};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate sets the search text to "", so the first load matches every email row.
        super.onCreate(savedInstanceState);

        // initializes the search string to an empty String ("")
        searchString = "";
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Loader id 0 is the only loader; forceLoad starts the query right away. The uuid is read
        // from the activity intent only if it has extras.
        super.onActivityCreated(savedInstanceState);

        // Start the query loader
        getLoaderManager().initLoader(0, null, this).forceLoad();
        // retrieving fileModel uuid
        if (getActivity().getIntent().getExtras() != null) {
            fileUUID = getActivity().getIntent().getExtras().getString("uuid");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_chooser_material, container, false);
        contactList = (ListView) v.findViewById(R.id.contactList);
        // Starts with no cursor; the list fills once onLoadFinished swaps one in.
        cursorAdapter = new ContactsAdapter(getActivity(), null, 0);
        contactList.setAdapter(cursorAdapter);

        return v;
    }

    /**
     * Starts a new Loader manager to display the contacts containing the
     * search query in mSelectionArgs
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "loader started");
        // Wraps the text for a substring match, e.g. "ann" becomes "%ann%"; an empty search
        // becomes "%%" and matches every address.
        mSelectionArgs[0] = "%" + searchString + "%";
        return new CursorLoader(
                getActivity(),
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION,
                SELECTION,
                mSelectionArgs,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "Loader finished");
        // swapCursor does not close the previous cursor; the loader owns the cursors it delivers.
        cursorAdapter.swapCursor(data); //swap the new cursor in.
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "Loader resseting");
        // Drops the adapter's cursor because the loader is about to close it.
        cursorAdapter.swapCursor(null);
    }

    /**
     * whenever the query of the contact search changes (new letter typed)
     * the loader for the new query is restarted.
     *
     * @param query - search String typed
     */
    @Override
    public void newSearch(String query) {
        Log.d(TAG, "new query received, init loader");
        searchString = query;
        // restartLoader discards the running load and calls onCreateLoader again, which reads the
        // updated searchString.
        getLoaderManager().restartLoader(0, null, this).forceLoad();
    }

    @Override
    public void emailEntered(String email) {
        checkIfContactHasAppInstalled(email);
    }

    /**
     * checks whether the contact has the app installed
     */
    private void checkIfContactHasAppInstalled(String email) {
        // The Messenger wraps a Handler made on the calling thread, so the service's reply is
        // handled on that thread's looper, here the main thread.
        CheckAlroliaInstallService.startActionCheckInstall(getActivity().getApplicationContext(), email, new Messenger(new ServiceHandler()));
    }

    /**
     * handles the result of the install check
     */
    private void onInstallCheckResult(boolean hasInstall, String email) {
        // a result arriving after the chooser was left or recreated has no screen to ask on
        if (!isAdded()) {
            return;
        }
        // The check result picks the dialog: reminder mail when the contact lacks the app, sharing
        // confirmation when it has it.
        if (!hasInstall) {
            raiseEmailReminderDialog(email);
        } else {
            raiseSharingDialog(email);
        }
    }

    /**
     * essential asks the user if he should remind the contact to install
     * as until this has been done sharing cannot be enabled
     */
    private void raiseEmailReminderDialog(final String email) {
        Log.d(TAG, "asking for email reminder");

        // The user's own plain mail is passed to the reminder as the sender.
        final String senderName = AccountUtil.obtainPlainMail(getActivity().getApplicationContext());

        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.materialDialog))
                .setMessage(getResources().getString(R.string.email_share_dialog) + " " + email + "?")
                .setPositiveButton(R.string.email_share_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        // The intent passed with the result carries no extras; result code 102
                        // tells the caller that a reminder was sent instead of a share.
                        MailUtil.sendShareNotification(senderName, email);
                        Toast.makeText(getActivity().getApplicationContext(), "email sent", Toast.LENGTH_SHORT)
                                .show();
                        getActivity().setResult(102, i);
                        getActivity().finish();

                    }
                })
                .setNegativeButton(R.string.contact_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void raiseSharingDialog(final String email) {
        // Confirming returns the address and, if known, the file uuid to the calling activity and
        // closes the chooser; cancelling only closes the dialog.
        dialog = new MaterialDialog.Builder(getContext())
                .content(getResources().getString(R.string.share_confirmation_dialog) + " " + email)
                .positiveText(R.string.contact_share_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent i = new Intent();
                        i.putExtra("com.alrolia.material.EMAIL_EXTRA", email);
                        // An empty or absent uuid is left out of the result intent rather than
                        // sent as an empty extra.
                        if (!TextUtils.isEmpty(fileUUID)) {
                            i.putExtra("uuid", fileUUID);
                        }
                        getActivity().setResult(Activity.RESULT_OK, i);
                        getActivity().finish();

                    }
                })
                .negativeText(R.string.contact_cancel_button)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                }).show();

        if (!dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * Inner class used to display the custom view for the
     * contact item, specifically to display a contact picture
     */
    private class ContactsAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        public ContactsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Views are looked up once per inflated row and cached in a ViewHolder tag, so
            // bindView only reads the tag.
            View itemLayout = inflater.inflate(R.layout.contact_list_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.text1 = (TextView) itemLayout.findViewById(android.R.id.text1);
            holder.text2 = (TextView) itemLayout.findViewById(android.R.id.text2);
            holder.icon = (CircleImageView) itemLayout.findViewById(R.id.contact_icon);
            itemLayout.setTag(holder);

            return itemLayout;
        }

        @Override
        public void bindView(android.view.View view, Context context, Cursor cursor) {
            // Columns are read by position, so they depend on PROJECTION keeping its order.
            final ViewHolder holder = (ViewHolder) view.getTag();
            String photoUri = cursor.getString(THUMBNAIL_INDEX);
            String displayName = cursor.getString(DISPLAY_NAME_INDEX);
            final String email = cursor.getString(EMAIL_ADDRESS_INDEX);

            holder.text1.setText(displayName);
            holder.text2.setText(email);
            holder.text2.setVisibility(View.VISIBLE);
            // Rows without a thumbnail URI show the default contact picture; the view is recycled,
            // so both branches must set an image.
            if (!TextUtils.isEmpty(photoUri)) {
                holder.icon.setImageURI(Uri.parse(photoUri));
            } else {
                holder.icon.setImageResource(R.drawable.ic_contact_picture_180_holo_light);
            }

            // Each bind replaces the row's click listener so it carries the address of the row now
            // shown.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emailEntered(email);
                }
            });
        }

        private class ViewHolder {
            TextView text1;
            TextView text2;
            CircleImageView icon;
        }
    }

    /**
     * Unpacks the service reply; a missing flag reads as false from the bundle, which leads to the
     * reminder dialog.
     */
    private void handleCheckInstallResult(Message msg) {
        Bundle data = msg.getData();
        String email = data.getString(CheckAlroliaInstallService.EXTRA_RETURN_EMAIL);
        Boolean hasInstall = data.getBoolean(CheckAlroliaInstallService.EXTRA_HAS_INSTALL);
        Log.d(TAG, "email: " + email + " Has Isntall: " + hasInstall);
        onInstallCheckResult(hasInstall, email);
    }



    /**
     * Handler receiving the results of the install check service
     */
    class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "received msg");

            // Only the install-check result is handled here; any other message code falls through
            // to the default Handler behaviour.
            switch (msg.what) {


                case CheckAlroliaInstallService.MSG_CHECK_INSTALL_RESULT:
                    handleCheckInstallResult(msg);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    }
}
