/*
 * Writes short values as decimal text, one per line, to a file in an AE100 folder under external
 * storage. SetFileOutput creates the folder and opens the stream, toFileOutput appends and flushes
 * each value, and FileOutputRelease closes it; setFileOut only stores the flag and builds a
 * timestamped name.
 */
package com.talvivan.rcp;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RcpLogger {

	private boolean bFileOut = false;
	private FileOutputStream fos;
	private String strFileName;

	public String getStrFileName() {
		return strFileName;
	}
	public void setStrFileName(String strFileName) {
		this.strFileName = strFileName;
	}
	
	public void setFileOut(boolean bFileOut, String fileName) {
		this.bFileOut = bFileOut;
		
		SimpleDateFormat CurTimeFormat = new SimpleDateFormat("yyMMdd-HHmmss", Locale.KOREA);
		Date currentTime = new Date();
		// For fileName "log" this gives "log_", then the current time as yyMMdd-HHmmss, then
		// ".txt".
		setStrFileName(fileName + "_" + CurTimeFormat.format(currentTime) + ".txt");
		
	}
			
	public void SetFileOutput(boolean bEnable, String fileName){
		bFileOut = bEnable;
		if(bEnable == true){
			File file = new File(Environment.getExternalStorageDirectory() + "/AE100/");
			if(!file.exists()) {
				file.mkdirs();
			}
			File outFile;
			try {
				outFile = new File(file , fileName);
				// Without append mode an existing file of that name is overwritten; if opening
				// fails, fos keeps its previous value.
				fos = new FileOutputStream(outFile);
				Log.i("logfile", "open");
			} catch (IOException e) {
				Log.i("logfile", "err");
				e.printStackTrace();
			}
		}
	}
	
	public void FileOutputRelease(){
		if(bFileOut == true && fos != null){
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void toFileOutput(short data){
		if(fos == null){
			return;
		}
		try {
			// Negative values keep their sign, so -5 is written as "-5" plus a newline.
			String str = Integer.toString(data);
			str = str + "\n";
			fos.write(str.getBytes());
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
