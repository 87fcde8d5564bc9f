/*
 * Downloads one split of a file into the app's files directory as "<filename>-<splitNumber>". It
 * picks the path by cloud type: the Google Drive API, no download for OneDrive, or a URL fetched
 * through the app's API service. After the download it builds CryptoParams for the merged target
 * path. On the UI thread it counts the split files that are present on disk against the split rows
 * in the database. When they all exist, it starts a MergeTask that reports to the same delegate.
 */
package com.alrolia.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.alrolia.AlroLiaApp;
import com.alrolia.crypto.CryptoParams;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDAuthVO;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.onedrive.OneDriveUtil;
import com.alrolia.storage.FileListDataSource;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The DownloadCloudLinkTask gets a DownloadCloudLinkParam object
 * which contains a split with a valid cloudLink
 * 
 * onPostExecute will check if all splits are ready and 
 * eventually send a message of completion to its delegate 
 * 
 *
 */
public class DownloadCloudLinkTask extends AsyncTask<DownloadCloudLinkParam, Integer, CryptoParams> {

	private String TAG = DownloadCloudLinkTask.class.getSimpleName();
	private DecryptDelegateInterface delegate;
	private Context ctx ;
	/**
	 * Set in doInBackground and read in onPostExecute. When several params are passed, it holds
	 * the last one's file.
	 */
	private FileVO fileRef;

	/**
	 * Full Drive scope used to build the OAuth2 credential for the Google Drive download.
	 */
	private static final List<String> SCOPES = Arrays
	        .asList(DriveScopes.DRIVE);
	
	/**
	 * Starts a DownloadCloudLinkTask
	 * 
	 * @param delegate
	 * @param ctx
	 */
	public DownloadCloudLinkTask(DecryptDelegateInterface delegate, Context ctx) {
		this.delegate = delegate;
		this.ctx = ctx;
	}

