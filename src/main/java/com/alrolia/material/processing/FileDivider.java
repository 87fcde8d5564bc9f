/*
 * Cuts one file into a given number of consecutive byte ranges, each written to its own temp file
 * in cacheDir, and returns one SplitVO per range. divide first creates the SplitVO list, then
 * computes the range sizes, then copies the bytes in order. Each SplitVO is filled with its part's
 * path, its index and the file's uuid.
 */
package com.alrolia.material.processing;

import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.vending.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDivider
{
	FileVO fileRef;
	File cacheDir;

	public FileDivider( FileVO fileRef, File cacheDir )
	{
		this.fileRef = fileRef;
		this.cacheDir = cacheDir;
	}

	public List<SplitVO> divide( int parts, long length ) throws IOException
	{
		ArrayList<SplitVO> splits = new ArrayList<SplitVO>( parts );
		setupSplitList( splits, parts );
		// parts must be positive: with 0, the % in calculateSplitByteSizes throws
		// ArithmeticException.
		long chunkSizes[] = calculateSplitByteSizes( length, parts );

		splitFile( splits, chunkSizes );

		return splits;
	}

	private void setupSplitList( ArrayList<SplitVO> splits, int parts )
	{
		for( int i = 0; i < parts; i++ )
		{
			SplitVO split = new SplitVO();
			split.file_id = fileRef.id;
			splits.add( split );
		}
	}

	private void splitFile( ArrayList<SplitVO> splits, long[] chunkSizes ) throws IOException
	{
		File f = new File( fileRef.fileRef );
		int fileNr = 0;

		try( BufferedInputStream in = new BufferedInputStream( new FileInputStream( f ) ) )
		{
			for( long currentFileSize : chunkSizes )
			{
				// The index in the prefix keeps part names apart; createTempFile adds a unique suffix
				// and ".tmp". The encoded name is cut to 100 characters to keep within the name limit.
				String encodedName = Base64.encode( fileRef.filename.getBytes() );
				String subFileName = encodedName.substring( 0, Math.min( encodedName.length(), 100 ) ) + "." + fileNr + ".";
				File ff = File.createTempFile( subFileName, null, cacheDir );
				BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( ff ) );
				// length should not exceed the file size: past the end, read() returns -1, and
				// write(-1) stores the byte 0xFF.
				for( int currentByte = 0; currentByte < currentFileSize; currentByte++ )
				{
					out.write( in.read() );
				}
				out.close();

				splits.get( fileNr ).split = ff.getAbsolutePath();
				splits.get( fileNr ).splitNumber = fileNr;
				splits.get( fileNr ).uuid = fileRef.uuid;

				fileNr++;
			}
		}
	}

	/**
	 * Spreads the remainder over the last chunks, one byte each, so sizes differ by at most one:
	 * 10 bytes in 3 parts gives base 3, remainder 1, sizes [3, 3, 4].
	 */
	private long[] calculateSplitByteSizes( long filesize, int parts )
	{
		long[] chunks = new long[parts];
		long modulo = filesize % parts;
		long baseSize = filesize / parts;
		Arrays.fill( chunks, baseSize );

		for( int i = 0; i < modulo; i++ )
			chunks[chunks.length - 1 - i]++;

		return chunks;
	}
}
