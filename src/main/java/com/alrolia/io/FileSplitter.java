package com.alrolia.io;

import android.content.Context;
import android.util.Log;

import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.vending.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a file into two or three part files in the app cache directory, and joins numbered part
 * files back into one file.
 */
public class FileSplitter {
	private static String TAG = FileSplitter.class.toString();


	public FileSplitter() {
	}


	// Splits a file into two smaller chunks of approximately even filesize.
	public String[] twoSplit(Context context, FileVO file) throws FileNotFoundException, IOException {
		BufferedInputStream in= null;
		in = new BufferedInputStream(new FileInputStream(file.fileRef));
		File f = new File(file.fileRef);
		long fileSize = f.length();
		int currentByte = 0;

		// Chunk sizes always sum to the file size, so the loop below reads the whole input exactly
		// once; a 7-byte file gives {4, 3}.
		long[] division = divideByTwo(fileSize);
		String subFileName = null;
		BufferedOutputStream fileSplit = null;
		int subfile = 0;
		String[] splits = new String[division.length];

		// Write out part files until all is split...
		for(long chunkSize: division) {
			// The prefix is the Base64 of the filename plus the part index; createTempFile adds a
			// unique number and, with a null suffix, ".tmp".
			subFileName = Base64.encode(file.filename.getBytes()) + "." + subfile +".";
			File outputFile = File.createTempFile(subFileName, null, context.getCacheDir());
			// Create new split file
			fileSplit = new BufferedOutputStream(new FileOutputStream(outputFile));
			currentByte = 0;
			// Begin splitting routine.  Split file when the chunkSize amount is hit
			// in the original file, then move onto the next file.
			while(currentByte < chunkSize) {
				fileSplit.write(in.read());
				currentByte++;
			}
			fileSplit.close();
			splits[subfile] = outputFile.getAbsolutePath();
			subfile++;
		}
		in.close();
		return splits;
	}

	public String[] threeSplit(Context context, FileVO file) throws IOException {
		BufferedInputStream in= null;
		in = new BufferedInputStream(new FileInputStream(file.fileRef));
		File f = new File(file.fileRef);
		long fileSize = f.length();
		int currentByte = 0;

		// The remainder bytes go to the later chunks; 10 bytes give {3, 3, 4} and 11 give {3, 4,
		// 4}.
		long[] division = divideByThree(fileSize);
		String subFileName = null;
		BufferedOutputStream fileSplit = null;
		int subfile = 0;
		String[] splits = new String[division.length];

		// Write out part files until all is split...
		for(long chunkSize: division) {
			subFileName = Base64.encode(file.filename.getBytes()) + "." + subfile+".";
			File outputFile = File.createTempFile(subFileName, null, context.getCacheDir());
			// Create new split file
			fileSplit = new BufferedOutputStream(new FileOutputStream(outputFile));
			currentByte = 0;
			// Begin splitting routine.  Split file when the chunkSize amount is hit
			// in the original file, then move onto the next file.
			while(currentByte < chunkSize) {
				fileSplit.write(in.read());
				currentByte++;
			}
			fileSplit.close();
			splits[subfile] = outputFile.getAbsolutePath();
			subfile++;
		}
		in.close();
		return splits;
	}

	// Joins all part files of fileRef into a single file.
	public File join(String fileRef, List<SplitVO> splits) throws IOException {
		// A missing file also has length 0, so both a missing and an empty target are rebuilt, and
		// a non-empty file is kept unchanged.
		File result = new File(fileRef);
		Log.d(TAG,"fileref:"+ fileRef);
		if(result.length()==0){
			Log.d(FileSplitter.class.toString(), "File not existing, merging...");
			BufferedOutputStream out = null;
			BufferedInputStream in = null;
			out = new BufferedOutputStream(new FileOutputStream(fileRef));

			// Parts are read from fileRef + "-" + index, for indices 0 to size - 1; only the
			// list's size is used, not its entries.
			for(int part=0;part<splits.size();part++) {
				Log.d(TAG,"split: "+part);
				Log.d(TAG,"filesize: "+new File(fileRef+"-"+part).length());
				int currentByte = 0;

				in = new BufferedInputStream(new FileInputStream(fileRef+"-"+part));
				// Append each part file to the output file until it is
				// fully rebuilt.

				while( (currentByte = in.read()) != -1 ) {
					out.write(currentByte);
				}
				in.close();
			}
			out.close();
		} else {
			Log.d(FileSplitter.class.toString(), "File existing, skipping mergeFiles");
		}
		//cleanup partial files
		for(int i=0;i<splits.size();i++){
			boolean res = new File(fileRef+"-"+i).delete();
			Log.d(TAG,"deleting tmp files for cleanup # "+i+" "+res);
		}
		return result;
	}

	// Helper routine that counts up the number of file parts that a particular
	// filename has.
	private int getNumberParts(String baseFilename) throws IOException {
		File directory = new File(baseFilename).getAbsoluteFile().getParentFile();

		final String justFilename = new File(baseFilename).getName();
		String[] matchingFiles = directory.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				boolean result = false;
				if(name.startsWith(justFilename)) {
					String suffix = name.substring(justFilename.length());
					if(suffix.matches("^\\.\\d+$")) {
						result = true;
					}
				}
				return result;
			}
		}); 

		return matchingFiles.length;
	}

	/**
	 * For an odd input, (input - 1) / 2 + 1 rounds up and input / 2 rounds down; 7 gives 3 + 1 = 4
	 * and 3.
	 */
	private long[] divideByTwo(long input) {
		long evenSplit = 0;
		long oddSplit = 0;

		if(isEvenlyDivisible(input)) {
			evenSplit = input / 2;
			oddSplit  = input / 2;
		} else {
			evenSplit = (input-1) / 2;
			evenSplit++;

			oddSplit  = input / 2;
		}
		long[] result = {evenSplit, oddSplit};
		return result;
	}

	private long[] divideByThree(long filesize) {
		long[] result = {0,0,0};
		long remainder = filesize % 3;
		long chunkSize = filesize / 3;

		Arrays.fill(result, chunkSize);

		if(remainder == 1) {
			// Add one byte to the last chunk
			result[2]++;
		} else if(remainder == 2) {
			result[1]++;
			result[2]++;
		}
		return result;	
	}

	private boolean isEvenlyDivisible(long input) {
		return (input % 2 == 0) ? true : false;
	}

}
