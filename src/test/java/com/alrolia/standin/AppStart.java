package com.alrolia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrolia.AlroLiaApp;
import com.alrolia.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start (not a test; README, "Start"): runs the app in Robolectric from its launcher, SplashScreen,
 * with the stand-ins up, follows the screens it opens and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.prepare();
        StandInServers.startAll();
        // Robolectric made the app before the servers were up: let it take their address
        AlroLiaApp.initAppSettings();
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        for (int shown = 0; screen != null && shown < 5; shown++) {
            print(screen);
            screen = next();
        }
    }

    /** Waits for the screen the app opens next (the splash takes 2.5 s) and brings it up. */
    private static Activity next() throws InterruptedException {
        for (int waited = 0; waited < 40; waited++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    return Robolectric.buildActivity(type, intent).setup().get();
                } catch (ClassNotFoundException e) {
                    System.out.println("opens " + intent.getComponent().getClassName() + ", which is not in the build");
                    return null;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void print(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
