/*
 * Sends a file's or folder's metadata to the backend. For files, uploadMetadata stores the FileVO
 * in the fileRef field and passes it with its splits to SyncFilesService.saveOrUpdateOnFirebase.
 * It then builds the JSON payload from that field and enqueues an asynchronous Retrofit addFile
 * call whose callbacks only log. For folders, uploadFolderMetadata stores the folder in the same
 * field and posts a smaller payload through HttpWrapper.sendJSONPost. The private builders read
 * fileRef, so each public method sets it before building.
 */
package com.alrolia.material.processing;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.alrolia.AlroLiaApp;
import com.alrolia.enums.FileStatus;
import com.alrolia.material.crypto.RSAUtil;
import com.alrolia.material.services.SyncFilesService;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.BackendHandle;
import com.alrolia.material.util.HttpWrapper;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MetadataUploader
{
	public static final String TAG = MetadataUploader.class.getSimpleName();
	private Context			context;
	/**
	 * Set by each public method and read by the JSON builders; holds the last file or folder
	 * handled.
	 */
	private FileVO			fileRef;

	public MetadataUploader(Context context)
	{
		this.context = context;
	}

	public void uploadMetadata( FileVO fileRef, List<SplitVO> splits )
	{
		this.fileRef = fileRef;

		addFileToFirebase( splits );

		JsonObject jsonSplits = createJSONSplits( splits );
		JsonObject dataObject = createJSONMessage( jsonSplits );

		Call<JsonObject> call = AlroLiaApp.getApiService().addFile( dataObject );


		// A Retrofit Call runs only once; if addFile hands back one that already ran, clone gives
		// a fresh call with the same request.
		if( call.isExecuted() )
			call = call.clone();

		call.enqueue( new Callback<JsonObject>()
		{
			@Override public void onResponse( @NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response )
			{
				// Unsuccessful statuses also arrive in onResponse but are not logged; the call is
				// cancelled after either outcome.
				if( response.isSuccessful() )
					Log.d( TAG, response.isSuccessful()  + "" );

				call.cancel();
				//TODO HANDLE ISFAILED!!!!!
			}

			@Override public void onFailure( @NonNull Call<JsonObject> call, @NonNull Throwable t )
			{
				Log.d( TAG, t.getMessage() );

				call.cancel();
			}
		} );
	}

	private void addFileToFirebase( List<SplitVO> splits )
	{
		SyncFilesService syncFilesService = new SyncFilesService();
		syncFilesService.saveOrUpdateOnFirebase( fileRef, splits, null );
	}

	public void uploadFolderMetadata( FileVO folder )
	{
		fileRef = folder;
		JsonObject dataObject = createJSONMessageForFolders();
		String res = HttpWrapper.sendJSONPost( dataObject );
		Log.d( TAG, "upload metadata response: " + res );
	}

	/**
	 * Splits are keyed by cloudType, so the payload holds one entry per cloud type; a later split
	 * with the same cloudType replaces the earlier one in the object.
	 */
	private JsonObject createJSONSplits( List<SplitVO> splits )
	{
		JsonObject jsonSplits = new JsonObject();

		for( SplitVO split : splits )
		{
			JsonObject jsonSplit = new JsonObject();
			jsonSplit.addProperty( "splitNumber", split.splitNumber );
			jsonSplit.addProperty( "cloudType", split.cloudType );
			jsonSplit.addProperty( "cloudLink", split.cloudLink );
			jsonSplit.addProperty( "uuid", split.uuid );

			jsonSplits.add( split.cloudType, jsonSplit );
		}

		return jsonSplits;
	}

	private JsonObject createJSONMessage( JsonObject jsonSplits )
	{
		AccountUtil accountUtil = new AccountUtil();
		String emailHash = AccountUtil.obtainEmailHash( context );

		JsonObject user = new JsonObject();
		user.addProperty( "email", AccountUtil.obtainPlainMail( context ) );
		user.addProperty( "token", accountUtil.obtainAccessToken( context ) );

		JsonObject data = new JsonObject();
		// The same access token goes both here and under user.token; client is set twice to the
		// same value, which leaves a single member.
		data.addProperty( "idtoken", accountUtil.obtainAccessToken( context ) );
		data.addProperty( "client", "android" );
		data.addProperty( "uuid", fileRef.uuid );
		data.addProperty( "filesize", fileRef.filesize );
		data.add( "splits", jsonSplits );
		data.addProperty( "filestatus", fileRef.filestatus.toString() );
		data.addProperty( "client", "android" );
		data.addProperty( "filetype", fileRef.filetype );
		data.addProperty( "email", "" );
		data.addProperty( "filename", fileRef.filename );
		data.addProperty( "unread_messages", "0" );
		data.addProperty( "creator", emailHash );
		data.addProperty( "dir", fileRef.dir );
		data.addProperty( "isDir", fileRef.isDir );
		data.addProperty( "raid5On", fileRef.raid5On );
		data.addProperty( "system", "android" );
		data.add( "user", user );
		// Dates go out as day.month.year hour:minute on a 24-hour clock. Unlike the folder
		// message, no default is filled in here, so addedOn and modifiedOn must already be set.
		SimpleDateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm", Locale.ENGLISH );
		data.addProperty( "addedOn", dateFormat.format( fileRef.addedOn ));
		data.addProperty( "modifiedOn", dateFormat.format( fileRef.modifiedOn ));

		//handle cryptos
		BackendHandle backendHandle = new BackendHandle( context );
		// The public keys are fetched for the creator's email hash, and RSAUtil encrypts the
		// file's symmetric key with that array; the result is sent under crypto.
		JsonArray publicKeys = backendHandle.obtainPublicKeys( emailHash );

		JsonArray encryptedKeys = RSAUtil.encryptWithPublicKeys( fileRef.symmetricKey, publicKeys );

		data.add( "crypto", encryptedKeys );

		return data;
	}

	private JsonObject createJSONMessageForFolders()
	{
		String emailHash = AccountUtil.obtainEmailHash( context );

		JsonObject data = new JsonObject();

		AccountUtil accountUtil = new AccountUtil();
		data.addProperty( "idtoken", accountUtil.obtainAccessToken( context ) );
		data.addProperty( "android", true );
		data.addProperty( "client", "android" );
		data.addProperty( "uuid", fileRef.uuid );
		data.addProperty( "email", "" );
		// Folders are always sent with status ENCRYPTED and filetype folder, and carry no splits,
		// size or crypto block.
		data.addProperty( "filestatus", FileStatus.ENCRYPTED.getName() );
		data.addProperty( "filetype", "folder" );
		data.addProperty( "unread_messages", "0" );
		data.addProperty( "filename", fileRef.filename );
		data.addProperty( "creator", emailHash );
		data.addProperty( "dir", fileRef.dir );
		data.addProperty( "isDir", fileRef.isDir );
		SimpleDateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm", Locale.ENGLISH );
		// Missing dates default to the current time, and the default is written back into the
		// FileVO, so later reads see the same value.
		if( fileRef.addedOn == null )
			fileRef.addedOn = new Date();
		if( fileRef.modifiedOn == null )
			fileRef.modifiedOn = new Date();
		data.addProperty( "addedOn", dateFormat.format( fileRef.addedOn ));
		data.addProperty( "modifiedOn", dateFormat.format( fileRef.modifiedOn ));

		return data;
	}
}
