/*
 * Tests the file list screen against the local list written by startWithFiles. The root holds
 * folders docs (d1) and music (d4) and files b.txt (f1) and a.txt (f2). docs holds folder old (d2)
 * and c.txt (f3), and old holds folder x (d3) and d.txt (f4). The tests sort, switch layouts,
 * search, pull to refresh, browse folders, create, delete and move entries, and check the drawer's
 * clouds and an upload's progress. startWithFiles sets the controller and activity fields that the
 * instance helpers read, so it must run first. click, menu and answerLatestDialog idle the main
 * looper, so the list has updated before it is read.
 */
package com.alrolia.material.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alrolia.FirebaseRefs;
import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.crypto.Secret;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.material.fragments.FileListFragment;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.model.vo.FileVO;
import com.alrolia.standin.DriveStandIn;
import com.alrolia.standin.DropboxStandIn;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 5, 6 and 9 on the file list (browse, create a folder, delete, move) and the drawer's clouds. */
public class FileListBaseActivityTest extends StandInTest {

    private static final String ANN = "ann@example.com";

    private ActivityController<FileListBaseActivity> controller;
    private FileListBaseActivity activity;

    @Test
    public void browse() throws Exception {
        startWithFiles();
        // newest first, folders ahead of files in every order
        assertEquals(asList("music", "docs", "a.txt", "b.txt"), shown());
        // Sorting A to Z or Z to A reorders the names within folders and within files.
        menu(R.id.sort_az);
        assertEquals(asList("docs", "music", "a.txt", "b.txt"), shown());
        menu(R.id.sort_za);
        assertEquals(asList("music", "docs", "b.txt", "a.txt"), shown());

        menu(R.id.action_switch_to_grid);
        assertTrue(fileList(activity).getLayoutManager() instanceof GridLayoutManager);
        // In grid mode each cell is a vertical LinearLayout, and the menu offers the way back to
        // the list.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) fileList(activity).getChildAt(0)).getOrientation());
        assertTrue(item(R.id.action_switch_to_list).isVisible());
        menu(R.id.action_switch_to_list);
        assertFalse(fileList(activity).getLayoutManager() instanceof GridLayoutManager);
        assertTrue(item(R.id.action_switch_to_grid).isVisible());

        // search as you type finds files in every folder; an empty query shows the folder again
        item(R.id.action_search).expandActionView();
        SearchView search = (SearchView) item(R.id.action_search).getActionView();
        // 'c' matches docs, music and c.txt from inside docs, so the search reaches into folders;
        // 'c.' leaves only c.txt.
        search.setQuery("c", false);
        assertEquals(asList("docs", "music", "c.txt"), shown());
        search.setQuery("c.", false);
        assertEquals(asList("c.txt"), shown());
        search.setQuery("", false);
        // The empty query brings back the root's four entries.
        assertEquals(4, shown().size());

        // pull to refresh brings in what Firebase lists for the user (signed in only now, so the
        // list's own start began no sync)
        signIn(ANN);
        // File r1 is written to Firebase with user status 1, newer than every local entry; the
        // refresh must bring it in.
        FileVO remote = fileEntry("r1", "remote.pdf", "/", System.currentTimeMillis());
        FirebaseRefs.file("r1").setValue(remote);
        FirebaseRefs.userFiles(Secret.getHash(ANN)).child("r1").child("status").setValue(1);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // An 800 px drag down from y 10 puts the layout into refreshing.
        pullDown(swipe);
        assertTrue(swipe.isRefreshing());
        // the layout calls its refresh listener when the spinner's animation ends in a drawing pass,
        // which Robolectric doesn't run: the test calls that listener
        ((FileListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.listFragment)).refreshDataWithSync();
        waitUntil("the pulled sync", () -> !swipe.isRefreshing());
        // remote.pdf has the newest time, so it leads the files.
        assertEquals(asList("music", "docs", "remote.pdf", "a.txt", "b.txt"), shown());

        // folders open one in another; back goes up one at a time, the header names the open one
        click("docs");
        assertEquals(asList("old", "c.txt"), shown());
        assertTrue(headerShows("docs"));
        click("old");
        assertEquals(asList("x", "d.txt"), shown());
        assertTrue(headerShows("old"));
        activity.onBackPressed();
        assertEquals(asList("old", "c.txt"), shown());
        assertTrue(headerShows("docs"));
        // folder_up leaves docs for the root, which now has 5 entries including remote.pdf, and
        // hides the header.
        activity.findViewById(R.id.folder_up).performClick();
        assertEquals(5, shown().size());
        assertEquals(View.GONE, activity.findViewById(R.id.dir_header_view).getVisibility());
        activity.onBackPressed();
        // Back at the root finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerShowsTheConnectedCloudsAndDropsADisconnectedOne() {
        connectDropbox(ANN);
        connectGoogleDrive("ann@gmail.example");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        startWithFiles();
        // An entry gains a second line once its usage has arrived, so the wait needs a newline in
        // both.
        waitUntil("both clouds with their usage", () -> drawerAccounts(activity).size() == 2
                && drawerAccounts(activity).get(0).contains("\n") && drawerAccounts(activity).get(1).contains("\n"));
        // Each line reads 0 used of the cloud's total, formatted by usage.
        assertEquals(asList("Dropbox: ann\n" + usage(DropboxStandIn.ALLOCATION),
                "Google Drive: ann@gmail.example\n" + usage(DriveStandIn.LIMIT)), drawerAccounts(activity));
        // not bought: OneDrive and Box stay locked
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onedrive_locked_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boxcloud_locked_view).getVisibility());

        // With the Dropbox keys cleared, a pause and resume must rebuild the drawer with one
        // account left.
        new DBUtil().clearKeys(app);
        controller.pause().resume();
        assertEquals(1, drawerAccounts(activity).size());
    }

    private String usage(long total) {
        // The drawer_usage text with 0 bytes used and the given total, both in Formatter's short
        // form.
        return app.getString(R.string.drawer_usage, Formatter.formatShortFileSize(app, 0), Formatter.formatShortFileSize(app, total));
    }

    @Test
    public void createFolder() throws Exception {
        // Signed in so the new folder can be recorded in Firebase.
        signIn(ANN);
        startWithFiles();
        click("docs");
        activity.findViewById(R.id.add_folder).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.edit_query)).setText("2019");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        runStartedServices();
        waitUntil("the new folder in the list", () -> shown().equals(asList("2019", "old", "c.txt")));

        // Index 2 of docs' stored entries is taken as the new folder, after the two entries
        // already there.
        FileVO created = readLocalFileList(data -> data.getFilesInDir("d1")).get(2);
        assertEquals("2019", created.filename);
        assertEquals(1L, firebaseValue(FirebaseRefs.userFiles(Secret.getHash(ANN)).child(created.uuid).child("status")));
        activity.onBackPressed();
        // Back from docs shows the root unchanged by the new folder.
        assertEquals(asList("music", "docs", "a.txt", "b.txt"), shown());
    }

    @Test
    public void deleteOneAndSeveral() throws Exception {
        signIn(ANN);
        // a.txt's Firebase status is set to 1 first, so the delete can be seen to set it to 0.
        DatabaseReference status = FirebaseRefs.userFiles(Secret.getHash(ANN)).child("f2").child("status");
        status.setValue(1);
        startWithFiles();

        rowOf("a.txt").findViewById(R.id.deleteButton).performClick();
        // The negative answer keeps the file: all 4 entries remain.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, shown().size());
        rowOf("a.txt").findViewById(R.id.deleteButton).performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("music", "docs", "b.txt"), shown());
        assertNull(stored("f2"));
        assertEquals(0L, firebaseValue(status));

        // several: long clicks select, the toolbar offers delete
        rowOf("music").performLongClick();
        rowOf("b.txt").performLongClick();
        assertEquals("2 selected", activity.toolbar.getTitle().toString());
        assertFalse(item(R.id.sort_az).isVisible());
        menu(R.id.delete_files);
        assertEquals("Do you really want to delete 2 items?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("docs"), shown());
        // After the delete, selection mode ends: the title returns and the menu items swap back.
        assertEquals("AlroLia", activity.toolbar.getTitle().toString());
        assertFalse(item(R.id.delete_files).isVisible());
        assertTrue(item(R.id.sort_az).isVisible());

        // deleting a search result takes it off the results shown
        SearchView search = (SearchView) item(R.id.action_search).getActionView();
        // 'c.t' matches only c.txt in docs; deleting it empties the results and removes f3 from
        // the local list.
        search.setQuery("c.t", false);
        rowOf("c.txt").findViewById(R.id.deleteButton).performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList(), shown());
        assertNull(stored("f3"));
    }

    @Test
    public void moveSeveral() throws Exception {
        signIn(ANN);
        startWithFiles();
        rowOf("a.txt").performLongClick();
        rowOf("b.txt").performLongClick();
        menu(R.id.move_files);
        // Move with no target chosen moves nothing
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("music", "docs", "a.txt", "b.txt"), shown());
        menu(R.id.move_files);
        assertEquals(asList("/docs", "/docs/old", "/docs/old/x", "/music"), moveTargets());
        // Item 1 is /docs/old, folder d2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("music", "docs"), shown());
        click("docs");
        click("old");
        assertEquals(asList("x", "d.txt", "a.txt", "b.txt"), shown());
        // Firebase now records d2 as the folder of a.txt (f2).
        assertEquals("d2", firebaseValue(FirebaseRefs.file("f2").child("dir")));

        // neither the open folder nor a selected one is offered as a target
        rowOf("x").performLongClick();
        rowOf("d.txt").performLongClick();
        menu(R.id.move_files);
        assertEquals(asList("/", "/docs", "/music"), moveTargets());
    }

    @Test
    public void addFileAsksForStorageOnceAndProgressReachesAnEmptyFolder() throws Exception {
        startWithFiles();
        activity.findViewById(R.id.add_file).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Denial asks no second time: the last request is still the same object.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Once granted, the screen opens the system document picker.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // while the picked file is encrypted the user opens an empty folder
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.documents/a.bin")));
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // The upload's Messenger is read from the last started service's extra, under the key as
        // it is spelled.
        Messenger upload = services.get(services.size() - 1).getParcelableExtra("com.alrolia.material.action.EXTRA_MESENGER");
        click("music");
        // Progress of 50 arrives after the empty music folder was opened; the list must still show
        // nothing.
        upload.send(Message.obtain(null, Messages.ENCRYPTION_PROGRESS.getValue(), 50, 0));
        idle();
        assertEquals(asList(), shown());
    }

    /** The local list as a sync leaves it, then the list screen on a later launch (not the first). */
    private void startWithFiles() {
        writeLocalFileList(data -> {
            data.persistFolder(folderEntry("d1", "docs", "/", 1000));
            data.persistFolder(folderEntry("d4", "music", "/", 2000));
            data.persistFileVO(fileEntry("f1", "b.txt", "/", 3000));
            data.persistFileVO(fileEntry("f2", "a.txt", "/", 4000));
            data.persistFolder(folderEntry("d2", "old", "d1", 1000));
            data.persistFileVO(fileEntry("f3", "c.txt", "d1", 5000));
            data.persistFolder(folderEntry("d3", "x", "d2", 1000));
            data.persistFileVO(fileEntry("f4", "d.txt", "d2", 5000));
        });
        // The screen starts after the data is written, so it loads that data when it is created.
        controller = startFileList();
        activity = controller.get();
    }

    private static FileVO stored(String uuid) {
        return readLocalFileList(data -> data.getFile(uuid));
    }

    /** The names the list shows, top to bottom. */
    private List<String> shown() {
        return fileTitles(activity);
    }

    private View rowOf(String name) {
        return fileRow(activity, name);
    }

    private void click(String name) {
        rowOf(name).performClick();
        idle();
    }

    /** The header is shown and names the folder (Robolectric's switcher doesn't track the child shown). */
    private boolean headerShows(String name) {
        TextSwitcher switcher = activity.findViewById(R.id.dir_header_switcher);
        boolean named = false;
        for (int i = 0; i < switcher.getChildCount(); i++) {
            named |= name.contentEquals(((TextView) switcher.getChildAt(i)).getText());
        }
        return named && activity.findViewById(R.id.dir_header_view).getVisibility() == View.VISIBLE;
    }

    private MenuItem item(int id) {
        return activity.toolbar.getMenu().findItem(id);
    }

    private void menu(int id) {
        Menu menu = activity.toolbar.getMenu();
        // Runs the item's action as a tap would, then idles so the list updates.
        menu.performIdentifierAction(id, 0);
        idle();
    }

    private static void answerLatestDialog(int button) {
        // Idling first lets the dialog appear before its button is looked up; idling afterwards
        // lets the click take effect.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static List<String> moveTargets() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> targets = new ArrayList<>();
        // Collects the dialog's list items in order, by their toString text.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            targets.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        return targets;
    }

    /** A finger drawn down the list from its top edge. */
    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        // DOWN at y 10, then MOVE events in 20 px steps to y 810, timed 1 ms per px, then UP at
        // 900 ms, all in view coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 800; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 810, 0));
    }
}
