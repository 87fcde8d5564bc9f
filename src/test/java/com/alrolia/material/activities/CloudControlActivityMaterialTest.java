/*
 * Opens the cloud control screen under Robolectric and checks the pie chart and the per-cloud
 * labels it fills in the background. openAndWaitForChart builds the activity, keeps it in the
 * activity field for the label checks, and polls until the chart has data, returning its entries.
 * The tests read slice 0 as the free space summed over the clouds and slice 1 as the used space.
 * One test puts 3 MiB into Dropbox. The other connects only Google Drive, stores a Dropbox token
 * the server rejects and stores OneDrive tokens.
 */
package com.alrolia.material.activities;

import static org.junit.Assert.assertEquals;

import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.onedrive.OneDriveUtil;
import com.alrolia.standin.DriveStandIn;
import com.alrolia.standin.DropboxStandIn;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.util.List;

public class CloudControlActivityMaterialTest extends StandInTest {

    private CloudControlActivityMaterial activity;

    private List<Entry> openAndWaitForChart() {
        activity = Robolectric.buildActivity(CloudControlActivityMaterial.class).setup().get();
        PieChart chart = (PieChart) activity.findViewById(R.id.pieChart);
        // getData stays null until the quotas are in, so reading the entries earlier would throw a
        // NullPointerException.
        waitUntil("the pie chart", () -> chart.getData() != null);
        return chart.getData().getDataSet().getYVals();
    }

    @Test
    public void showsUsedAndTotalOfTwoCloudsAndTheirSum() throws Exception {
        connectDropboxAndGoogleDrive("ann@example.com");
        // Uploads 3 MiB straight through the Dropbox SDK with the token DBUtil stored, so Dropbox
        // reports 3 * 1024 * 1024 bytes used before the screen opens.
        new DbxClientV2(new DbxRequestConfig("test"), new DBUtil().getToken(app)).files()
                .uploadBuilder("/part.bin").uploadAndFinish(new ByteArrayInputStream(new byte[3 * 1024 * 1024]));

        List<Entry> slices = openAndWaitForChart();
        assertEquals("3.0 MiB used", textOf(activity, R.id.db_label_used));
        assertEquals("2.0 GiB total", textOf(activity, R.id.db_label_total));
        assertEquals("0 B used", textOf(activity, R.id.gd_label_used));
        assertEquals("15.0 GiB total", textOf(activity, R.id.gd_label_total));
        long total = DropboxStandIn.ALLOCATION + DriveStandIn.LIMIT;
        // Slice 0 is both totals summed less the 3 MiB used, compared within a tolerance of 1000
        // because the entry holds a float.
        assertEquals(total - 3 * 1024 * 1024, slices.get(0).getVal(), 1e3f);
        assertEquals(3 * 1024 * 1024, slices.get(1).getVal(), 1f);
    }

    @Test
    public void drawsTheChartWhenACloudFailsOrIsLocked() {
        connectGoogleDrive("ann@example.com");
        // A stored Dropbox token that the server refuses: the chart must still be drawn, and the
        // Dropbox label falls back to the not-connected text.
        new DBUtil().storeToken(app, "dbx-revoked");
        new OneDriveUtil().storeTokens(app, "onedrive-token");

        List<Entry> slices = openAndWaitForChart();
        // Slice 0 equals the Drive limit alone, so neither the refused Dropbox token nor the
        // OneDrive tokens add anything to the total.
        assertEquals(DriveStandIn.LIMIT, slices.get(0).getVal(), 1f);
        assertEquals(0f, slices.get(1).getVal(), 0f);
        assertEquals(activity.getString(R.string.cloud_control_not_connected), textOf(activity, R.id.db_label_used));
    }
}
