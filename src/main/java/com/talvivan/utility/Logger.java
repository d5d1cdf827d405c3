/*
 * Writes strings into one log file at a time through a single stream. initFile closes any open
 * stream, creates the directory if needed and opens the named file, replacing its contents. write
 * and releaseFile do nothing when no stream is open, and I/O errors only print a stack trace.
 */
package com.talvivan.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Logger {
	FileOutputStream m_fos = null;
	public void initFile(final String path, final String fileName) {
		releaseFile();
		File dir = new File(path+"/");
		if( !dir.exists() )
		{
			dir.mkdirs();
		}
		try {
			File file = new File(dir, fileName);
			m_fos = new FileOutputStream(file);
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	public void write(String str) {
		try{
			if(m_fos != null) {
				m_fos.write(str.getBytes());
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
	public void releaseFile() {
		if(m_fos != null){
			try {
				m_fos.flush();
				m_fos.close();
			} catch(final IOException e) {
				e.printStackTrace();
			}
			m_fos = null;
		}
	}

}
