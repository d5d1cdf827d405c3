/*
 * Wraps one Zebra BarCodeReader as a single shared decoder that offers barcode scanning, photo
 * capture, preview and video. Class loading picks native libraries by scan-head type and Android
 * version, and open() then attaches a reader and configures it. An isIdle flag marks whether a
 * decode or picture is outstanding: startScan and takePicture clear it, and the decode and picture
 * forwarders set it back. The decode forwarder turns the reader's length codes into BarcodeEntity
 * results for mDecodeCallback, and a license helper is opened and closed with the reader and
 * notified of each successful decode. Call open() first, because while no reader exists most
 * methods return false, -1 or "-1", or only log.
 */
package com.rscja.team.qcom.decoder;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.deviceapi.interfaces.IBarcodePhoto;
import com.rscja.deviceapi.interfaces.IBarcodePictureCallback;
import com.rscja.deviceapi.interfaces.IBarcodeVideoCallback;
import com.rscja.deviceapi.interfaces.IZebra2DSoftDecoder;
import com.rscja.team.qcom.DeviceConfiguration_qcom;
import com.rscja.team.qcom.scanhead.ScanHeadInfo;
import com.rscja.team.qcom.service.license.HelperFactory;
import com.rscja.team.qcom.service.license.LicenseHelper;
import com.rscja.team.qcom.util.LogUtil;
import com.zebra.adc.decoder.BarCodeReader;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single shared instance reached through getInstance(). Because the constructor is private, all
 * callers share one reader, one isIdle flag and one set of callbacks.
 */
