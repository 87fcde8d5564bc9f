package com.alrolia.material.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.text.format.Formatter;
import android.widget.ListView;

import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.standin.DriveStandIn;
import com.alrolia.standin.DropboxStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The drawer lists each connected cloud with its account and usage. */
public class DrawerAccountsTest extends StandInTest {

    @Test
    public void drawerShowsEachConnectedAccountAndDropsADisconnectedOne() {
        connectDropbox("eve@example.com");
        connectGoogleDrive("eve.drive@example.com");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        app.getSharedPreferences("FileListBaseActivity", 0).edit().putBoolean("KEY_FIRST_RUN", false).commit();
        ActivityController<FileListBaseActivity> list = Robolectric.buildActivity(FileListBaseActivity.class).setup();
        ListView accounts = list.get().findViewById(R.id.drawer_accounts_list);
        waitUntil("both accounts", () -> accounts.getAdapter().getCount() == 2
                && accounts.getAdapter().getItem(0).toString().contains("\n")
                && accounts.getAdapter().getItem(1).toString().contains("\n"));

        assertEquals("Dropbox: eve\n" + usage(DropboxStandIn.ALLOCATION), accounts.getAdapter().getItem(0));
        assertEquals("Google Drive: eve.drive@example.com\n" + usage(DriveStandIn.LIMIT), accounts.getAdapter().getItem(1));

        new DBUtil().clearKeys(app);
        list.pause().resume();
        assertEquals(1, accounts.getAdapter().getCount());
    }

    private String usage(long total) {
        return app.getString(R.string.drawer_usage, Formatter.formatShortFileSize(app, 0), Formatter.formatShortFileSize(app, total));
    }
}