	@Override
	protected CryptoParams doInBackground(DownloadCloudLinkParam... params) {
		CryptoParams cres = null;
		
		for(DownloadCloudLinkParam param : params){

			SplitVO split = param.getSplit();
			fileRef = param.getFileRef();

			String cloudLink = split.cloudLink;

			java.io.File filesDir = ctx.getFilesDir();
			// Both the merged file name and the split file name must resolve inside the files
			// directory. For example, a filename of "../a" resolves outside it, so the method
			// returns null before anything is written.
			if (!isInsideDir(filesDir, new java.io.File(filesDir, fileRef.filename))
					|| !isInsideDir(filesDir, new java.io.File(filesDir, fileRef.filename + "-" + split.splitNumber))) {
				Log.e(TAG, "Invalid file name: " + fileRef.filename);
				return null;
			}
			
			/**
			 * CASE 1: Google Drive download
			 */
			switch (split.cloudType){
			// A switch on a String needs GDUtil.CLOUD_TYPE and OneDriveUtil.CLOUD_TYPE to be
			// compile-time constants, and it matches them case-sensitively.
			case GDUtil.CLOUD_TYPE:
				Log.d(TAG, "Downloading split " + split.splitNumber + " from GDrive");	
				GDUtil gdUtil = new GDUtil();
				// Without a stored Google Drive token the split cannot be fetched, so the whole
				// task returns null.
				GDAuthVO authVO = gdUtil.getToken(ctx);
				if(authVO == null){
					return null;
				}
				authVO.getToken();
				String accountName = authVO.getAccountName();
			
				GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(ctx,	SCOPES);
			    credential.setSelectedAccountName(accountName);
	
			    Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), 
						    	new GsonFactory(), credential)
						    	.setApplicationName("AlroLia").build();
	
			    try {
	
			        // For Drive splits, cloudLink holds the Drive file id. The metadata is fetched
			        // first because the actual bytes are read from its web content link.
			        File file = service.files().get(split.cloudLink).execute();
	
			        HttpResponse resp = service.getRequestFactory().buildGetRequest(new GenericUrl(file.getWebContentLink())).execute();

					java.io.File splitLocation = new java.io.File(ctx.getFilesDir(), fileRef.filename + "-" + split.splitNumber);

					// split.split is changed on the caller's SplitVO object to point at the local
					// copy.
					split.split = splitLocation.getAbsolutePath();

					FileUtils.copyInputStreamToFile(resp.getContent(), splitLocation);
			        file.getWebContentLink(); 
			    } catch (IOException e) {
			        e.printStackTrace();
			        return null;
			    }
				break;
			// OneDrive splits are only logged here and no file is written. They still fall through
			// to the CryptoParams built below.
			case OneDriveUtil.CLOUD_TYPE:
				Log.d(TAG, "Split " + split.splitNumber + " of type onedrive -> downloading");
			    break;
			default:
				/**
				 * CASE 2: try to download it from given URL 
				 */
				String downloadLink = "";
				Response<ResponseBody> response = null;

				Log.i(TAG, "Download split "+split.splitNumber+" from URL: " + split.cloudLink);

				java.io.File dir = ctx.getFilesDir();
				Log.i(DownloadCloudLinkTask.class.getName(), "Downloading file " + fileRef.filename + "-" + split.id + " to dir: " + dir);

				// Both the Drive and URL branches write to the same "<filename>-<splitNumber>"
				// name, and onPostExecute checks for that name.
				java.io.File splitLocation = new java.io.File(ctx.getFilesDir(), fileRef.filename + "-" + split.splitNumber);
				split.split = splitLocation.getAbsolutePath();

	            Call<ResponseBody> call = AlroLiaApp.getApiService().getDownloadLink(split.cloudLink);

				try {
					response = call.execute();
	
				    // Takes the URL of the final network request, which is where any redirects
				    // led.
				    downloadLink = response.raw().networkResponse().request().url().toString();

					String redirectUrl;

					if(split.cloudType.equalsIgnoreCase(DBUtil.CLOUD_TYPE)){
						redirectUrl = downloadLink.replace("www.dropbox.com", "dl.dropbox.com");
					}
					else{
						redirectUrl = split.cloudLink;
					}

					FileUtils.copyURLToFile(new URL(redirectUrl), splitLocation);
					Log.i(DownloadCloudLinkTask.class.getSimpleName(), "Downloaded " + splitLocation.length() + " bytes.");

				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				break;
			}

			// The path is the un-suffixed file name in filesDir, and MergeTask later passes it to
			// FileSplitter.join.
			cres = new CryptoParams();

			cres.setFilePath(ctx.getFilesDir() + "/"
					+ fileRef.filename);
			cres.setFileSize(fileRef.filesize);
			cres.setFileUUID(fileRef.uuid);
		}
			return cres;
	}
	
	/**
	 * checks if all splits are in local storage and if yes
	 * executes a merge
	 */
	@Override
	protected void onPostExecute(CryptoParams cres) {
		Log.i(TAG, "Downloaded file from cloudLink successfully.");
		// A null result means a download failed or was rejected, so no merge is tried.
		if (cres != null) {
			MergeParam mergeParam = new MergeParam(cres.getFilePath(), cres.getFileUUID());
			
			FileListDataSource datasource = new FileListDataSource(ctx);
			datasource.open();
			// The split count comes from the database rows for this file's uuid, not from the
			// downloaded files.
			List<SplitVO> splits = datasource.getSplitsFromFile(cres.getFileUUID());
			
			datasource.close();

			// File.length() returns 0 for a file that does not exist, so the checks below treat
			// missing and empty splits the same way.
			java.io.File split0 = new java.io.File(ctx.getFilesDir(), fileRef.filename + "-0");
			java.io.File split1 = new java.io.File(ctx.getFilesDir(), fileRef.filename + "-1");
			java.io.File split2 = null;
			if(splits.size() == 3){
				split2 = new java.io.File(ctx.getFilesDir(), fileRef.filename + "-2");
			}

			// Any count under 3 needs only parts -0 and -1. For example, with 2 split rows and
			// both files non-empty, the merge starts. If part -1 is still empty, this task only
			// logs, and a later task that finishes its own download will start the merge instead.
			if (split0.length() > 0 && split1.length() > 0 && splits.size() < 3) {
				Log.d(TAG, "2 splits detected, merging..");
				// You have all files!
				// Let's merge them:
				MergeTask mergeTask = new MergeTask(ctx, delegate, cres);
				mergeTask.execute(mergeParam);
			}
			else if(splits.size() == 3 && split0.length() > 0 && split1.length() > 0 && split2.length() > 0) {
				Log.d(TAG, "3 splits detected, merging..");
				// You have all files!
				// Let's merge them:
				MergeTask mergeTask = new MergeTask(ctx, delegate, cres);
				mergeTask.execute(mergeParam);
			}
			else{
				Log.d(TAG, "arguments missing for mergeFiles");
			}
		}
	}


	/**
	 * The trailing separator keeps a sibling such as "files2" from matching the "files" prefix.
	 * Canonical paths resolve ".." and symbolic links before the comparison. An IOException is
	 * treated as "outside".
	 */
	private static boolean isInsideDir(java.io.File dir, java.io.File file) {
		try {
			String base = dir.getCanonicalPath() + java.io.File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Opens a connection to the given URL and returns its "location" header.
	 */
	private String getShareUrl(String shortUrl){
		URL inputURL;
		URLConnection conn = null;
		try {
		    inputURL=new URL(shortUrl);
		    conn = inputURL.openConnection();
		} catch (MalformedURLException e) {
		    Log.d(TAG, "Please input a valid URL");
		} catch (IOException ioe) {
		    Log.d(TAG, "Can not connect to the URL");
		}
		return conn.getHeaderField("location");
	}
}