public class Zebra2DDecoder extends BarcodeDecoder implements IBarcodePhoto,
        IZebra2DSoftDecoder {

	private static String TAG = "Zebra2DDecoder";
	private Context mContext;
	private BarCodeReader bcr = null;
	/**
	 * True when no decode or picture capture is pending. While it is false, startScan, setTimeOut,
	 * preview, picture and video calls are skipped, and close() also leaves it false.
	 */
	private AtomicBoolean isIdle = new AtomicBoolean(true);

	/**
	 * Receives every converted decode result except the -3 status. While it is null, results are
	 * only logged.
	 */
	private BarcodeDecoder.DecodeCallback mDecodeCallback = null;

	private IBarcodePictureCallback mPictureCallback = null;

	private IBarcodeVideoCallback mVideoCallback = null;

	private Zebra2DDecoder() {
	}

	/**
	 * Built during class initialization, before the static block below loads the native libraries.
	 * The empty constructor touches no native code.
	 */
	private static Zebra2DDecoder zebra2DWrapper = new Zebra2DDecoder();

	static {
		// Runs once when the class loads and only when isLoadLibrary is set. SE4850 gets its own
		// IAL/SDL pair, SE4750 with suffix DP gets the DP pair (SDL loaded first), and every other
		// head, SE4750 included, gets the plain IAL/SDL pair.
		if (DeviceConfiguration_qcom.isLoadLibrary) {

			LogUtil.info(TAG, "IAL  library");
			if ("SE4850".equals(ScanHeadInfo.getScanHeadType())) {
				Log.d(TAG, "2D------------- library  IAL4850 being");
				System.loadLibrary("IAL4850");
				System.loadLibrary("SDL4850");
			} else if ("SE4750".equals(ScanHeadInfo.getScanHeadType())) {

				if ("DP".equals(ScanHeadInfo.getScanHeadSuffix()) ) {
					LogUtil.info(TAG, "2D------------- library  4750 dp");
					System.loadLibrary("SDL4750DP");
					System.loadLibrary("IAL4750DP");
				}else {
					LogUtil.info(TAG, "2D------------- library  4750 sr、mr");
					System.loadLibrary("IAL");
					System.loadLibrary("SDL");
				}
			} else {

				System.loadLibrary("IAL");
				System.loadLibrary("SDL");
			}
			// Reader library by API level: above 29 uses the Camera2 build, 26 to 29 use
			// barcodereader80, 24 and 25 use barcodereader70, and anything lower uses
			// barcodereader44.
			if (Build.VERSION.SDK_INT > 29) { // Android 11 and later
				LogUtil.info(TAG, "2D------------- library  barcodereaderCam2 being");
				System.loadLibrary("barcodereaderCam2");
				LogUtil.info(TAG, "2D------------- library  barcodereaderCam2 end");
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				LogUtil.info(TAG, "2D------------- library  barcodereader80 being");
				System.loadLibrary("barcodereader80");
				LogUtil.info(TAG, "2D------------- library  barcodereader80 end");
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				System.loadLibrary("barcodereader80");
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				System.loadLibrary("barcodereader70");
			} else {
				System.loadLibrary("barcodereader44");
			}
		} else {
			LogUtil.info(TAG, "不加载so");
		}

	}

	static Zebra2DDecoder getInstance() {
		return zebra2DWrapper;
	}

	/**
	 * Set by startScan just before startDecode and read by DecodeForwarder to compute decodeTime.
	 * Until the first scan it holds the time the instance was built.
	 */
	private long scanStartTime = System.currentTimeMillis();

	/**
	 * Finds the reader whose preview sizes match the known scan engine configurations.
	 */
	private int getScannerIdFromCamera2(Context context) {
		// Probes reader indices from the highest down to 0, opening each one and comparing its
		// preview-size-values with a reference list. It returns the first index that matches, or
		// -1 if none does. For example, with 3 readers it tries 2, then 1, then 0. If
		// getNumberOfReaders throws, the count becomes 0 and the method returns -1 at once.
		int numberOfReaders;
		try {
			numberOfReaders = BarCodeReader.getNumberOfReaders();
		} catch (Exception e) {
			e.printStackTrace();
			numberOfReaders = 0;
		}
		LogUtil.debug(TAG, "all bcr Number=" + numberOfReaders);
		// Turns the count into the highest index, e.g. 3 readers gives index 2.
		numberOfReaders--;
		BarCodeReader reader = null;
		BarCodeReader.Parameters parameters = null;
		while (true) {
			if (numberOfReaders <= -1) {
				numberOfReaders = -1;
				break;
			}
			try {
				reader = BarCodeReader.open(numberOfReaders, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (reader != null) {
				// The 752x480 reference is parsed only while parameters is null. Once the 1360x960
				// fallback replaces it after a mismatch, later readers are compared with the
				// fallback list.
				if (parameters == null) {
					parameters = reader.getParametersFromString("picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120");
				}
				BarCodeReader.Parameters readerParameters = reader.getParameters();
				boolean equals = parameters.get("preview-size-values").equals(readerParameters.get("preview-size-values"));
				if (!equals) {
					parameters = reader.getParametersFromString("preview-size-values=1360x960,1360x800,1280x960,1280x720,864x480,800x480,768x432,752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;preferred-preview-size-for-video=1360x960");
					equals = parameters.get("preview-size-values").equals(readerParameters.get("preview-size-values"));
				}
				// Each probed reader is released before the match decision, so a match returns
				// only the index and no open reader.
				reader.release();
				if (equals) {
					break;
				}
			}
			numberOfReaders--;
		}
		LogUtil.debug(TAG, "scannerid=" + numberOfReaders);
		return numberOfReaders;
	}

	@Override
	public synchronized boolean open(Context context) {
		if (isOpen()) {
			LogUtil.info(TAG, "open() 扫描头已经打开!");
			return true;
		}
		LogUtil.info(TAG, "open()");
		if (context == null) {
			return false;
		}
		mContext = context;

		int apiLevel;
		try {
			apiLevel = Build.VERSION.SDK_INT;
			// Reader index follows the camera count: more than 2 cameras opens index 2, exactly 2
			// opens index 1, and 1 opens index 0. With 0 cameras nothing is opened, and the bcr
			// null check below makes open fail.
			int bcrNumber = 0;
			bcrNumber = Camera.getNumberOfCameras();
			LogUtil.info(TAG, "[open] all bcr Number1=" + bcrNumber);

			if (bcrNumber > 2) {
				bcr = BarCodeReader.open(2, context);
			} else if (bcrNumber > 1) {
				bcr = BarCodeReader.open(1, context);
			} else if (bcrNumber == 1) {
				bcr = BarCodeReader.open(0, context);
			}
		} catch (Exception e) {
			LogUtil.error(TAG, "open() Exception=" + e.toString());
			return false;
		}
		if (bcr == null) {
			LogUtil.info(TAG, "open() fail   bcr == null");
			return false;
		}

		// Registered before any scan so every decode result goes through DecodeForwarder.
		bcr.setDecodeCallback(decodeForwarder);
		// Only on API levels above 29. SE4710 and SE4850 get a 1360x800 picture size and SE4750
		// gets 1360x960, while other heads keep the reader's size. The numeric engine parameters
		// below are written only on this path.
		if (apiLevel > 29) { // Android 11 and later
			LogUtil.info(TAG, "11 设置特殊参数");
			BarCodeReader.Parameters parameters = bcr.getParameters();
			if ("SE4710".equals(ScanHeadInfo.getScanHeadType()) || "SE4850".equals(ScanHeadInfo.getScanHeadType())) {
				parameters.setPictureSize(1360, 800);
			} else if ("SE4750".equals(ScanHeadInfo.getScanHeadType()) ) {
				parameters.setPictureSize(1360, 960);
			}
			bcr.setParameters(parameters);

			// engine-specific decoder parameters
			bcr.setParameter(8600, 37);
			bcr.setParameter(8601, 1760);
			bcr.setParameter(1895, 1);
			bcr.setParameter(1896, 20);
			bcr.setParameter(1894, 1);
			bcr.setParameter(765, 0);
		}
		LogUtil.info(TAG, "open() succ");
		// The helper is fetched once and reused across later open/close cycles, but it is reopened
		// on every successful open.
		if (sessionHelper == null){
			sessionHelper = HelperFactory.getInstance().getLicenseHelper();
		}
		if (sessionHelper != null){
			sessionHelper.open(context);
		}
		// Resetting idle lets a new session scan even if the last one ended mid-decode. setOpen
		// comes last so isOpen() reports true only after setup finishes.
		isIdle.set(true);
		setOpen(true);
		return true;
	}

	@Override
	public synchronized void close() {
		LogUtil.info(TAG, "close()");
		// Acts only when a reader exists, so a second close just logs. Leaving isIdle false also
		// blocks idle-gated calls until the next open.
		if (bcr != null) {
			LogUtil.info(TAG, "close() being");
			bcr.release();
			bcr = null;
			isIdle.set(false);
			setOpen(false);
			if (sessionHelper != null){
				sessionHelper.close();
			}
			LogUtil.info(TAG, "close() succ");
		}else {
			LogUtil.info(TAG, "close bcr == null");
		}
	}

	@Override
	public boolean startHandsFree() {
		LogUtil.debug(TAG, "startHandsFree()");
		if (bcr != null) {
			// Succeeds only when the reader returns 0. With no reader it returns false.
			int ret = bcr.startHandsFreeDecode(7);
			LogUtil.debug(TAG, "startHandsFree ret= " + ret);
			if (ret == 0) {
				return true;
			}
		}
		return false;

	}

	@Override
	public boolean stopHandsFree() {
		LogUtil.debug(TAG, "stopHandsFree()");
		if (bcr == null) {
			return false;
		}
		// Stops hands-free mode by writing 0 to parameter 138, and returns true only when the
		// reader reports 0.
		int ret = bcr.setParameter(138, 0);
		LogUtil.debug(TAG, "stopHandsFree ret= " + ret);
		return ret == 0;
	}

	@Override
	public void setTimeOut(int timeOut) {
		LogUtil.debug(TAG, "setTimeOut() timeOut= " + timeOut);
		// Accepts 1 to 10 and throws for anything else, even with no reader open. The value is
		// stored times ten, so 3 writes 30 to parameter 136. It is silently ignored while the
		// decoder is busy or closed.
		if (timeOut < 1 || timeOut > 10) {
			throw new IllegalArgumentException("invalid argument!");
		}
		if (bcr != null) {
			if (isIdle.get()) {
				bcr.setParameter(136, timeOut * 10);
			}

		}
	}

	@Override
	public synchronized boolean startScan() {
		LogUtil.info(TAG, "startScan()");
		if (bcr != null) {
			// isIdle is cleared before startDecode so a second concurrent call returns false. If
			// startDecode returns non-zero, idle is restored and the call reports failure.
			if (isIdle.get()) {
				isIdle.set(false);
				LogUtil.debug(TAG, "moto scan()");

				scanStartTime = System.currentTimeMillis();
				int result = bcr.startDecode();

				LogUtil.info(TAG, "startScan()  reuslt=" + result);
				if (result == 0) {
					return true;
				} else {
					LogUtil.debug(TAG, "moto scan() fail");
					isIdle.set(true);
					return false;
				}

			} else {
				LogUtil.info(TAG, "startScan()  isIdle.get()=" + isIdle.get());
				return false;
			}

		} else {
			LogUtil.info(TAG, "startScan()  bcr==null");
			return false;
		}

	}

	@Override
	public synchronized void stopScan() {
		LogUtil.info(TAG, "stopScan()");
		if (bcr != null) {
			LogUtil.debug(TAG, "bcr.stopDecode()");
			// Marks the decoder idle right after stopDecode, without waiting for a decode
			// callback.
			bcr.stopDecode();
			isIdle.set(true);
		} else {
			LogUtil.info(TAG, "stopScan()  bcr==null");
		}

	}

	@Override
	public void setDecodeCallback(DecodeCallback callback) {
		mDecodeCallback = callback;
	}

	@Override
	public synchronized boolean setParameter(int paramNum, int paramVal) {
		LogUtil.debug(TAG, "setParameter  paramNum=" + paramNum + "  paramVal="
				+ paramVal);
		if (bcr != null) {
			// Returns true only for a reader result of 0. Failures and a missing reader both
			// return false.
			int result = bcr.setParameter(paramNum, paramVal);
			if (result == 0) {
				LogUtil.debug(TAG, "setParameter()  success");
				return true;
			} else {
				LogUtil.debug(TAG, "setParameter()  fail");
			}
		}
		return false;
	}

	@Override
	public int getNumParameter(int paramNum) {
		LogUtil.debug(TAG, "getNumParameter  paramNum=" + paramNum);
		if (bcr != null) {
			int value = bcr.getNumParameter(paramNum);
			LogUtil.debug(TAG, "getNumParameter  value=" + value);
			return value;
		}
		return -1;
	}

	@Override
	public void getLastDecImage(IBarcodeImageCallback callback) {
		// The callback gets the image bytes only when the array is non-null and non-empty.
		// Otherwise, including when no reader is open, it gets null, and a null callback receives
		// nothing.
		if (bcr != null) {
			if (getNumParameter(905) == 0) {//如果没有设置为1，所以getLastDecImage无效，这里自动设为1
				setParameter(905, 1);
			}
			byte[] bytes = bcr.getLastDecImage();
			if (bytes != null) {
				LogUtil.debug(TAG, "getLastDecImage()  data.lenng ="
						+ bytes.length);
				if (bytes.length > 0) {
					if (callback != null) {
						callback.onBarcodeImage(bytes);
						return;
					}
				}
			} else {
				LogUtil.debug(TAG, "getLastDecImage()  data = null");
			}
		}
		if (callback != null) {
			callback.onBarcodeImage(null);
		}
	}

	@Override
	public int fWUpdate(String path, boolean firstFlag, boolean secondFlag) {
		// -1 when no reader is open, otherwise the reader's own result code.
		if (bcr == null) {
			return -1;
		}
		return bcr.FWUpdate(path, firstFlag, secondFlag);
	}

	@Override
	public String getStrParameter(int paramNum) {
		LogUtil.debug(TAG, "getNumParameter  paramNum=" + paramNum);
		// Returns the string "-1" when no reader is open.
		if (bcr != null) {
			String value = bcr.getStrParameter(paramNum);
			LogUtil.debug(TAG, "getNumParameter  value=" + value);
			return value;
		}
		return "-1";
	}

	@Override
	public String getStrProperty(int propNum) {

		LogUtil.debug(TAG, "getStrProperty() propNum=" + propNum);
		if (bcr == null) {
			return "-1";
		}
		return bcr.getStrProperty(propNum);
	}

	@Override
	public boolean setParameter(int paramNum, String paramVal) {
		LogUtil.debug(TAG, "setParameter  paramNum=" + paramNum + "  paramVal="
				+ paramVal);
		if (bcr != null) {
			int result = bcr.setParameter(paramNum, paramVal);
			if (result == 0) {
				LogUtil.debug(TAG, "setParameter()  success");
				return true;
			} else {
				LogUtil.debug(TAG, "setParameter()  fail");
			}
		}
		return false;
	}

	@Override
	public void setPreviewDisplay(Surface surface) {
		// Applied only while idle. When busy or closed the surface is ignored and only a log line
		// is written.
		if (bcr != null) {
			if (isIdle.get()) {
				bcr.setPreviewDisplay2(surface);
			} else {
				LogUtil.debug(TAG, "setPreviewDisplay()  isIdle.get()==false");
			}
		} else {
			LogUtil.debug(TAG, "setPreviewDisplay()  bcr ==null");
		}

	}

	@Override
	public void startPreview() {
		if (bcr != null) {
			if (isIdle.get()) {
				bcr.startPreview();
			} else {
				LogUtil.debug(TAG, "takePicture()  isIdle.get()==false");
			}
		} else {
			LogUtil.debug(TAG, "stopPreview()  bcr ==null");
		}
	}

	@Override
	public void stopPreview() {
		if (bcr != null) {
			if (isIdle.get()) {
				bcr.stopPreview();
			} else {
				LogUtil.debug(TAG, "takePicture()  isIdle.get()==false");
			}
		} else {
			LogUtil.debug(TAG, "stopPreview()  bcr ==null");
		}
		// Sets idle even when no reader exists or the preview call was skipped, so calling
		// stopPreview also re-enables startScan.
		isIdle.set(true);
	}

	/**
	 * 拍照
	 */
	@Override
	public void takePicture(IBarcodePictureCallback callback) {
		if (bcr != null) {
			// Stays busy until PictureForwarder reports the photo. When busy or closed the
			// callback is dropped and never invoked. Each call replaces the previously stored
			// callback.
			if (isIdle.get()) {
				isIdle.set(false);
				mPictureCallback = callback;
				bcr.takePicture(pictureForwarder);
			} else {
				LogUtil.debug(TAG, "takePicture()  isIdle.get()==false");
			}
		} else {
			LogUtil.debug(TAG, "takePicture()  bcr ==null");
		}
	}

	/**
	 * 开始视频采集
	 */
	@Override
	public void startVideo(IBarcodeVideoCallback callback) {
		if (bcr != null) {
			// Starting video leaves isIdle unchanged, so scans and pictures can still begin while
			// frames are arriving.
			if (isIdle.get()) {
				mVideoCallback = callback;
				bcr.startVideoCapture(videoForwarder);
			} else {
				LogUtil.debug(TAG, "startVideo()  isIdle.get()==false");
			}
		} else {
			LogUtil.debug(TAG, "startVideo()  bcr ==null");
		}
	}

	@Override
	public void setBackgroundThreadCallback(boolean value) {
		BarCodeReader.setBackgroundThreadCallback(value);
	}

	private DecodeForwarder decodeForwarder = new DecodeForwarder();

	/**
	 * Runs inside the reader's decode callback. It sets the decoder idle, converts the reader's
	 * length into a result code and hands a BarcodeEntity to mDecodeCallback.
	 */
	class DecodeForwarder implements BarCodeReader.DecodeCallback {

		@Override
		public void onDecodeComplete(int symbology, int length, byte[] data,
									 BarCodeReader reader) {
			LogUtil.debug(TAG, "onDecodeComplete()");
			// Idle is restored on every callback, including the -3 status that is otherwise
			// ignored.
			isIdle.set(true);
			if (length == -3) {
				LogUtil.debug(TAG, "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
				return;
			}

			if (mDecodeCallback != null) {

				// Elapsed time since startScan: a scan started at 1000 ms and reported at 1350 ms
				// gives 350.
				int decodeTime = (int) (System.currentTimeMillis() - scanStartTime);
				// Result codes by length: positive gives 1 with data, 0 gives 0, -1 gives -1, and
				// any other negative except -3 gives -2, so length -2 yields code -2.
				if (length > 0) {
					// Keeps only the first length bytes of the reader's buffer.
					byte[] data2 = Arrays.copyOf(data, length);
					if (LogUtil.isDebug()) {
						LogUtil.debug(TAG, "onDecodeComplete success decodeTime="
								+ decodeTime + " symbology=" + symbology);
						LogUtil.debug(TAG, "onDecodeComplete success barcodeData="
								+ new String(data2));
					}
					// The license helper is notified only for successful decodes, not for
					// timeouts, cancels or failures.
					if (sessionHelper != null){
						sessionHelper.onDecodeSuccess();
					}
					BarcodeEntity barcodeEntity = new BarcodeEntity();
					barcodeEntity.setBarcodeBytesData(data2);
					// The text is built with the platform default charset, while the raw bytes are
					// kept beside it.
					barcodeEntity.setBarcodeData(new String(data2, 0, data2.length));
					barcodeEntity.setDecodeTime(decodeTime);
					barcodeEntity.setResultCode(1);
					barcodeEntity.setBarcodeSymbology(symbology);
					mDecodeCallback.onDecodeComplete(barcodeEntity);

				} else if (length == 0) {
					LogUtil.debug(TAG, "onDecodeComplete timeout decodeTime="
							+ decodeTime + " symbology=" + symbology);
					BarcodeEntity barcodeEntity = new BarcodeEntity(
							0, decodeTime);
					mDecodeCallback.onDecodeComplete(barcodeEntity);
				} else if (length == -1) {
					LogUtil.debug(TAG, "onDecodeComplete cancel decodeTime="
							+ decodeTime + " symbology=" + symbology);
					BarcodeEntity barcodeEntity = new BarcodeEntity(
							-1, decodeTime);
					mDecodeCallback.onDecodeComplete(barcodeEntity);
				} else {
					LogUtil.debug(TAG, "onDecodeComplete faile decodeTime="
							+ decodeTime + " symbology=" + symbology);
					BarcodeEntity barcodeEntity = new BarcodeEntity(
							-2, decodeTime);
					mDecodeCallback.onDecodeComplete(barcodeEntity);
				}
			} else {
				LogUtil.debug(TAG, "onDecodeComplete == null");
			}
		}

		/**
		 * Reader events are received and ignored.
		 */
		@Override
		public void onEvent(int event, int info, byte[] data,
							BarCodeReader reader) {

		}

	}

	private PictureForwarder pictureForwarder = new PictureForwarder();

	class PictureForwarder implements BarCodeReader.PictureCallback {

		@Override
		public void onPictureTaken(int type, int width, int height,
								   byte[] pictureData, BarCodeReader reader) {
			LogUtil.debug(TAG, "onPictureTaken()  format =" + type);
			// Idle is restored before forwarding, so the picture callback can start another
			// capture or scan.
			isIdle.set(true);
			if (mPictureCallback != null) {
				mPictureCallback.onPictureTaken(type, width, height,
						pictureData);
			}

		}

	}

	private VideoFrameForwarder videoForwarder = new VideoFrameForwarder();

	class VideoFrameForwarder implements BarCodeReader.VideoCallback {

		@Override
		public void onVideoFrame(int type, int width, int height,
								 byte[] videoFrame, BarCodeReader reader) {

			LogUtil.debug(TAG, "onVideoFrame()  format =" + type);
			// Frames are passed through unchanged with their format and size, and the idle flag is
			// not touched.
			if (mVideoCallback != null) {
				mVideoCallback.onVideoFrame(type, width, height, videoFrame);
			}

		}

	}

	/**
	 * Shared by open, close and the decode forwarder, and stays null if the factory returns no
	 * helper.
	 */
	private LicenseHelper sessionHelper = null;

}
