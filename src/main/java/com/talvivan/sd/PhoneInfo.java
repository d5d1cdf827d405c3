/*
 * Locates the external SD card on Android phones and reports storage sizes. The size helpers query
 * StatFs on the external storage directory, only when its state is exactly MEDIA_MOUNTED, or on
 * the data directory, and return -1 when no directory is available. getuSDPath logs device
 * details, then picks a parser by Build.BRAND. The Samsung and LGE parsers read the text of
 * /system/etc/vold.fstab through getSystem_SDMountPath and cut a mount point out of a dev_mount
 * line. When that yields null, a fixed table keyed by brand and model supplies the path.
 */
package com.talvivan.sd;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class PhoneInfo {

	/**
	 * SDCard Mount Path 판별 클래스
	 */
	public PhoneInfo(){
		
	}
	
	/** Check if external memory is available
     * @return
     */
    public static boolean canUseExternalMemory()
    {
        // Any other state, including MEDIA_MOUNTED_READ_ONLY, counts as unavailable.
        String state = Environment.getExternalStorageState();
        if( state.equals(Environment.MEDIA_MOUNTED) )
            return true;
        else
            return false;
    }
 
    /**
     * Returns null rather than a directory whenever canUseExternalMemory is false, so callers must
     * check.
     */
    public static File getExternalMemoryMoutedPath()
    {
        if( canUseExternalMemory() )
            return Environment.getExternalStorageDirectory();
        else    
            return null;
    }
 
    public static long getExteranlMemoryAvailableSize()
    {
        File external_dir = null;
         
        // -1 marks unavailable storage, which keeps it apart from a mounted card with 0 bytes
        // free.
        if( canUseExternalMemory()==false )
        {
           return -1;
        }
        else
        {
            external_dir = getExternalMemoryMoutedPath();
             
            if(external_dir!=null)
            {
                StatFs statFs = new StatFs( external_dir.getPath() );
                long nAvailableCount = statFs.getAvailableBlocks();
                long nBlockSize = statFs.getBlockSize();
 
                // Both factors are longs, so the product does not overflow int: 1,000,000 free
                // blocks of 4096 bytes give 4,096,000,000 bytes.
                return nAvailableCount*nBlockSize;
            }
            else
                return -1;
        }
    }
 
    public static long getExteranlMemorySize()
    {
        File external_dir = null;
         
        if( canUseExternalMemory()==false )
        {
           return -1;
        }
        else
        {
            external_dir = getExternalMemoryMoutedPath();
             
            if(external_dir!=null)
            {
                StatFs statFs = new StatFs( external_dir.getPath() );
                long nTotalBlockCount = statFs.getBlockCount();
                long nBlockSize = statFs.getBlockSize();
 
                // Total capacity counts all blocks, not only free ones, with the same long
                // arithmetic and the same -1 for an unusable card.
                return nTotalBlockCount * nBlockSize;
            }
            else
                return -1;
        }
    }
     
    public static long getInternalMemoryAvailableSize()
    {
        File internal_dir = null;
        long nAvailableCount = -1;
         
        // Internal sizes need no mount check, and -1 is returned only if the data directory is
        // null.
        internal_dir = Environment.getDataDirectory();
         
        if(internal_dir!=null)
        {
            StatFs statFs = new StatFs( internal_dir.getPath() );
            nAvailableCount = statFs.getAvailableBlocks();
            long nBlockSize = statFs.getBlockSize();
             
            // nAvailableCount is reused: it first holds the block count and then the byte total.
            nAvailableCount = nAvailableCount * nBlockSize;
        }  
         
        return nAvailableCount;
    }
     
    public static long getInternalMemorySize()
    {
        File internal_dir = null;
        long nTotalCount = -1;
         
        internal_dir = Environment.getDataDirectory();
         
        if(internal_dir!=null)
        {
            StatFs statFs = new StatFs( internal_dir.getPath() );
            long nTotalBlocks = statFs.getBlockCount();
            long nBlockSize = statFs.getBlockSize();
             
            nTotalCount = nTotalBlocks * nBlockSize;
        }
         
        return nTotalCount;
    }

    /**
     * Prints the Build fields, the current external storage state and the MEDIA_* constant strings
     * to standard output, so the logged state can be matched against the constants.
     */
    public void GetPhoneInfo(){
		System.out.println("############################################################");
		System.out.println("====> phoneInfoMsg :: BOARD ="+ android.os.Build.BOARD);
		System.out.println("====> phoneInfoMsg :: BRAND = "+ android.os.Build.BRAND);
		System.out.println("====> phoneInfoMsg :: DEVICE = "+ android.os.Build.DEVICE);
		System.out.println("====> phoneInfoMsg :: FINGERPRINT = "+ android.os.Build.FINGERPRINT);
		System.out.println("====> phoneInfoMsg :: HOST = "+ android.os.Build.HOST);
		System.out.println("====> phoneInfoMsg :: ID = "+ android.os.Build.ID);
		System.out.println("====> phoneInfoMsg :: MODEL = "+ android.os.Build.MODEL);
		System.out.println("====> phoneInfoMsg :: PRODUCT = "+ android.os.Build.PRODUCT);
		System.out.println("====> phoneInfoMsg :: TAGS = "+ android.os.Build.TAGS);
		System.out.println("====> phoneInfoMsg :: TIME = "+ android.os.Build.TIME);
		System.out.println("====> phoneInfoMsg :: TYPE = "+ android.os.Build.TYPE);
		System.out.println("====> phoneInfoMsg :: USER = "+ android.os.Build.USER);
		System.out.println("====> phoneInfoMsg :: FirmwareVer RELEASE = "+ android.os.Build.VERSION.RELEASE);

		System.out.println("====> phoneInfoMsg :: getExternalStorageState= "+ Environment.getExternalStorageState());
		System.out.println("====> phoneInfoMsg :: MEDIA_BAD_REMOVAL= "+ Environment.MEDIA_BAD_REMOVAL);
		System.out.println("====> phoneInfoMsg :: MEDIA_CHECKING= "+ Environment.MEDIA_CHECKING);
		System.out.println("====> phoneInfoMsg :: MEDIA_MOUNTED= "+ Environment.MEDIA_MOUNTED);
		System.out.println("====> phoneInfoMsg :: MEDIA_MOUNTED_READ_ONLY= "+ Environment.MEDIA_MOUNTED_READ_ONLY);
		System.out.println("====> phoneInfoMsg :: MEDIA_NOFS= "+ Environment.MEDIA_NOFS);
		System.out.println("====> phoneInfoMsg :: MEDIA_REMOVED= "+ Environment.MEDIA_REMOVED);
		System.out.println("====> phoneInfoMsg :: MEDIA_SHARED= "+ Environment.MEDIA_SHARED);
		System.out.println("====> phoneInfoMsg :: MEDIA_UNMOUNTABLE= "+ Environment.MEDIA_UNMOUNTABLE);
		System.out.println("====> phoneInfoMsg :: MEDIA_UNMOUNTED= "+ Environment.MEDIA_UNMOUNTED);
		System.out.println("====> phoneInfoMsg :: getExternalStorageDirectory= "+ Environment.getExternalStorageDirectory());
		System.out.println("====> phoneInfoMsg :: Path= "+ Environment.getExternalStorageDirectory().getAbsolutePath());
		System.out.println("====> phoneInfoMsg :: Path= "+ Environment.getExternalStorageDirectory().getPath());
		System.out.println("############################################################");
	}
	
	/**
	 * SD Card의 Mount Path List를 이용해서 구형 휴대폰 유형을 판별하고, SDCard Path를 구한다.
	 * 
	 * @return String path - not null
	 */
	public String getuSDPath(){
		String path =null;
		// Device details are logged before detection on every call.
		GetPhoneInfo();
    	String manufacturer = android.os.Build.BRAND;
    	
    	// compareTo returning 0 means exact, case-sensitive equality, hence the two spellings of
    	// the Samsung brand. Other brands skip the vold.fstab parsers entirely.
    	if( (manufacturer.compareTo("samsung") ==0) || (manufacturer.compareTo("Samsung") ==0) ){
		    	path = getSamSung_MountPath();
	    }else if((manufacturer.compareTo("lge") ==0 )){
	    	path = getLGE_MountPath();
	    
	    }
    // A parser returns null when its dev_mount line is missing or has an unexpected shape. The
    // fallback table then supplies a path, so the result is not null.
    if(path == null){
    	path = getSD_usrMountPath();
    }
    
    System.out.println("====> getuSDPath :: mount Path= " +path);
    System.out.println("====> getuSDPath :: mount Path= " +path);
    System.out.println("PHY] "+path+" - "+Environment.getExternalStorageDirectory().getPath());
    return path;
	}
	
	/**
	 * Each brand branch and the final else assign a path, so this method never returns null.
	 * Brands and models that are not listed get the last default of their branch.
	 */
	public String getSD_usrMountPath(){
		String path =null;
		System.out.println("====> getuSDPath :: mount search error");
		   String model = android.os.Build.MODEL;
	    	String manufacturer = android.os.Build.BRAND;
	    	
	    	if( (manufacturer.compareTo("samsung") ==0) || (manufacturer.compareTo("Samsung") ==0) ){
	    		
		    		// Models are matched exactly, and a Samsung model outside the list gets
		    		// /sdcard/external_sd.
		    		if( (model.compareTo("SHW-M110L")) == 0 ||  (model.compareTo("SHW-M110S")) == 0)
			    		path = "/sdcard/external_sd";
			    	else if(manufacturer.compareTo("SHW-M250L") == 0 || manufacturer.compareTo("SHW-M250S") == 0)
			    		path ="/sdcard/external_sd";
			    	else if(model.compareTo("SHV-E250L") ==0 || model.compareTo("SHV-E250S") ==0)
						path ="/storage/extSdCard";	
			    	else if(model.compareTo("SHV-E210L") ==0 || model.compareTo("SHV-E210S") ==0)
			    		path = "/mnt/extSdCard";
			    	else if((model.compareTo("SHW-M440S") ==0))
			    		path = "/mnt/extSdCard";
			    	else if((model.compareTo("SHV-E300L") ==0) || (model.compareTo("SHV-E300S") ==0))
			    		path = "/storage/extSdCard";
			    	else
			    		path = "/sdcard/external_sd";
		    	
		    }else if((manufacturer.compareTo("lge") ==0 )){
		    	path = "mnt/sdcard/_ExternalSD";
		    }
		else if((manufacturer.compareTo("SKY") ==0)){
				path = "mnt/sdcard/external_sd";			
			}
			else if((manufacturer.compareTo("skt_kr") ==0)){
				path = "mnt/sdcard/ext_sd";
			}else{
				path = "/sdcard/sd";
		}
		return path;
	}
	
	/**
	 * /system/etc/vold.fstab 의 내용을 읽어 반환한다.
	 * @return String content - null if reading fails
	 */
	
	public String getSystem_SDMountPath(){
	
		FileInputStream fis;
		String result = null;
		
		try{
			// Reads the whole file into one buffer sized by available() and returns it as text.
			// Any exception, such as a missing file, yields null.
			fis = new FileInputStream("/system/etc/vold.fstab");
			int available = fis.available();
			byte[] reader = new byte[available];
			char[] chBuff = new char[available];
			
			while(fis.read(reader) != -1)
				System.out.println("=============>> line = " +reader);
			for(int i =0 ; i < available; i++){
				// Each byte is cast straight to a char, with no charset decoding.
				chBuff[i] = (char) reader[i];
			}
			result = String.copyValueOf(chBuff, 0, chBuff.length);
			System.out.println(result);
			fis.close();
		}catch(Exception e){
			result = null;
			Log.i("Read","=======>Mount Path Read Fail!!");						
		}
		
		return result;
	}
	/**
	   * Model이 삼성폰인경우 SD Card Mount Path String을 return.
	  */
	public String getSamSung_MountPath(){
		String path =null;
		System.out.println("=============>> SamSung Phone ===================== ");
		String result = null;
		String str = null;
		int index1= -1;
		int index2 = -1;
		// The file text is fetched once and then searched for each label below.
		result = getSystem_SDMountPath();
			
			// The trailing space in the search key keeps it from matching the dev_mount sdcard1
			// line.
			index1= result.indexOf("dev_mount sdcard ");
			if(index1 >= 0){
				
					str = result.substring(index1+ "dev_mount sdcard ".length());
					// The remainder is cut at the next newline, leaving only the fields of that
					// one line.
					str = str.substring(0, str.indexOf("\n"));				// dev_mount sdcard ~ SDcard2 Mount 정보 추출.
		
					// auto must appear after position 0, and the mount point is then the first
					// field, up to the first space. For the line dev_mount sdcard /mnt/sdcard auto
					// /devices/x, the remainder /mnt/sdcard auto /devices/x has auto at 12 and its
					// first space at 11, giving /mnt/sdcard.
					if(str.indexOf("auto") >0){
						index2 = str.indexOf(" ");

						if(index2 > 0){
							str = str.substring(0, index2);
						}else{
							// error
							System.out.println("=============>> G3 after end index error!!");
							str = null;
							return path; 
						}
					}else{
						// error 
						while(true){
							// Without auto on the sdcard line, the first field of the dev_mount
							// sdcard1 line is used instead, with no auto check.
							int index_start = result.indexOf("dev_mount sdcard1 ");
							if(index_start >= 0){
								str = result.substring(index_start + "dev_mount sdcard1 ".length());
								str = str.substring(0, str.indexOf("\n"));				// dev_mount sdcard1 Mount 정보 추출.
								index_start = str.indexOf(" ");

								if(index_start > 0)
									str = str.substring(0, index_start);
								else{
									System.out.println("=============>> G1 end index error !!");
									str = null;
									return path;
								}
							}else{
								System.out.println("=============>> G1 start index error !!");
								str = null;
								return path;
							}

							// This break ends the loop after a single pass, so the body never
							// repeats.
							break;
						}
			
					}
			}else{
				System.out.println("=============>> G3 start index error !!");
				// No dev_mount sdcard line means null, which sends getuSDPath to the fallback
				// table.
				return null;
			}

			System.out.println("=============>> str path ==="+ str);
			System.out.println("=============>> str path ==="+ str);
		path = str;
		
		return path;
		
	}
	
	/**
	   * Model이 LGE폰인경우 SD Card Mount Path String을 return.
	  */
	
	public String getLGE_MountPath(){
		String path =null;
		System.out.println("=============>> LGE Phone ===================== ");
		String result = null;
		String str = null;
		int index1= -1;
		int index2 = -1;
		result = getSystem_SDMountPath();
			// LGE phones are parsed the same way but on the dev_mount extsdcard line. Unlike the
			// Samsung parser there is no second label to try, so a missing auto gives null.
			index1= result.indexOf("dev_mount extsdcard ");
			if(index1 >= 0){
					str = result.substring(index1+ "dev_mount extsdcard ".length());
					str = str.substring(0, str.indexOf("\n"));				// dev_mount extsdcard Mount 정보 추출.
		
					if(str.indexOf("auto") >0){
						index2 = str.indexOf(" ");
			
				
						if(index2 > 0){
							str = str.substring(0, index2);
						}else{
							// error
							System.out.println("=============>> optimous after end index error ================ ");
							return 	null;
						}
					}else{
						System.out.println("=============>> optimous auto index error ================ ");
						return 	null; // error
					}
						
			
					System.out.println("=============>> str path ==="+ str);
					System.out.println("=============>> str path ==="+ str);
				path = str;			
			}else{
				System.out.println("=============>> optimous start index error ================ ");
				return 	null; // error
			}
		
		return path;
	}
	/**
	 * Parses the dev_mount extsdcard line exactly as getLGE_MountPath does, including its log
	 * text. getuSDPath dispatches only to the Samsung and LGE parsers.
	 */
	public String getSKY_MountPath(){

			String path =null;
			System.out.println("=============>> SKY Phone ===================== ");
			String result = null;
			String str = null;
			int index1= -1;
			int index2 = -1;

			result = getSystem_SDMountPath();
			index1= result.indexOf("dev_mount extsdcard ");
			if(index1 >= 0){
					str = result.substring(index1+ "dev_mount extsdcard ".length());
					str = str.substring(0, str.indexOf("\n"));				// dev_mount extsdcard Mount 정보 추출.
		
					if(str.indexOf("auto") >0){
						index2 = str.indexOf(" ");
			
				
						if(index2 > 0){
							str = str.substring(0, index2);
						}else{
							// error
							System.out.println("=============>> optimous after end index error ================ ");
							return 	null;
						}
					}else{
						System.out.println("=============>> optimous auto index error ================ ");
						return 	null; // error
					}
						
			
					System.out.println("=============>> str path ==="+ str);
					System.out.println("=============>> str path ==="+ str);
				path = str;			
			}else{
				System.out.println("=============>> optimous start index error ================ ");
				return 	null; // error
			}
		
		return path;

	}
	
}
