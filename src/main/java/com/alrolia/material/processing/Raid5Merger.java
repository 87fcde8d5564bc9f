/*
 * Rebuilds a file from two or three parts made by Raid5Divider, always reading exactly two parts
 * and regenerating the third's bytes from XOR parity. mergeFiles first calls RAID5VerifyPart1,
 * which reads each part's 11-byte marker through RAID5VerifyPart and stores the two chosen part
 * indices in partNum1 and partNum2. mergeFiles then reads those fields, so the verify call must
 * come first on the same instance. The rebuilt bytes are appended to mergedFile, which keeps any
 * content it already had.
 */
package com.alrolia.material.processing;

import com.alrolia.material.util.enums.RAID5_ERROR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Raid5Merger
{
	/**
	 * Index 0 to 2 of the lower-numbered chosen part, while partNum2 holds the higher one; both
	 * are overwritten by each successful RAID5VerifyPart1 call.
	 */
	int partNum1 = 0;
	int partNum2 = 0;

	public RAID5_ERROR mergeFiles( List<File> files, File mergedFile )
	{
		FileOutputStream outFile = null;
		FileInputStream inFile1 = null;
		FileInputStream inFile2 = null;

		try{
			outFile = new FileOutputStream( mergedFile, true );

			// Get all parts of RAID5 file
			int nVerifyResult = -1;
			if( files.size() == 3 )
				nVerifyResult = RAID5VerifyPart1( files.get( 0 ).getAbsolutePath(), files.get( 1 ).getAbsolutePath(), files.get( 2 ).getAbsolutePath() );
			else if( files.size() == 2 )
				nVerifyResult = RAID5VerifyPart1( files.get( 0 ).getAbsolutePath(), files.get( 1 ).getAbsolutePath(), null );

			if( nVerifyResult == -1 )
				return RAID5_ERROR.RAID5_ERROR_FILE_NOT_EXIST;

			// Each path is placed by its marker, so the list may hold two parts or three in any order.
			String[] szPartPath = new String[3];
			for( File f : files )
				if( RAID5VerifyPart( f.getAbsolutePath() ) != -1 )
					szPartPath[RAID5VerifyPart( f.getAbsolutePath() )] = f.getAbsolutePath();

			String szPart1 = szPartPath[partNum1];
			String szPart2 = szPartPath[partNum2];

			inFile1 = new FileInputStream(szPart1);
			if ( inFile1==null )
				return RAID5_ERROR.RAID5_ERROR_READ_FAIL;

			inFile2 = new FileInputStream(szPart2);
			if ( inFile2==null )
				return RAID5_ERROR.RAID5_ERROR_READ_FAIL;

			List<Byte> resBuffers = new ArrayList<Byte>();
			byte[] aRBuffer = new byte[1];
			byte[] aWBuffer = new byte[1];
			byte[] aDesBuffer = new byte[1];
			// Part indices sum to 0 + 1 + 2 = 3, so this is the missing one: parts 0 and 2 leave
			// 1. Two files with the same marker make both indices equal, this value 3 and no case
			// match, so nothing is written.
			int nNewPartNo = 3 - partNum1 - partNum2;

			int nBytesRead = 1;
			int nPairNo = 0;
			byte[] aSignMark = new byte[11];
			try {
				// Both markers are read only to skip them; the payload lengths below subtract the
				// same 11 bytes.
				inFile1.read(aSignMark, 0, 11);
				inFile2.read(aSignMark, 0, 11);

				byte[] sourceFileBytes = new byte[ (int) new File( szPart1 ).length() - 11 ];
				byte[] sourceFileBytes2 = new byte[ (int) new File( szPart2 ).length() - 11 ];
				inFile1.read(sourceFileBytes);
				inFile2.read(sourceFileBytes2);

				// The loop runs over the first part's payload and indexes the second with the same
				// position, so both must have equal length, as parts from one division do.
				for ( nPairNo=0; nPairNo<sourceFileBytes.length; nPairNo++ )
				{
					aWBuffer[0] = sourceFileBytes[nPairNo];
					aRBuffer[0] = sourceFileBytes2[nPairNo];

					if( nBytesRead == 0 )
						break;

					// Example: source bytes 0x0F, 0x33 at pair 0 with part index 0 missing: the
					// streams hold 0x33 and 0x3C, their XOR is 0x0F, and case 0 emits 0x0F then
					// 0x33.
					aDesBuffer[0] = ( byte )(aWBuffer[0] ^ aRBuffer[0]);

					// nNewPartNo is the part that is missing and must be rebuilt from parity
					switch ( nNewPartNo )
					{
						// inFile1 holds the lower-numbered part, inFile2 the higher. Each branch
						// emits the pair in its original order, following the rotation in
						// Raid5Divider: with part 1 missing and pair 0, the XOR stands for the
						// second data byte.
						case 0:
							if( nPairNo % 3 == 2 )
							{
								resBuffers.add( aWBuffer[0] );
								resBuffers.add( aRBuffer[0] );
							}
							else if( nPairNo % 3 == 0 )
							{
								resBuffers.add( aDesBuffer[0] );
								resBuffers.add( aWBuffer[0] );
							}
							else if( nPairNo % 3 == 1 )
							{
								resBuffers.add( aDesBuffer[0] );
								resBuffers.add( aRBuffer[0] );
							}
							break;

						case 1:
							if( nPairNo % 3 == 1 )
							{
								resBuffers.add( aWBuffer[0] );
								resBuffers.add( aRBuffer[0] );
							}
							else if( nPairNo % 3 == 0 )
							{
								resBuffers.add( aWBuffer[0] );
								resBuffers.add( aDesBuffer[0] );
							}
							else if( nPairNo % 3 == 2 )
							{
								resBuffers.add( aDesBuffer[0] );
								resBuffers.add( aRBuffer[0] );
							}
							break;

						case 2:
							if( nPairNo % 3 == 0 )
							{
								resBuffers.add( aWBuffer[0] );
								resBuffers.add( aRBuffer[0] );
							}
							else if( nPairNo % 3 == 1 )
							{
								resBuffers.add( aWBuffer[0] );
								resBuffers.add( aDesBuffer[0] );
							}
							else if( nPairNo % 3 == 2 )
							{
								resBuffers.add( aRBuffer[0] );
								resBuffers.add( aDesBuffer[0] );
							}
							break;
					}
				}


				outFile.write( toByteArray( resBuffers ) );
			} catch(IOException ex) {
				// Read failures and failures writing the result both map to READ_FAIL here, while
				// a file that cannot be opened maps to WRITE_FAIL below.
				return RAID5_ERROR.RAID5_ERROR_READ_FAIL;
			}

		} catch(FileNotFoundException ex) {
			return RAID5_ERROR.RAID5_ERROR_WRITE_FAIL;
		} finally {
			try {
				if( outFile != null ) outFile.close();
				if( inFile1 != null ) inFile1.close();
				if( inFile2 != null ) inFile2.close();
			} catch(IOException ex) {
				// the rebuilt bytes were already written unbuffered; a failed close loses nothing
			}
		}

		return RAID5_ERROR.RAID5_MERGE_SUCCESS;
	}

	/**
	 * Returns 0 when at least two of the three paths carry a valid marker, else -1. The first
	 * valid pair in path order wins: markers 2, none, 0 give partNum1 0 and partNum2 2.
	 */
	public int RAID5VerifyPart1( String szPath1, String szPath2, String szPath3 )
	{
		int nRet1 = RAID5VerifyPart( szPath1 );
		int nRet2 = RAID5VerifyPart( szPath2 );
		int nRet3 = RAID5VerifyPart( szPath3 );
		int nRet = 0;
		if( nRet1 == -1 )
		{
			if( nRet2 != -1 && nRet3 != -1 )
			{
				partNum1 = min(nRet2, nRet3);
				partNum2 = max(nRet2, nRet3);
			}
			else
				nRet = -1;
		}
		else
		{
			if( nRet2 != -1 )
			{
				partNum1 = min(nRet1, nRet2);
				partNum2 = max(nRet1, nRet2);
			}
			else if( nRet3 != -1 )
			{
				partNum1 = min(nRet1, nRet3);
				partNum2 = max(nRet1, nRet3);
			}
			else
				nRet = -1;
		}

		return nRet;
	}

	private int max(int a, int b) { if( a > b) return a; return b; }
	private int min(int a, int b) { if( a < b) return a; return b; }

	/**
	 * Maps the markers RAID5_PART1 to RAID5_PART3 to 0, 1 and 2, and gives -1 for a null path, a
	 * missing file, a directory, a read error or other leading bytes; a file shorter than 11 bytes
	 * leaves zeros and never matches.
	 */
	public int RAID5VerifyPart( String szPath1 )
	{
		if( szPath1 == null )
			return -1;

		File fp = new File( szPath1 );
		if( !fp.exists() || fp.isDirectory() )
			return -1;

		byte[] aSignMark = new byte[12];
		try( FileInputStream strm = new FileInputStream( fp ) ) {
			strm.read(aSignMark, 0, 11);

		} catch(FileNotFoundException ex) {
			return -1;
		} catch(IOException ex) {
			return -1;
		}

		if( aSignMark.length < 12 )
			return -1;


		aSignMark[11] = 0;
		String sign;
		try {
			sign = new String( aSignMark, "UTF-8" );
			sign = sign.substring(0, 11);
		} catch (StringIndexOutOfBoundsException | UnsupportedEncodingException e) {
			return -1;
		}

		if( sign.equals("RAID5_PART1") )
			return 0;
		else if( sign.equals("RAID5_PART2") )
			return 1;
		else if( sign.equals("RAID5_PART3") )
			return 2;

		return -1;
	}

	private byte[] toByteArray( List<Byte> bb )
	{
		byte[] b = new byte[bb.size()];
		for( int i=0; i<bb.size(); i++)
			b[i] = bb.get( i );

		return b;
	}

}
