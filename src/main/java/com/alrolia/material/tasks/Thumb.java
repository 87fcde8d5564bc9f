/*
 * Supplies a local Uri for a file's thumbnail, or for the file itself when it is audio. For
 * non-audio files getThumb first tries the cached uuid_thumb.jpg. Otherwise it downloads the
 * encrypted thumb and decrypts it, first looking up a missing thumb link in Firebase if needed. If
 * that fails, it asks FileDownloadService to fetch the whole file. getThumb returns at once with
 * the path where the file will appear, and completion is announced later through messageHandler.
 * MessageHandler receives the service's DOWNLOAD_COMPLETE, points file at the decrypted copy,
 * hands it to ThumbUploader and forwards the message to the caller. generateThumb renders a
 * picture, video or PDF thumbnail from file into the cache.
 */
package com.alrolia.material.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.google.common.io.Files;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alrolia.FirebaseRefs;
import com.alrolia.AlroLiaApp;
import com.alrolia.crypto.CryptoThumbUtil;
import com.alrolia.material.download.enums.DownloadMsgSubject;
import com.alrolia.material.fragments.recyclerUtil.FileListAdapter;
import com.alrolia.material.fragments.recyclerUtil.FileListAdapter.FILE_TYPE;
import com.alrolia.material.services.FileDownloadService;
import com.alrolia.material.upload.ThumbUploader;
import com.alrolia.model.vo.FileVO;
import com.alrolia.utils.FetchPath;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * T exists only for the handler argument. The constructor casts it to Handler, so a non-null value
 * of any other type throws ClassCastException.
 */
public class Thumb<T>
{
	private File file;
	private FileVO fileVO;
	private Context context;
	/**
	 * Receives DOWNLOAD_COMPLETE once a thumb is ready. When the caller passes null, a new Handler
	 * is created, which needs a Looper on the constructing thread.
	 */
	private Handler messageHandler;

	public Thumb(FileVO fileVO, Context context, T messageHandlerMaybe)
	{
		this.fileVO = fileVO;
		this.context = context;
		this.messageHandler = (Handler) messageHandlerMaybe;
		if (this.messageHandler == null)
			this.messageHandler = new Handler();
	}
	
	public void setFile(Uri path)
	{
		// If FetchPath yields no path, the Uri's string form is used as the path instead.
		String filePathUsed = FetchPath.getPath(context, path);
		if (TextUtils.isEmpty(filePathUsed))
			filePathUsed = path.toString();
		file = new File(filePathUsed);
	}
	
