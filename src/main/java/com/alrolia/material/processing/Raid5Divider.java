/*
 * Splits a file into three parts with rotating XOR parity, so that two parts are enough to rebuild
 * it. divide creates three SplitVOs carrying the file's id and uuid. raid5Split then creates a
 * temp file per part and records its path and index in the matching SplitVO. It writes an 11-byte
 * marker to each part, followed by that part's payload. Any failure, reported or thrown, makes
 * divide return null instead of the list.
 */
package com.alrolia.material.processing;

import com.alrolia.material.util.enums.RAID5_ERROR;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.vending.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Raid5Divider
{
	FileVO fileRef;

	File cacheDir;

	public Raid5Divider( FileVO fileRef, File cacheDir )
	{
		this.fileRef = fileRef;
		this.cacheDir = cacheDir;
	}

	public List<SplitVO> divide()
	{
		ArrayList<SplitVO> splits = new ArrayList<SplitVO>( 3 );
		setupSplitList( splits );

		try {
			// raid5Split reports most failures as error codes; turning them into an IOException
			// sends them down the same null path as thrown errors.
			if(raid5Split( splits ) != RAID5_ERROR.RAID5_SPLIT_SUCCESS) {
				throw new IOException();
			}
		} catch( IOException e ) {
			e.printStackTrace();
			splits = null;
		}

		return splits;
	}

	private void setupSplitList( ArrayList<SplitVO> splits )
	{
		for( int i = 0; i < 3; i++ )
		{
			SplitVO split = new SplitVO();
			split.file_id = fileRef.id;
			split.uuid = fileRef.uuid;
			splits.add( split );
		}
	}

	private RAID5_ERROR raid5Split( ArrayList<SplitVO> splits ) throws IOException
	{
		FileInputStream inFile = null;
		FileOutputStream  outFile1 = null;
		FileOutputStream  outFile2 = null;
		FileOutputStream  outFile3 = null;

		File sourceFile = new File( fileRef.fileRef );

		File ff1 = getOutputFileAndConfigureSplit( 0, splits.get( 0 ) );
		File ff2 = getOutputFileAndConfigureSplit( 1, splits.get( 1 ) );
		File ff3 = getOutputFileAndConfigureSplit( 2, splits.get( 2 ) );

		try{
			inFile = new FileInputStream(sourceFile);
			if ( inFile==null )
				return RAID5_ERROR.RAID5_ERROR_READ_FAIL;

			// createTempFile has already made an empty file; it is deleted and reopened in append
			// mode, so each part starts empty before its marker.
			deleteFile( ff1 );
			outFile1 = new FileOutputStream( ff1, true);
			if(outFile1 == null)
				return RAID5_ERROR.RAID5_ERROR_WRITE_FAIL;
			deleteFile( ff2 );
			outFile2 = new FileOutputStream( ff2, true);
			if(outFile2 == null)
				return RAID5_ERROR.RAID5_ERROR_WRITE_FAIL;
			deleteFile( ff3 );
			outFile3 = new FileOutputStream( ff3, true);
			if(outFile3 == null)
				return RAID5_ERROR.RAID5_ERROR_WRITE_FAIL;

			try {
				outFile1.write( "RAID5_PART1".getBytes() );
				outFile2.write( "RAID5_PART2".getBytes() );
				outFile3.write( "RAID5_PART3".getBytes() );

				List<Byte> p1 = new ArrayList<Byte>();
				List<Byte> p2 = new ArrayList<Byte>();
				List<Byte> p3 = new ArrayList<Byte>();

				byte[] aBuffer = new byte[2];
				byte[] aDes = new byte[1];

				int i = 0;
				int nPairNo = 0;
				byte[] sourceFileBytes = new byte[ (int) sourceFile.length() ];
				inFile.read(sourceFileBytes);

				// Bytes are taken in pairs, and an odd-length source pads the last pair with 0.
				// Each pair adds one byte to every part, so a 5-byte source gives 3 pairs and 11 +
				// 3 bytes per part.
				while( i < sourceFileBytes.length )
				{
					aBuffer[0] = sourceFileBytes[i++];
					if( i < sourceFileBytes.length )
						aBuffer[1] = sourceFileBytes[i++];
					else
						aBuffer[1] = 0;
					// The parity byte XORs the pair, so either data byte equals the other XOR
					// parity: 0x0F and 0x33 give 0x3C, and 0x3C ^ 0x33 = 0x0F.
					aDes[0] = (byte) (aBuffer[0] ^ aBuffer[1]);

					// parity position rotates across the three parts
					switch(nPairNo % 3)
					{
						// Pair 0 puts parity in the third part, pair 1 in the second and pair 2 in
						// the first; Raid5Merger relies on this exact order.
						case 0:
							p1.add( aBuffer[0] );
							p2.add( aBuffer[1] );
							p3.add( aDes[0] );
							break;

						case 1:
							p1.add( aBuffer[0] );
							p2.add( aDes[0] );
							p3.add( aBuffer[1] );
							break;

						case 2:
							p1.add( aDes[0] );
							p2.add( aBuffer[0] );
							p3.add( aBuffer[1] );
							break;
					}
					nPairNo ++;
				}

				outFile1.write( toByteArray( p1 ) );
				outFile2.write( toByteArray( p2 ) );
				outFile3.write( toByteArray( p3 ) );

			} catch(IOException ex) {
				return RAID5_ERROR.RAID5_ERROR_WRITE_FAIL;
			}

		} catch(FileNotFoundException  ex) {
			// A source that cannot be opened gives FILE_NOT_EXIST; errors while reading or writing
			// the parts give WRITE_FAIL at the inner catch.
			return RAID5_ERROR.RAID5_ERROR_FILE_NOT_EXIST;
		} finally {
			if( inFile != null ) inFile.close();
			if( outFile1 != null ) outFile1.close();
			if( outFile2 != null ) outFile2.close();
			if( outFile3 != null ) outFile3.close();
		}

		return RAID5_ERROR.RAID5_SPLIT_SUCCESS;
	}

	private File getOutputFileAndConfigureSplit( int i, SplitVO split ) throws IOException
	{
		String encodedName = Base64.encode( fileRef.filename.getBytes() );
		String subFileName = encodedName.substring( 0, Math.min( encodedName.length(), 100 ) ) + "." + i + ".";
		File output = File.createTempFile( subFileName, null, cacheDir );
		split.split = output.getAbsolutePath();
		split.splitNumber = i;
		return output;
	}

	private byte[] toByteArray( List<Byte> bb )
	{
		byte[] b = new byte[bb.size()];
		for( int i = 0; i < bb.size(); i++ )
			b[i] = bb.get( i );

		return b;
	}

	private void deleteFile( File filename )
	{
		if (filename.exists() && !filename.isDirectory())
			filename.delete();
	}
}
