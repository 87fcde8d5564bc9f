package com.alrolia.material.processing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FileMerger
{
	/**
	 * Concatenates files in list order, so the list must follow split numbering. On IOException
	 * the trace is printed and null is returned.
	 */
	public File mergeFiles( List<File> files, File mergedFile )
	{
		try( BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( mergedFile ) ) )
		{
			for( File f : files )
				writeFileToOutputstream( bos, f );
		}catch( IOException e )
		{
			e.printStackTrace();
			return null;
		}

		return mergedFile;
	}

	private void writeFileToOutputstream( BufferedOutputStream bos, File f ) throws IOException
	{
		try( BufferedInputStream mergingStream = new BufferedInputStream( new FileInputStream( f ) ) )
		{
			int c;
			while( (c = mergingStream.read()) != -1 )
				bos.write( c );
		}
	}
}
