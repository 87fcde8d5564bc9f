/*
 * Uploads a 3000-byte split to Dropbox and a 5000-byte split to Google Drive, opens the cloud
 * control screen and waits for its pie to get data. Each label is compared with
 * Toolbox.humanReadableByteCount of the expected byte count, so the test follows whatever unit
 * that formatter picks. The used slice must equal the sum of both uploads, 3000 + 5000 = 8000
 * bytes, with no tolerance.
 */
package com.alrolia.material.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.material.util.Toolbox;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.model.vo.FileVO;
import com.alrolia.standin.DriveStandIn;
import com.alrolia.standin.DropboxStandIn;
import com.github.mikephil.charting.charts.PieChart;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Cloud control shows each connected cloud's quota as its server counts it, and their sum in the pie. */
public class CloudQuotaTest extends StandInTest {

    @Test
    public void showsTheQuotaOfDropboxAndGoogleDrive() throws Exception {
        connectDropboxAndGoogleDrive("ivy@example.com");
        FileVO file = newStoredFile("f5");
        uploadSplit(Clouds.DROPBOX, file, newStoredSplit(file, 0, new byte[3000]));
        uploadSplit(Clouds.GOOGLE_DRIVE, file, newStoredSplit(file, 1, new byte[5000]));

        Activity control = Robolectric.buildActivity(CloudControlActivityMaterial.class).setup().get();
        PieChart pie = control.findViewById(R.id.pieChart);
        // The quotas arrive asynchronously; pie data stays null until both clouds have answered.
        waitUntil("both quotas", () -> pie.getData() != null);

        assertEquals(size(3000) + " used", textOf(control, R.id.db_label_used));
        assertEquals(size(DropboxStandIn.ALLOCATION) + " total", textOf(control, R.id.db_label_total));
        assertEquals(size(5000) + " used", textOf(control, R.id.gd_label_used));
        assertEquals(size(DriveStandIn.LIMIT) + " total", textOf(control, R.id.gd_label_total));
        assertEquals(8000f, pie.getData().getDataSet().getYVals().get(1).getVal(), 0f);
    }

    /**
     * Formats with the same helper and the same false flag for every label, so only the byte
     * counts are under test.
     */
    private static String size(long bytes) {
        return Toolbox.humanReadableByteCount(bytes, false);
    }
}
