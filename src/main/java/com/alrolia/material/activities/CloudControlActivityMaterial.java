/*
 * Shows used and total storage for each linked cloud and a pie chart of combined free versus used
 * space. onCreate counts into loaderNeeded the clouds that are available and not premium-locked,
 * then starts one AsyncTask per such cloud. Each task fetches quota off the main thread and, in
 * onPostExecute, stores the cloud's total and free bytes in its fields, fills its labels and calls
 * finishedLoading. When the completion count reaches loaderNeeded, setUpPieGraph sums all
 * per-cloud fields and draws the chart, so the order in which tasks finish does not matter.
 */
package com.alrolia.material.activities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.SpaceUsage;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.onedrive.sdk.extensions.Drive;
import com.alrolia.R;
import com.alrolia.AlroLiaApp;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDAuthVO;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.util.AvailabilityUtil;
import com.alrolia.material.util.AvailabilityUtilFactory;
import com.alrolia.material.util.Toolbox;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.premium.PremiumData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CloudControlActivityMaterial extends BaseActivity {

	private final String ACTIVITY_NAME = "Cloud Control";

	// Dropbox api
	private DbxClientV2 dbApi;
	// Dropbox variables
	private Long dropboxTotal;
	/**
	 * Bytes from the Dropbox individual allocation; stays 0 when Dropbox is unavailable or its
	 * request fails.
	 */
	private Long dropboxFree;

	// Google drive variables
	private Long googleDriveTotal;
	/**
	 * Drive storage limit minus usage, in bytes.
	 */
	private Long googleDriveFree;

	// Onedrive variables
	private Long onedriveTotal;
	/**
	 * Quota total minus used, in bytes, set by GetOnedriveInfoTask.
	 */
	private Long onedriveFree;

	// Boxcloud variables
	private Long boxcloudTotal;
	/**
	 * Space amount minus space used from the Box user, in bytes.
	 */
	private Long boxcloudFree;

	// Google drive auth constants
	private static final List<String> SCOPES = Arrays
			.asList(new String[] { DriveScopes.DRIVE });

	/**
	 * Clouds that have reported back; finishedLoading compares it with loaderNeeded, which
	 * onCreate fixes before any task can report.
	 */
	private int loaderFinished = 0;
	private int loaderNeeded = 0;;

	private PieChart pieChart = null;
	private ActionBar actionbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_control_material);
		// Fills BaseActivity's toolbar field so the inherited setTitle(String) below reaches the
		// toolbar.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.app_name);
			setSupportActionBar(toolbar);
		}
		setTitle(ACTIVITY_NAME);
		if (getSupportActionBar() != null) {
			actionbar = getSupportActionBar();
		}
		actionbar.setDisplayHomeAsUpEnabled(true);

		// prepare values for usage calculation
		googleDriveFree = 0L;
		// Starting every cloud at 0 lets setUpPieGraph sum all eight Long fields without unboxing
		// a null, and keeps clouds that never load out of the totals.
		dropboxFree = 0L;

		googleDriveTotal = 0L;
		dropboxTotal = 0L;

		onedriveTotal = 0L;
		onedriveFree = 0L;

		boxcloudTotal = 0L;
		boxcloudFree = 0L;

		pieChart = (PieChart) findViewById(R.id.pieChart);

		// Values are shown as shares of the chart total, so the two slices read as free and used
		// percentages.
		pieChart.setUsePercentValues(true);
		pieChart.setDescription("");
		pieChart.setDrawHoleEnabled(true);
		pieChart.setHoleColorTransparent(true);
		pieChart.setTransparentCircleColor(Color.WHITE);

		// The hole radius is a percentage of the chart radius, leaving room for the centre text
		// set in setUpPieGraph.
		pieChart.setHoleRadius(58f);
		pieChart.setHighlightPerTapEnabled(true);

		// count the loaders needed for the available clouds; a premium-locked cloud gets no loader
		for (Clouds currentCloud : Clouds.values()) {
			AvailabilityUtil util = AvailabilityUtilFactory
					.getAvailabilityUtil(currentCloud);
			// OneDrive and Box count only when PremiumData makes them visible under the keys
			// skydrive and boxCloud, the same checks that guard their tasks below, so loaderNeeded
			// equals the number of finishedLoading calls that follow.
			boolean locked = (currentCloud == Clouds.ONEDRIVE && !PremiumData.getInstance().getCloudVisibility("skydrive", this))
					|| (currentCloud == Clouds.BOXCLOUD && !PremiumData.getInstance().getCloudVisibility("boxCloud", this));
			if (util.isAvailable(this) && !locked) {
				loaderNeeded++;
			}
		}

		// OneDrive
		if (PremiumData.getInstance().getCloudVisibility("skydrive", this)) {
			// if premium-locked cloud is not premium anymore, hide locker and
			// display data
			LinearLayout odWrapper = (LinearLayout) findViewById(R.id.od_premium_wrapper);
			ImageView odlocker = (ImageView) odWrapper.findViewById(R.id.od_locked_view);
			TextView odLabelUsed = (TextView) odWrapper.findViewById(R.id.od_label_used);
			TextView odLabelTotal = (TextView) odWrapper.findViewById(R.id.od_label_total);
			// Hides the lock icon and shows the used and total labels that GetOnedriveInfoTask
			// fills in.
			odlocker.setVisibility(View.GONE);
			odLabelUsed.setVisibility(View.VISIBLE);
			odLabelTotal.setVisibility(View.VISIBLE);
			if (AvailabilityUtilFactory.getAvailabilityUtil(Clouds.ONEDRIVE)
					.isAvailable(this)) {
				new GetOnedriveInfoTask().execute();

			}
		}

		// BoxCloud
		if (PremiumData.getInstance().getCloudVisibility("boxCloud", this)) {
			// if premium-locked cloud is not premium anymore, hide locker and
			// display data
			LinearLayout bcWrapper = (LinearLayout) findViewById(R.id.boxcloud_premium_wrapper);
			ImageView bcLocker = (ImageView) bcWrapper.findViewById(R.id.boxcloud_locked_view);
			TextView bcLabelUsed = (TextView) bcWrapper.findViewById(R.id.boxcloud_label_used);
			TextView bcLabelTotal = (TextView) bcWrapper.findViewById(R.id.boxcloud_label_total);
			bcLocker.setVisibility(View.GONE);
			bcLabelUsed.setVisibility(View.VISIBLE);
			bcLabelTotal.setVisibility(View.VISIBLE);
			if (AvailabilityUtilFactory.getAvailabilityUtil(Clouds.BOXCLOUD)
					.isAvailable(this)) {
				// With no Box user there is no quota to read, so the cloud is marked finished at
				// once; otherwise loaderFinished could never reach loaderNeeded.
				if (AlroLiaApp.getBoxSession(this).getUser() != null) {
					new GetBoxCloudInfoTask().execute();
				}else{
					finishedLoading();
				}
			}
		}

		pieChart.getLegend().setEnabled(false);

		if (AvailabilityUtilFactory.getAvailabilityUtil(Clouds.DROPBOX).isAvailable(this)) {

			DBUtil dbUtil = new DBUtil();
			String token = dbUtil.getToken(this);
			DbxRequestConfig config = new DbxRequestConfig("alrolia");
			// dbApi is set before the task starts because GetDropboxInfoTask reads it on its
			// background thread.
			dbApi = new DbxClientV2(config, token);
			// The argument is ignored; the task takes no input.
			new GetDropboxInfoTask().execute("nothing");

		}

		if (AvailabilityUtilFactory.getAvailabilityUtil(Clouds.GOOGLE_DRIVE)
				.isAvailable(this)) {
			new GetGoogleDriveInfoTask().execute("nothing");
		}

	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Puts the OneDrive logo at the start of the odlogoView label, with its bottom bound at
		// the label's measured height.
		TextView label = (TextView) findViewById(R.id.odlogoView);
		Drawable logo = getResources().getDrawable(R.drawable.onedrive_small);
		logo.setBounds(0, 0, 0, label.getMeasuredHeight());
		label.setCompoundDrawables(logo, null, null, null);

	}

	// Custom Synchronization Methods

	private synchronized void finishedLoading() {
		// The tasks call this from onPostExecute on the main thread, and onCreate calls it
		// directly for Box; synchronized also guards the counter. The equality test fires once, on
		// the last expected report: with three counted clouds, the third call draws the pie.
		loaderFinished++;
		if (loaderFinished == loaderNeeded) {
			setUpPieGraph();
		}
	};

	// Button Actions

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate acts like the back button.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/*
	 * task for getting microsoft onedrive data in the background
	 */

	private class GetOnedriveInfoTask extends AsyncTask<Void, Integer, Drive> {

		@Override
		protected Drive doInBackground(Void... params) {
			// Fetches the default drive, whose quota carries total and used bytes.
			return AlroLiaApp.getOneDriveClient().getDrive().buildRequest()
                    .get();
		}

		@Override
		protected void onPostExecute(Drive result) {
			if (result != null) {
				onedriveTotal = result.quota.total;
				// Free is total minus used, and used is recomputed from it below: a 5 GB total
				// with 1 GB used gives 4 GB free and 1 GB used again.
				onedriveFree = result.quota.total - result.quota.used;

				long used = onedriveTotal - onedriveFree;

				TextView labelUsed = (TextView) findViewById(R.id.od_label_used);
				labelUsed.setText(Toolbox.humanReadableByteCount(used, false)
						+ " used");
				TextView labelTotal = (TextView) findViewById(R.id.od_label_total);
				labelTotal.setText(Toolbox.humanReadableByteCount(
						onedriveTotal, false) + " total");

			}
			// Called even when no drive came back, so the completion count still advances.
			finishedLoading();
		}

	}

	/*
	 * task for getting dropbox data in the background
	 */

	private class GetDropboxInfoTask extends
			AsyncTask<String, Void, SpaceUsage> {

		@Override
		protected SpaceUsage doInBackground(String... none) {
			SpaceUsage spaceUsage = null;
			try {
				// A DbxException is printed and leaves spaceUsage null, which onPostExecute treats
				// as no data.
				spaceUsage = dbApi.users().getSpaceUsage();
			} catch (DbxException e) {
				e.printStackTrace();
			}
			return spaceUsage;

		}

		@Override
		protected void onPostExecute(SpaceUsage usage) {
			if (usage != null) {
				dropboxTotal = usage.getAllocation().getIndividualValue()
						.getAllocated();
				// Free is allocated minus used: 2 GB allocated and 0.5 GB used leave 1.5 GB free.
				dropboxFree = usage.getAllocation().getIndividualValue()
						.getAllocated()
						- usage.getUsed();

				TextView labelUsed = (TextView) findViewById(R.id.db_label_used);
				labelUsed.setText(Toolbox.humanReadableByteCount(
						usage.getUsed(), false) + " used");
				TextView labelTotal = (TextView) findViewById(R.id.db_label_total);
				labelTotal.setText(Toolbox.humanReadableByteCount(dropboxTotal,
						false) + " total");
			}
			// Counted as finished whether or not usage arrived.
			finishedLoading();
		}

	}

	/*
	 * helper class retrieving Google Drive data in an async task
	 */

	private class GetGoogleDriveInfoTask extends
			AsyncTask<String, Void, About> {
		@Override
		protected About doInBackground(String... params) {
			About result = null;
			// Google drive preparation
			GDUtil gdUtil = new GDUtil();
			GDAuthVO authVO = gdUtil.getToken(CloudControlActivityMaterial.this);
			// Without a stored Drive token no request is made and null is returned.
			if (authVO != null) {
				// Google drive auth things

				String accountName = authVO.getAccountName();

				// create credential
				GoogleAccountCredential credential = GoogleAccountCredential
						.usingOAuth2(CloudControlActivityMaterial.this, SCOPES);
				// The credential signs requests for the stored account with the full Drive scope
				// from SCOPES.
				credential.setSelectedAccountName(accountName);

				// create drive service
				com.google.api.services.drive.Drive service = new com.google.api.services.drive.Drive.Builder(
						AndroidHttp.newCompatibleTransport(),
						new GsonFactory(), credential).setApplicationName(
						"AlroLia").build();

				try {
					// Only the storageQuota field is requested, the single part onPostExecute
					// reads.
					result = service.about().get()
							.setFields("storageQuota").execute();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return result;
		}
		@Override
		protected void onPostExecute(About result) {
			if (result != null) {
				Long quotaTotal = result.getStorageQuota().getLimit();
				Long quotaUsed = result.getStorageQuota().getUsage();

				// save for pie graph
				googleDriveTotal = quotaTotal;
				// A 15 GB limit with 3 GB usage leaves googleDriveFree at 12 GB.
				googleDriveFree = googleDriveTotal - quotaUsed;

				TextView labelUsed = (TextView) findViewById(R.id.gd_label_used);
				labelUsed.setText(Toolbox.humanReadableByteCount(quotaUsed,
						false) + " used");
				TextView labelTotal = (TextView) findViewById(R.id.gd_label_total);
				labelTotal.setText(Toolbox.humanReadableByteCount(quotaTotal,
						false) + " total");
			}
			finishedLoading();
		}

	}

	private class GetBoxCloudInfoTask extends
			AsyncTask<String, Void, HashMap<String, Long>> {

		/**
		 * Keys for the two values passed from doInBackground to onPostExecute in one map.
		 */
		private static final String TAG_USED = "BC_USED";
		private static final String TAG_TOTAL = "BC_TOTAL";

		@Override
		protected HashMap<String, Long> doInBackground(String... params) {
			HashMap<String, Long> result = new HashMap<>();
			// Both values come from the Box session's current user; onCreate starts this task only
			// when that user is non-null.
			result.put(TAG_TOTAL, AlroLiaApp
					.getBoxSession(getApplicationContext()).getUser()
					.getSpaceAmount());
			result.put(TAG_USED, AlroLiaApp
					.getBoxSession(getApplicationContext()).getUser()
					.getSpaceUsed());
			return result;
		}

		@Override
		protected void onPostExecute(HashMap<String, Long> result) {
			if (result != null) {
				Long quotaTotal = result.get(TAG_TOTAL);
				Long quotaUsed = result.get(TAG_USED);
				// save for pie graph
				boxcloudTotal = quotaTotal;
				// A 10 GB space amount with 4 GB used leaves boxcloudFree at 6 GB.
				boxcloudFree = quotaTotal - quotaUsed;
				// Here the cloud is counted as finished before its labels are set, so
				// setUpPieGraph may run first; it reads only the fields assigned above.
				finishedLoading();

				TextView labelUsed = (TextView) findViewById(R.id.boxcloud_label_used);
				labelUsed.setText(Toolbox.humanReadableByteCount(quotaUsed,
						false) + " used");
				TextView labelTotal = (TextView) findViewById(R.id.boxcloud_label_total);
				labelTotal.setText(Toolbox.humanReadableByteCount(quotaTotal,
						false) + " total");

			}
		}

	}

	@Override
	protected String getToolbarTitle() {
		return ACTIVITY_NAME;
	}

	/*
	 * Creates data for the pie graph
	 */

	private void setUpPieGraph() {
		// Sums every cloud, including those left at 0: Drive 15 GB total with 12 GB free plus
		// Dropbox 2 GB with 1.5 GB free gives 17 GB total, 13.5 GB free and 3.5 GB used.
		long secureStorageTotal = googleDriveTotal + dropboxTotal
				+ onedriveTotal + boxcloudTotal;
		long secureStorageFree = googleDriveFree + dropboxFree + onedriveFree
				+ boxcloudFree;

		String ssTotalString = Toolbox.humanReadableByteCount(
				secureStorageTotal, false);
		String ssFreeString = Toolbox.humanReadableByteCount(secureStorageFree,
				false);

		long secureStorageUsed = secureStorageTotal - secureStorageFree;
		String ssUsedString = Toolbox.humanReadableByteCount(secureStorageUsed,
				false);

		pieChart.setCenterText("Total: " + ssTotalString + "\nFree: "
				+ ssFreeString + "\nUsed: " + ssUsedString);

		ArrayList<Entry> yVals = new ArrayList<Entry>();
		// Free comes first and used second, matching the green then orange colours and the labels
		// in xVals by position.
		yVals.add(new Entry(secureStorageFree, 0));
		yVals.add(new Entry(secureStorageUsed, 0));

		PieDataSet dataSet = new PieDataSet(yVals, "Storage Stats");
		// Leaves a small gap between the two slices.
		dataSet.setSliceSpace(2f);

		ArrayList<Integer> colors = new ArrayList<Integer>();

		colors.add(getResources().getColor(R.color.green));
		colors.add(getResources().getColor(R.color.orange));

		dataSet.setColors(colors);

		ArrayList<String> xVals = new ArrayList<String>();
		xVals.add("Free Space");
		xVals.add("Used Space");

		PieData data = new PieData(xVals, dataSet);
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(11f);

		pieChart.setData(data);

		// Clears any highlighted slice before redrawing.
		pieChart.highlightValues(null);

		// Redraws the chart and animates the slices in over 1400 milliseconds.
		pieChart.invalidate();
		pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
	}

}