	public Uri getThumb()
	{
		// Audio gets no thumb; the Uri points at the audio file in the cache. The download starts
		// only while file is still null, so repeated calls do not download again.
		if (getFileType().equals(FileListAdapter.FILE_TYPE.AUD))
		{
			 if (file == null)
			 {
				 // The path is fixed before the download finishes, so the returned Uri may name a
				 // file that does not exist yet.
				 file = new File(context.getCacheDir() , fileVO.filename);
					/*
					 * Start the download of the audio file right away.
					 */
				FileDownloadService.startActionDownload(context, fileVO.uuid , new Messenger(new MessageHandler()));
			 }
		}
		else
		{
			//Some other file type, try to get the thumb from local cache
			File locallyCachedThumb = new File(context.getCacheDir(),fileVO.uuid + "_thumb.jpg");
			// length() returns 0 for a missing file as well, so a missing thumb and an empty thumb
			// both count as not cached.
			if (locallyCachedThumb.length() > 0)
			{
				return Uri.fromFile(locallyCachedThumb);
			}
			else
			{
				/// thumb not found in cache, download it
				file = locallyCachedThumb;
				// At this point file already names the cache path, so the Uri returned below stays
				// valid once the asynchronous branches fill the file.
				if (!TextUtils.isEmpty(fileVO.getThumbDownloadLink()))
				{
					Call<ResponseBody> call = AlroLiaApp.getApiService().downloadFile(fileVO.getThumbDownloadLink());
					call.enqueue(new Callback<ResponseBody>() {
						@Override
						public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
							try
							{
								File outputFile = new File(context.getCacheDir(),fileVO.uuid + "_thumb.jpg");
								byte[] fileBytesArray = response.body().bytes();
								CryptoThumbUtil cryUtil = new CryptoThumbUtil(context, fileVO.uuid);
								// The length check that follows takes the decrypted thumb as
								// having been written to outputFile; an empty file means
								// decryption produced nothing.
								cryUtil.decrypt(fileBytesArray, fileVO.symmetricKey , "1234567890987654");
								// A non-empty thumb notifies the caller directly. Otherwise the
								// whole file is downloaded, and a thumb is built from it through
								// MessageHandler.
								if (outputFile.length() > 0)
								{
                                    Message message = new Message();
                                    message.what = DownloadMsgSubject.DOWNLOAD_COMPLETE.getValue();
                                    messageHandler.sendMessage(message);
								}
								else
								{
									FileDownloadService.startActionDownloadAndCreateThumb(context, fileVO.uuid, new Messenger(new MessageHandler()));
								}

							}
							catch (Exception e){
								e.printStackTrace();
								// Any failure while reading or decrypting falls back to the full
								// download, which reports back through MessageHandler.
								FileDownloadService.startActionDownloadAndCreateThumb(context, fileVO.uuid, new Messenger(new MessageHandler()));
							}
						}

						@Override
						public void onFailure(Call<ResponseBody> call, Throwable t) {
							// Network failures take the same full-download fallback.
							FileDownloadService.startActionDownloadAndCreateThumb(context, fileVO.uuid, new Messenger(new MessageHandler()));
						}
					});
				}
				else
				{
					//At this point there's no thumb link yet, try to get it
					DatabaseReference tmpRef = FirebaseRefs.file(fileVO.uuid).child("thumbDownloadLink");
					tmpRef.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							String value = (String) dataSnapshot.getValue();
							if (!TextUtils.isEmpty(value))
							{
								// A non-empty value without "http" is ignored: no download starts
								// and the caller gets no message.
								if (value.contains("http"))
								{
									fileVO.setThumbDownloadLink(value);
									// On this second pass the link is set, so the download branch
									// runs; its returned Uri is dropped.
									getThumb(); //And restart the whole process
								}
							}
							else
							{
								//no thumb available
								FileDownloadService.startActionDownloadAndCreateThumb(context, fileVO.uuid, new Messenger(new MessageHandler()));
							}
						}

						// If the lookup is cancelled, no fallback starts and the caller gets no
						// message.
						@Override
						public void onCancelled(DatabaseError databaseError) {
							// not interested
						}

					});
				}
			}
		}

		// For audio, and for a thumb still being fetched, this is where the file will appear
		// rather than a file already present.
		return 	Uri.fromFile(file);
	}

    /**
     * An inner class so it can reach fileVO, context and the caller's messageHandler.
     */
    public class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == DownloadMsgSubject.DOWNLOAD_COMPLETE.getValue()) {
                // FileDownloadService places the decrypted file's path under this extra.
                String decryptedFilePath = msg.getData().getString("com.alrolia.material.services.extra.FILE_PATH");
                File decryptedFile = new File(decryptedFilePath);
                // Parsing a plain path gives a Uri without a scheme. If FetchPath finds no path
                // for it, setFile uses the string, which is that plain path.
                Uri fileUri = Uri.parse(decryptedFile.toString());
                setFile(fileUri);
                // Audio completions only update file; they are not forwarded to the caller.
                if (!getFileType().equals(FileListAdapter.FILE_TYPE.AUD)) {
                    // The incoming msg still belongs to the looper that is dispatching it, so a
                    // copy made with Message.obtain is what gets sent on after the upload starts.
                    ThumbUploader tup = new ThumbUploader(fileVO, fileUri, context);
                    tup.uploadEncryptedThumb();
                    // the thumb is made: the caller shows it
                    messageHandler.sendMessage(Message.obtain(msg));
                }
            }
        }
    }
	
	/**
	 * Requires file to be set by setFile or getThumb. The source is copied to uuid.<type> in the
	 * cache so the video and PDF readers get a path with the real extension; pictures are read
	 * from file directly.
	 */
	public void generateThumb()
	{
		File thumbFile = new File(context.getCacheDir(), fileVO.uuid + "_thumb.jpg") ;
		File fileToConvert = new File(context.getCacheDir(), fileVO.uuid + "." + fileVO.filetype.toLowerCase()) ;
		try {
			// A failed copy is only logged. Pictures still work, but video and PDF then read a
			// missing copy and produce no thumb.
			Files.copy(this.file, fileToConvert);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A missing or empty source file produces no thumb of any kind.
		if (file.length() > 0)
		{
			switch (getFileType())
			{
			case PIC:
				try {
					byte[] input = Files.toByteArray(file);
					Bitmap bmp = BitmapFactory.decodeByteArray(input, 0, input.length);
					if (bmp != null)
					{
						// Scales to a width of 400 and keeps the aspect ratio. For 1600×1200 the
						// quotient is 4.0 and the height 300; a 200×100 image is enlarged to
						// 400×200.
						double wantedWith = 400;
						double quotient = bmp.getWidth() / wantedWith;
						double newHeight = bmp.getHeight() / quotient;
						Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, (int)wantedWith, (int)newHeight, false);
						bitmapToFile(bmp2,thumbFile);
					}
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case VID:
				// Video and PDF skip the work when a thumb already exists; pictures always
				// overwrite it.
				if (thumbFile.length() <= 0)
				{
					Bitmap thumb;
					// Returns null when no frame can be decoded, in which case no file is written.
					thumb = ThumbnailUtils.createVideoThumbnail(fileToConvert.getAbsolutePath(), android.provider.MediaStore.Video.Thumbnails.MINI_KIND);
					if (thumb != null)
					bitmapToFile(thumb,thumbFile);
				}
				break;
			case PDF:
				if (thumbFile.length() <= 0)
				{
					// Only the first page is rendered.
					int pageNum = 0;
				    PdfiumCore pdfiumCore = new PdfiumCore(context);
				    try {
				        ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(Uri.fromFile(fileToConvert), "r");
				        PdfDocument pdfDocument = pdfiumCore.newDocument(fd);

				        pdfiumCore.openPage(pdfDocument, pageNum);

				        // The bitmap is sized in page points, one pixel per point, so a
				        // 612×792-point page becomes a 612×792 bitmap.
				        int width = pdfiumCore.getPageWidthPoint(pdfDocument, pageNum);
				        int height = pdfiumCore.getPageHeightPoint(pdfDocument, pageNum);
      
				        // ARGB_8888 - best quality, high memory usage, higher possibility of OutOfMemoryError
				        // RGB_565 - little worse quality, twice less memory usage
				        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageNum, 0, 0,
				                width, height);
				        bitmapToFile(bitmap,thumbFile);

				        pdfiumCore.closeDocument(pdfDocument); // important!
				    } catch(IOException ex) {
				        ex.printStackTrace();
				    }
				}				
			}
		}
	}
	
	private void bitmapToFile(Bitmap bitmap, File thumbFile)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Encodes to PNG in memory, then replaces the whole content of thumbFile. Write errors are
		// only logged.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
		byte[] bitmapdata = bos.toByteArray();
		//write the bytes in file
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(thumbFile);
			fos.write(bitmapdata);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public FILE_TYPE getFileType()
	{
		FILE_TYPE type;
		
		// Maps by lowercase file extension, so filetype must be non-null. Unknown extensions map
		// to ELSE, which generateThumb skips and getThumb handles like any other non-audio type.
		switch (fileVO.filetype.toLowerCase())
		{
		case "jpg":
		case "jpeg":
		case "png":
		case "bmp":
			type = FILE_TYPE.PIC;
			break;
		case "mp3":
		case "wav":
			type = FILE_TYPE.AUD;
			break;
		case "mp4":
		case "mkv":
		case "3gp":
		case "flv":
			type = FILE_TYPE.VID;
			break;
		case "pdf":
			type = FILE_TYPE.PDF;
			break;
		default:
			type = FILE_TYPE.ELSE;
		}
		return type;
	}
}
