package com.alrolia;

import com.alrolia.standin.Device;
import com.alrolia.standin.StandInServers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: the app under Robolectric with the device stand-ins ready and the stand-in
 * servers up, keeping their state in a fresh folder for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    @Rule
    public TemporaryFolder standInDir = new TemporaryFolder();

    @Before
    public void startStandIns() {
        System.setProperty("alrolia.standin.dir", standInDir.getRoot().getAbsolutePath());
        Device.prepare();
        StandInServers.startAll();
    }
}
