/*
 * Tests the app's start under Robolectric. The splash opens the file list and finishes. On a first
 * launch the list also opens the setup wizard and sets NEW_LOGIN. A back press finishes the
 * splash. The first-run screen opens on its first page. Each test builds activities itself and
 * reads what the app started from the application's shadow queues.
 */
package com.alrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.setupWizard.WizardMain;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1, start: the splash opens the file list after 2.5 s; a first launch opens the wizard too. */
public class SplashScreenTest extends StandInTest {

    @Test
    public void startReachesTheListAndTheWizardOnAFirstLaunch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // nextStartedActivity idles the main looper for up to 20 s until something is started, and
        // fails unless it is the file list.
        Intent list = nextStartedActivity(FileListBaseActivity.class);
        // Masking the flags leaves a nonzero value only if the CLEAR_TOP bit is set.
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(splash.isFinishing());
        // Robolectric only records started services; each is run here until it stops itself,
        // before the list is built.
        runStartedServices();

        // The list is built from the very intent the splash sent, with its flags and extras.
        FileListBaseActivity activity = Robolectric.buildActivity(FileListBaseActivity.class, list).setup().get();
        assertEquals(app.getString(R.string.app_name), activity.toolbar.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.file_list));
        assertNotNull(activity.findViewById(R.id.drawer_accounts_list));
        // On this first launch the list itself starts the wizard.
        nextStartedActivity(WizardMain.class);
        assertTrue(app.getSharedPreferences("secretbeam-prefs", 0).getBoolean("NEW_LOGIN", false));

        // the first-launch flag holds once: the next start shows the list alone
        Robolectric.buildActivity(FileListBaseActivity.class).setup();
        idle();
        // Null means the second list started nothing, so no second wizard.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backOnTheSplashCancelsTheList() {
        SplashScreen cancelled = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // True from onKeyDown means the splash consumed the back key.
        assertTrue(cancelled.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(cancelled.isFinishing());

        // a splash started later: once it has opened the list, the first one's time is over too
        SplashScreen later = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitUntil("the later splash", later::isFinishing);
        // Across both splashes exactly one activity is started: the later splash's list, with none
        // from the cancelled one.
        assertEquals(FileListBaseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firstRunScreenWithoutAGoogleAccountStaysOnTheChoice() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // Child 0 is the flipper's first page; the base setup adds no Google account.
        assertEquals(0, init.getViewFlipper().getDisplayedChild());
    }
}
