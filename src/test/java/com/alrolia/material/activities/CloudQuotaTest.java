package com.alrolia.material.activities;

import static com.alrolia.material.upload.CloudSplitTransferTest.storedFile;
import static com.alrolia.material.upload.CloudSplitTransferTest.storedSplit;
import static com.alrolia.material.upload.CloudSplitTransferTest.upload;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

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
        connectDropbox("ivy@example.com");
        connectGoogleDrive("ivy@example.com");
        FileVO file = storedFile("f5");
        upload(Clouds.DROPBOX, file, storedSplit(file, 0, new byte[3000]));
        upload(Clouds.GOOGLE_DRIVE, file, storedSplit(file, 1, new byte[5000]));

        Activity control = Robolectric.buildActivity(CloudControlActivityMaterial.class).setup().get();
        PieChart pie = control.findViewById(R.id.pieChart);
        waitUntil("both quotas", () -> pie.getData() != null);

        assertEquals(size(3000) + " used", text(control, R.id.db_label_used));
        assertEquals(size(DropboxStandIn.ALLOCATION) + " total", text(control, R.id.db_label_total));
        assertEquals(size(5000) + " used", text(control, R.id.gd_label_used));
        assertEquals(size(DriveStandIn.LIMIT) + " total", text(control, R.id.gd_label_total));
        assertEquals(8000f, pie.getData().getDataSet().getYVals().get(1).getVal(), 0f);
    }

    private static String size(long bytes) {
        return Toolbox.humanReadableByteCount(bytes, false);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
