package com.alrolia.material.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alrolia.FirebaseRefs;
import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.crypto.Secret;
import com.alrolia.enums.FileStatus;
import com.alrolia.material.fragments.FileListFragment;
import com.alrolia.model.vo.FileVO;
import com.alrolia.storage.FileListDataSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 5, 6 and 9 on the file list (browse, create a folder, delete, move) and the drawer's clouds. */
public class FileListBaseActivityTest extends StandInTest {

    private static final String ANN = "ann@example.com";

    private FileListBaseActivity activity;
    private RecyclerView list;

    @Test
    public void browse() throws Exception {
        startWithFiles();
        // newest first, folders ahead of files in every order
        assertEquals(asList("music", "docs", "a.txt", "b.txt"), shown());
        menu(R.id.sort_az);
        assertEquals(asList("docs", "music", "a.txt", "b.txt"), shown());
        menu(R.id.sort_za);
        assertEquals(asList("music", "docs", "b.txt", "a.txt"), shown());

        menu(R.id.action_switch_to_grid);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        shown();
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) list.getChildAt(0)).getOrientation());
        assertTrue(item(R.id.action_switch_to_list).isVisible());
        menu(R.id.action_switch_to_list);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(item(R.id.action_switch_to_grid).isVisible());

        // search as you type finds files in every folder; an empty query shows the folder again
        item(R.id.action_search).expandActionView();
        SearchView search = (SearchView) item(R.id.action_search).getActionView();
        search.setQuery("c", false);
        assertEquals(asList("docs", "music", "c.txt"), shown());
        search.setQuery("c.", false);
        assertEquals(asList("c.txt"), shown());
        search.setQuery("", false);
        assertEquals(4, shown().size());

        // pull to refresh brings in what Firebase lists for the user (signed in only now, so the
        // list's own start began no sync)
        signIn(ANN);
        FileVO remote = file("r1", "remote.pdf", "/", System.currentTimeMillis());
        FirebaseRefs.file("r1").setValue(remote);
        FirebaseRefs.userFiles(Secret.getHash(ANN)).child("r1").child("status").setValue(1);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        pullDown(swipe);
        assertTrue(swipe.isRefreshing());
        // the layout calls its refresh listener when the spinner's animation ends in a drawing pass,
        // which Robolectric doesn't run: the test calls that listener
        ((FileListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.listFragment)).refreshDataWithSync();
        waitUntil("the pulled sync", () -> !swipe.isRefreshing());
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
        activity.findViewById(R.id.folder_up).performClick();
        assertEquals(5, shown().size());
        assertEquals(View.GONE, activity.findViewById(R.id.dir_header_view).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerShowsTheConnectedClouds() {
        connectDropbox(ANN);
        connectGoogleDrive("ann@gmail.example");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        startWithFiles();
        ListView accounts = activity.findViewById(R.id.drawer_accounts_list);
        waitUntil("both clouds in the drawer", () -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 2);
        assertTrue(accounts.getAdapter().getItem(0).toString().matches("Dropbox: ann\n.+ used"));
        assertTrue(accounts.getAdapter().getItem(1).toString().matches("Google Drive: ann@gmail.example\n.+ used"));
        // not bought: OneDrive and Box stay locked
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onedrive_locked_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boxcloud_locked_view).getVisibility());
    }

    @Test
    public void createFolder() throws Exception {
        signIn(ANN);
        startWithFiles();
        click("docs");
        activity.findViewById(R.id.add_folder).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.edit_query)).setText("2019");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        runStartedServices();
        waitUntil("the new folder in the list", () -> shown().equals(asList("2019", "old", "c.txt")));

        FileListDataSource data = local();
        FileVO created = data.getFilesInDir("d1").get(2);
        data.close();
        assertEquals("2019", created.filename);
        assertEquals(1L, firebase(FirebaseRefs.userFiles(Secret.getHash(ANN)).child(created.uuid).child("status")));
        activity.onBackPressed();
        assertEquals(asList("music", "docs", "a.txt", "b.txt"), shown());
    }

    @Test
    public void deleteOneAndSeveral() throws Exception {
        signIn(ANN);
        DatabaseReference status = FirebaseRefs.userFiles(Secret.getHash(ANN)).child("f2").child("status");
        status.setValue(1);
        startWithFiles();

        rowOf("a.txt").findViewById(R.id.deleteButton).performClick();
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, shown().size());
        rowOf("a.txt").findViewById(R.id.deleteButton).performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("music", "docs", "b.txt"), shown());
        assertNull(stored("f2"));
        assertEquals(0L, firebase(status));

        // several: long clicks select, the toolbar offers delete
        rowOf("music").performLongClick();
        rowOf("b.txt").performLongClick();
        assertEquals("2 selected", activity.toolbar.getTitle().toString());
        assertFalse(item(R.id.sort_az).isVisible());
        menu(R.id.delete_files);
        assertEquals("Do you really want to delete 2 items?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("docs"), shown());
        assertEquals("AlroLia", activity.toolbar.getTitle().toString());
        assertFalse(item(R.id.delete_files).isVisible());
        assertTrue(item(R.id.sort_az).isVisible());

        // deleting a search result takes it off the results shown
        SearchView search = (SearchView) item(R.id.action_search).getActionView();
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
        assertEquals(asList("/docs", "/docs/old", "/docs/old/x", "/music"), moveTargets());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("music", "docs"), shown());
        click("docs");
        click("old");
        assertEquals(asList("x", "d.txt", "a.txt", "b.txt"), shown());
        assertEquals("d2", firebase(FirebaseRefs.file("f2").child("dir")));

        // neither the open folder nor a selected one is offered as a target
        rowOf("x").performLongClick();
        rowOf("d.txt").performLongClick();
        menu(R.id.move_files);
        assertEquals(asList("/", "/docs", "/music"), moveTargets());
    }

    /** The local list as a sync leaves it, then the list screen on a later launch (not the first). */
    private void startWithFiles() {
        FileListDataSource data = local();
        data.persistFolder(folder("d1", "docs", "/", 1000));
        data.persistFolder(folder("d4", "music", "/", 2000));
        data.persistFileVO(file("f1", "b.txt", "/", 3000));
        data.persistFileVO(file("f2", "a.txt", "/", 4000));
        data.persistFolder(folder("d2", "old", "d1", 1000));
        data.persistFileVO(file("f3", "c.txt", "d1", 5000));
        data.persistFolder(folder("d3", "x", "d2", 1000));
        data.persistFileVO(file("f4", "d.txt", "d2", 5000));
        data.close();
        app.getSharedPreferences("material.activities.FileListBaseActivity", 0).edit().putBoolean("KEY_FIRST_RUN", false).commit();
        app.getSharedPreferences("secretbeam-prefs", 0).edit().putBoolean("NEW_LOGIN", true).commit();
        activity = Robolectric.buildActivity(FileListBaseActivity.class).setup().get();
        list = activity.findViewById(R.id.file_list);
    }

    private FileListDataSource local() {
        FileListDataSource data = new FileListDataSource(app);
        data.open();
        return data;
    }

    private FileVO stored(String uuid) {
        FileListDataSource data = local();
        FileVO file = data.getFile(uuid);
        data.close();
        return file;
    }

    private static FileVO folder(String uuid, String name, String dir, long modified) {
        FileVO folder = new FileVO();
        folder.uuid = uuid;
        folder.filename = name;
        folder.dir = dir;
        folder.isDir = true;
        folder.modifiedOn = new Date(modified);
        return folder;
    }

    private static FileVO file(String uuid, String name, String dir, long added) {
        FileVO file = new FileVO();
        file.uuid = uuid;
        file.filename = name;
        file.filetype = name.substring(name.indexOf('.') + 1);
        file.filesize = 100;
        file.filestatus = FileStatus.ENCRYPTED;
        file.dir = dir;
        file.setAdded(added);
        return file;
    }

    /** Lays the list out and returns the names it shows, top to bottom. */
    private List<String> shown() {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.titleLine)).getText().toString());
        }
        return names;
    }

    private View rowOf(String name) {
        return list.getChildAt(shown().indexOf(name));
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
        menu.performIdentifierAction(id, 0);
        idle();
    }

    private static void answerLatestDialog(int button) {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static List<String> moveTargets() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            targets.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        return targets;
    }

    /** A finger drawn down the list from its top edge. */
    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 800; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 810, 0));
    }

    private static Object firebase(DatabaseReference ref) {
        Object[] value = new Object[1];
        boolean[] read = new boolean[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitUntil("Firebase " + ref, () -> read[0]);
        return value[0];
    }
}
