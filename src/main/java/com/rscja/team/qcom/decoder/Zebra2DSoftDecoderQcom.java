/*
 * Wraps a camera-based barcode reader library as one shared decoder that opens a reader on a
 * camera index, runs decodes, pictures, video and preview, and passes parameters through to the
 * reader. Results arrive on the library's callbacks in inner adapters, which pass plain data
 * through, join segmented data, or pull records out of a framed message, then hand a BarcodeEntity
 * to the registered DecodeCallback. An atomic idle flag, shared by the API methods and the
 * adapters, keeps decode and picture requests from overlapping: startScan and takePicture claim
 * it, and the adapters, stopScan and stopPreview release it. open must succeed first; apart from
 * callback registration, each operation returns a default or only logs while no reader is open.
 * Native libraries, chosen by scan-head type, load when the class loads.
 */
package com.rscja.team.qcom.decoder;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.deviceapi.interfaces.IBarcodePhoto;
import com.rscja.deviceapi.interfaces.IBarcodePictureCallback;
import com.rscja.deviceapi.interfaces.IBarcodeVideoCallback;
import com.rscja.deviceapi.interfaces.IZebra2DSoftDecoder;
import com.rscja.team.qcom.DeviceConfiguration_qcom;
import com.rscja.team.qcom.device.license.HelperFactory;
import com.rscja.team.qcom.device.license.LicenseHelper;
import com.rscja.team.qcom.scanhead.ScanHeadInfo;
import com.rscja.team.qcom.util.LogUtil;
import com.zebra.adc.decoder.BarCodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The constructor is private and getInstance returns one static instance, so all callers share one
 * reader, one idle flag and one set of callbacks.
 */
public class Zebra2DSoftDecoderQcom extends BarcodeDecoder implements IBarcodePhoto, IZebra2DSoftDecoder {
    private static String TAG = "Zebra2DSoftDecoder_Qcom_android11";
    private static Zebra2DSoftDecoderQcom INSTANCE = new Zebra2DSoftDecoderQcom();
    private Context context;
    private BarCodeReader reader = null;
    /**
     * Busy flag, where true means no decode or picture is pending. startScan and takePicture set
     * it false before calling the reader. It goes back to true in the decode and picture adapters,
     * in stopScan, in stopPreview and after a failed startDecode. close leaves it false until the
     * next open sets it true.
     */
    private AtomicBoolean isIdle = new AtomicBoolean(true);
    private DecodeCallback decodeCallback = null;
    private IBarcodePictureCallback pictureCallback = null;
    private IBarcodeVideoCallback videoCallback = null;
    private DecodeCallbackAdapter decodeCallbackAdapter = new DecodeCallbackAdapter();
    private PictureCallbackAdapter pictureCallbackAdapter = new PictureCallbackAdapter();
    private VideoCallbackAdapter videoCallbackAdapter = new VideoCallbackAdapter();
    /**
     * Reset at each startScan; the decode adapter subtracts it from the current time to report
     * decodeTime in milliseconds, so with no earlier startScan the time counts from creation.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Fetched from HelperFactory on the first successful open and then kept; when present it is
     * told of each open, close and successful decode.
     */
    private LicenseHelper deviceHelper = null;


    /**
     * Registered on the reader in open and receives every decode result. Positive lengths carry
     * data, -3 sends nothing, and -1, 0 and any other negative length become result codes -1, 0
     * and -2 in a BarcodeEntity.
     */
    class DecodeCallbackAdapter implements BarCodeReader.DecodeCallback {

        @Override
        public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {
            LogUtil.debug(TAG, "onDecodeComplete() length=" + length + "  symbology=" + symbology);
            // The flag is released before any branch, the -3 case included, so a decode that
            // reports no result still frees the reader for the next startScan.
            isIdle.set(true);
            isIdle.set(true);
            // -3 is a multi-decode count rather than a result, so neither dispatch nor the
            // DecodeCallback runs.
            if (length == -3) {
                LogUtil.debug(TAG, "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
            } else {
                // Measured from startTime, which startScan set just before startDecode.
                int decodeTime = (int) (System.currentTimeMillis() - startTime);
                if (length > 0) {
                    // Symbology 105 data goes out unchanged.
                    if (symbology == 105) {
                        dispatchDecodeResult(data, length, symbology, decodeTime);
                    } else if (symbology == 181) {
                        if (data.length <= 4 || data[4] != (byte) 0x00) {
                            LogUtil.debug(TAG, "OnDecodeComplete: Invalid Msg Type");
                        }
                        if (data.length <= 8 || (data[5] != (byte) 0x5B) || (data[6] != (byte) 0x29) || (data[7] != (byte) 0x3E) || (data[8] != (byte) 0x1E)) {
                            LogUtil.debug(TAG, "OnDecodeComplete: Invalid Msg Header");
                        }
                        if (length > data.length || data[length - 1] != (byte) 0x04) {
                            LogUtil.debug(TAG, "OnDecodeComplete: Invalid Msg Trailer");
                        }
                        // Parsing starts at index 9, just past the header checked above. Each
                        // record whose identifier equals BarCode, ignoring case, and has data
                        // yields its own result, so one decode can give several callbacks, or none
                        // if no record matches.
                        BarcodeMessageParser fnc1Parser = new BarcodeMessageParser(data, 9);
                        String ID = new String("BarCode");
                        while (fnc1Parser.nextRecord()) {
                            if (fnc1Parser.getIdentifier().equalsIgnoreCase(ID) && fnc1Parser.getDataLength() > 0) {
                                // Skip first byte of data
                                byte[] payload = new byte[fnc1Parser.getDataLength() - 1];
                                // The copy starts one byte past dataOffset and takes dataLength-1
                                // bytes; e.g. dataOffset 40 and dataLength 6 copy bytes 41 to 45.
                                // nextRecord has already kept dataOffset+dataLength inside data.
                                System.arraycopy(data, fnc1Parser.getDataOffset() + 1, payload, 0, (fnc1Parser.getDataLength() - 1));
                                dispatchDecodeResult(payload, payload.length, symbology, decodeTime);
                            }
                        }
                    } else {
                        // Concatenate the message segments; the first byte is reported as the symbology
                        if (symbology == 153 && data.length >= 2) {
                            // Example: data {s, 2, h,h,3, x,y,z, h,h,2, p,q} reports symbology s.
                            // The first three-byte header has 3 as its third byte and copies x y
                            // z, the second has 2 and copies p q, giving xyzpq with length 5.
                            symbology = data[0];
                            int numMessageSegments = data[1];
                            int segmentLength;
                            int returnBytesIndex = 0;
                            int index = 2;
                            byte[] bytes = new byte[data.length];
                            for (int i = 0; i < numMessageSegments; i++) {
                                // A header that would run past the end stops joining, and segments
                                // already copied are kept.
                                if (index + 3 > data.length) {
                                    break;
                                }
                                segmentLength = data[index + 2];
                                index = index + 3;
                                // Bytes are signed, so a length byte of 0x80 or more reads as
                                // negative and ends joining, as does a length longer than what
                                // remains.
                                if (segmentLength < 0 || segmentLength > data.length - index) {
                                    break;
                                }
                                System.arraycopy(data, index, bytes, returnBytesIndex, segmentLength);
                                index = index + segmentLength;
                                returnBytesIndex = returnBytesIndex + segmentLength;
                            }
                            // Each copied segment used three header bytes plus the two leading
                            // bytes, so the joined count is at most data.length-2 and this
                            // terminator always lands inside bytes.
                            bytes[returnBytesIndex] = 0;
                            data = bytes;
                            length = returnBytesIndex;
                        }
                        // For joined segments the joined byte count is passed here, so the copy
                        // ends at the real data.
                        dispatchDecodeResult(data, length, symbology, decodeTime);
                    }
                } else {
                    // Status-only results are dropped with a log when no DecodeCallback is set.
                    if (decodeCallback != null) {
                        if (length == -1) {
                            LogUtil.debug(TAG, "onDecodeComplete cancel decodeTime=" + decodeTime + " symbology=" + symbology);
                            BarcodeEntity barcodeEntity = new BarcodeEntity(-1, decodeTime);
                            decodeCallback.onDecodeComplete(barcodeEntity);
                        } else if (length == 0) {
                            LogUtil.debug(TAG, "onDecodeComplete timeout decodeTime=" + decodeTime + " symbology=" + symbology);
                            BarcodeEntity barcodeEntity = new BarcodeEntity(0, decodeTime);
                            decodeCallback.onDecodeComplete(barcodeEntity);
                        } else {
                            LogUtil.debug(TAG, "onDecodeComplete faile decodeTime=" + decodeTime + " symbology=" + symbology);
                            BarcodeEntity barcodeEntity = new BarcodeEntity(-2, decodeTime);
                            decodeCallback.onDecodeComplete(barcodeEntity);
                        }
                    } else {
                        LogUtil.debug(TAG, "onDecodeComplete == null");
                    }
                }
            }
        }

        /**
         * Reader events are accepted and ignored.
         */
        @Override
        public void onEvent(int arg0, int arg1, byte[] arg2, BarCodeReader bcr) {

        }

    }

    /**
     * Copies the first length bytes, so the entity never shares the passed buffer; Arrays.copyOf
     * pads with zeros if length is larger than data. The text form decodes the same bytes with the
     * platform default charset. Result code 1 marks success, and the license helper is told before
     * the DecodeCallback runs.
     */
    private void dispatchDecodeResult(byte[] data, int length, int symbology, int decodeTime) {
        if (decodeCallback != null) {
            byte[] barcodeData = Arrays.copyOf(data, length);
            if (LogUtil.isDebug()) {
                LogUtil.debug(TAG, "onDecodeComplete success decodeTime=" + decodeTime + " symbology=" + symbology);
                LogUtil.debug(TAG, "onDecodeComplete success barcodeData=" + new String(barcodeData));
            }
            if(this.deviceHelper!=null)this.deviceHelper.onDecodeSuccess();
            BarcodeEntity barcodeEntity = new BarcodeEntity();
            barcodeEntity.setBarcodeBytesData(barcodeData);
            barcodeEntity.setBarcodeData(new String(barcodeData, 0, barcodeData.length));
            barcodeEntity.setDecodeTime(decodeTime);
            barcodeEntity.setResultCode(1);
            barcodeEntity.setBarcodeSymbology(symbology);
            decodeCallback.onDecodeComplete(barcodeEntity);
        } else {
            LogUtil.debug(TAG, "scanCallbackListener == null");
        }
    }

    /**
     * Releases the idle flag that takePicture claimed and forwards the image to the callback
     * stored by that call; with no callback the image is dropped.
     */
    class PictureCallbackAdapter implements BarCodeReader.PictureCallback {
        @Override
        public void onPictureTaken(int format, int width, int height, byte[] data, BarCodeReader bcr) {
            LogUtil.debug(TAG, "onPictureTaken()  format =" + format);
            isIdle.set(true);
            if (pictureCallback != null) {
                pictureCallback.onPictureTaken(format, width, height, data);
            }
        }
    }


    /**
     * Forwards each frame to the callback stored by startVideo and leaves the idle flag alone,
     * since startVideo never claims it.
     */
    class VideoCallbackAdapter implements BarCodeReader.VideoCallback {
        @Override
        public void onVideoFrame(int format, int width, int height, byte[] data, BarCodeReader bcr) {
            LogUtil.debug(TAG, "onVideoFrame()  format =" + format);
            if (videoCallback != null) {
                videoCallback.onVideoFrame(format, width, height, data);
            }
        }

    }

    private Zebra2DSoftDecoderQcom() {

    }

    static {
        // Libraries load only when the configuration flag allows. One head type with the DP suffix
        // loads its own pair, SDL first, and every other head loads the common pair, IAL first;
        // barcodereaderCam2 loads last in every case.
        if (DeviceConfiguration_qcom.isLoadLibrary) {
            LogUtil.info(TAG, "IAL  library");
            if ("SE4750".equals(ScanHeadInfo.getScanHeadType())) {
                if ("DP".equals(ScanHeadInfo.getScanHeadSuffix())) {
                    LogUtil.info(TAG, "2D------------- library  4750 dp");
                    System.loadLibrary("SDL4750DP");
                    System.loadLibrary("IAL4750DP");
                } else {
                    LogUtil.info(TAG, "2D------------- library  4750 sr、mr");
                    System.loadLibrary("IAL");
                    System.loadLibrary("SDL");
                }
            } else {
                System.loadLibrary("IAL");
                System.loadLibrary("SDL");
            }
            System.loadLibrary("barcodereaderCam2");
        } else {
            LogUtil.info(TAG, "不加载so");
        }
    }

    /**
     * 使用Camera2获取scannerid
     */
    private int getScannerIdFromCamera2(Context context) {
        int scannerId;
        // Tries reader ids from the highest down, opening each one and comparing its
        // preview-size-values with a reference parameter string, and returns the first id that
        // matches. If getNumberOfReaders throws, bcrNum stays 0 and the loop is skipped, giving
        // -1. With three readers and no match, ids 2, 1 and 0 are tried and -1 comes back.
        int bcrNum = 0;
        try {
            bcrNum = BarCodeReader.getNumberOfReaders();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LogUtil.debug(TAG, "all bcr Number=" + bcrNum);
        scannerId = bcrNum - 1;
        BarCodeReader barCodeReader = null;
        BarCodeReader.Parameters parameters = null;
        for (; scannerId > -1; scannerId--) {
            try {
                barCodeReader = BarCodeReader.open(scannerId, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (barCodeReader != null) {
                // The first reference is parsed once. When a reader does not match it, a second
                // reference replaces it and stays in use for all lower ids.
                if (parameters == null) {
                    String preferredPreviewSizeForVideo = "picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120";
                    parameters = barCodeReader.getParametersFromString(preferredPreviewSizeForVideo);
                }
                BarCodeReader.Parameters parameters1 = barCodeReader.getParameters();
                boolean isSameModule = parameters.get("preview-size-values").equals(parameters1.get("preview-size-values"));
                if (!isSameModule) {
                    parameters = barCodeReader.getParametersFromString("preview-size-values=1360x960,1360x800,1280x960,1280x720,864x480,800x480,768x432,752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;preferred-preview-size-for-video=1360x960");
                    isSameModule = parameters.get("preview-size-values").equals(parameters1.get("preview-size-values"));
                }
                // Every opened reader is released before the next id is tried, the matching one
                // included, so a caller must open the returned id itself.
                barCodeReader.release();
                if (isSameModule) {
                    break;
                }
            }
        }
        if (scannerId < -1) {
            scannerId = -1;
        }
        LogUtil.debug(TAG, "scannerid=" + scannerId);
        return scannerId;
    }


    /**
     * Package-private access to the single shared instance.
     */
    static Zebra2DSoftDecoderQcom getInstance() {
        return INSTANCE;

    }


    @Override
    public void setBackgroundThreadCallback(boolean enable) {
        // A static call on BarCodeReader, so it needs no open reader and is not tied to this
        // instance.
        BarCodeReader.setBackgroundThreadCallback(enable);
    }


    /**
     * 设置扫描结果回调
     */
    @Override
    public void setDecodeCallback(DecodeCallback decodeCallback) {
        // Read by the adapters at each result, so a replacement takes effect from the next result
        // delivered.
        this.decodeCallback = decodeCallback;
    }


    /**
     * 打开扫描头
     */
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
        this.context = context;
        try {
            // The index comes from the camera count, not the reader count: three or more cameras
            // open index 2, two open 1, one opens 0. With no camera the reader stays null and open
            // returns false.
            int bcrNum = Camera.getNumberOfCameras();
            LogUtil.info(TAG, "[open] all bcr Number1=" + bcrNum);
            if (bcrNum > 2) {
                reader = BarCodeReader.open(2, context);
            } else if (bcrNum > 1) {
                reader = BarCodeReader.open(1, context);
            } else if (bcrNum == 1) {
                reader = BarCodeReader.open(0, context);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "open() Exception=" + e.toString());
            return false;
        }

        if (reader != null) {
            // The decode adapter must be registered before any scan so that results reach
            // dispatchDecodeResult.
            reader.setDecodeCallback(decodeCallbackAdapter);

            // Only above API level Q. The picture size is chosen by scan-head type, and other head
            // types keep the reader's own size. Parameters 8600 to 8602 are then set, with the
            // 8601 value picked by which of two substrings the product-name property contains.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                LogUtil.info(TAG, "11 设置特殊参数");
                BarCodeReader.Parameters parameters;
                parameters = reader.getParameters();
                if ("SE4710".equals(ScanHeadInfo.getScanHeadType()) || "SE4850".equals(ScanHeadInfo.getScanHeadType())) {
                    parameters.setPictureSize(1360, 800);
                } else if ("SE4750".equals(ScanHeadInfo.getScanHeadType())) {
                    parameters.setPictureSize(1360, 960);
                }
                reader.setParameters(parameters);
                String productName = reader.getStrProperty(1).trim();
                if (productName.indexOf("4100") >= 0) {
                    reader.setParameter(8600, 0x25);
                    reader.setParameter(8601, 3200);
                } else if (productName.indexOf("5500") >= 0) {
                    reader.setParameter(8600, 0x25);
                    reader.setParameter(8601, 1680);
                } else {
                    reader.setParameter(8600, 0x25);
                    reader.setParameter(8601, 1760);
                }
                LogUtil.info(TAG, "设置特殊参数 8602");
                reader.setParameter(8602, 1);
            }

            LogUtil.info(TAG, "open() succ");
            // The helper is fetched once and reused when the reader is reopened.
            if (this.deviceHelper == null) this.deviceHelper = HelperFactory.getInstance().getHelper();
            if(this.deviceHelper!=null) this.deviceHelper.onOpen(context);
            // Undoes the busy state that close leaves behind, so scans can start again.
            isIdle.set(true);
            setOpen(true);
            return true;
        } else {
            LogUtil.info(TAG, "open() fail   bcr == null");
            return false;
        }

    }

    /**
     * 关闭扫描头
     */
    @Override
    public synchronized void close() {
        LogUtil.info(TAG, "close()");
        // With no reader open this only logs, and the helper is not told.
        if (reader != null) {
            LogUtil.info(TAG, "close() being");
            reader.release();
            reader = null;
            // The flag is left at busy so that every idle check refuses until open sets it back.
            isIdle.set(false);
            setOpen(false);
            if(this.deviceHelper!=null) this.deviceHelper.onClose();
            LogUtil.info(TAG, "close() succ");
        } else {
            LogUtil.info(TAG, "close bcr == null");
        }

    }


    /**
     * 开始扫描，需要设置DecodeCallback
     *
     * @return 正常开始扫描返回true，扫描出错返回false
     */
    @Override
    public synchronized boolean startScan() {
        LogUtil.info(TAG, "startScan()");

        if (reader != null) {
            // Allows only one decode or picture at a time. The flag is claimed before startDecode,
            // so a second call returns false; a nonzero startDecode result gives the flag back,
            // and otherwise the decode adapter does.
            if (isIdle.get()) {
                isIdle.set(false);
                LogUtil.debug(TAG, "moto scan()");
                // Set before startDecode so that the reported decodeTime includes reader start-up.
                startTime = System.currentTimeMillis();
                int reuslt = reader.startDecode();
                LogUtil.info(TAG, "startScan()  reuslt=" + reuslt);
                if (reuslt == 0) {
                    return true;
                } else {
                    LogUtil.debug(TAG, "moto scan() fail");
                    isIdle.set(true);
                    return false;
                }
            } else {
                LogUtil.info(TAG, "startScan()  isIdle.get()=" + isIdle.get());
            }
        } else {
            LogUtil.info(TAG, "startScan()  bcr==null");
        }
        return false;

    }


    /**
     * 停止扫描
     */
    @Override
    public synchronized void stopScan() {
        LogUtil.info(TAG, "stopScan()");
        if (reader != null) {
            LogUtil.debug(TAG, "bcr.stopDecode()");
            reader.stopDecode();
            // The flag is released here without waiting for any callback.
            isIdle.set(true);
        } else {
            LogUtil.info(TAG, "stopScan()  bcr==null");
        }
    }

    /**
     * 获取上次解码后使用的图片
     */
    @Override
    public void getLastDecImage(IBarcodeImageCallback callback) {
        if (reader != null) {
            // Parameter 905 is set to 1 when it reads 0, before the image is fetched.
            if (this.getNumParameter(905) == 0) {
                this.setParameter(905, 1);
            }
            byte[] data = reader.getLastDecImage();
            if (data != null) {
                LogUtil.debug(TAG, "getLastDecImage()  data.lenng =" + data.length);
                if (data.length > 0) {
                    if (callback != null) callback.onBarcodeImage(data);
                    return;
                }
            } else {
                LogUtil.debug(TAG, "getLastDecImage()  data = null");
            }
        }
        // The callback gets null when no reader is open, when the reader returns null, or when the
        // image is empty.
        if (callback != null) callback.onBarcodeImage(null);

    }

    @Override
    public void takePicture(IBarcodePictureCallback callback) {
        if (reader != null) {
            // Claims the idle flag like startScan does, and PictureCallbackAdapter releases it;
            // while busy the request is dropped and the callback is never called.
            if (isIdle.get()) {
                isIdle.set(false);
                pictureCallback = callback;
                reader.takePicture(pictureCallbackAdapter);
            } else {
                LogUtil.debug(TAG, "takePicture()  isIdle.get()==false");
            }
        } else {
            LogUtil.debug(TAG, "takePicture()  bcr ==null");
        }
    }

    @Override
    public void startVideo(IBarcodeVideoCallback callback) {
        if (reader != null) {
            if (isIdle.get()) {
                // Video does not claim the flag, so a decode can still start while frames stream.
                videoCallback = callback;
                reader.startVideoCapture(videoCallbackAdapter);
            } else {
                LogUtil.debug(TAG, "startVideo()  isIdle.get()==false");
            }
        } else {
            LogUtil.debug(TAG, "startVideo()  bcr ==null");
        }
    }

    @Override
    public void startPreview() {
        if (reader != null) {
            // Runs only while idle; while a decode or picture is pending the call only logs.
            if (isIdle.get()) {
                reader.startPreview();
            } else {
                LogUtil.debug(TAG, "takePicture()  isIdle.get()==false");
            }
        } else {
            LogUtil.debug(TAG, "stopPreview()  bcr ==null");
        }
    }

    @Override
    public void stopPreview() {
        if (reader != null) {
            if (isIdle.get()) {
                reader.stopPreview();
            } else {
                LogUtil.debug(TAG, "takePicture()  isIdle.get()==false");
            }
        } else {
            LogUtil.debug(TAG, "stopPreview()  bcr ==null");
        }
        // The flag is set to idle even when the reader was null or busy, so stopping the preview
        // also clears a pending decode or picture claim.
        isIdle.set(true);
    }

    @Override
    public void setPreviewDisplay(Surface surface) {
        if (reader != null) {
            // The surface reaches the reader through setPreviewDisplay2, and only while idle.
            if (isIdle.get()) {
                reader.setPreviewDisplay2(surface);
            } else {
                LogUtil.debug(TAG, "setPreviewDisplay()  isIdle.get()==false");
            }
        } else {
            LogUtil.debug(TAG, "setPreviewDisplay()  bcr ==null");
        }
    }


    @Override
    public boolean startHandsFree() {
        LogUtil.debug(TAG, "startHandsFree()");
        if (reader != null) {
            // Hands-free decoding neither claims the idle flag nor resets startTime; a reader
            // return of 0 counts as started.
            int ret = reader.startHandsFreeDecode(7);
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
        // Turns off hands-free through parameter 138. It returns false if reader is null, like
        // startHandsFree.
        if (reader == null) {
            return false;
        }
        int ret = reader.setParameter(138, 0);
        LogUtil.debug(TAG, "stopHandsFree ret= " + ret);
        // As with the other setters, 0 from the reader means success.
        return ret == 0 ? true : false;
    }

    /**
     * 获取整型参数值
     */
    @Override
    public int getNumParameter(int paramNum) {
        LogUtil.debug(TAG, "getNumParameter  paramNum=" + paramNum);
        if (reader != null) {
            int value = reader.getNumParameter(paramNum);
            LogUtil.debug(TAG, "getNumParameter  value=" + value);
            return value;
        }
        // With no reader open this returns -1, the same value a parameter that holds -1 would
        // give.
        return -1;
    }

    /**
     * 获取字符串类型参数值
     */
    @Override
    public String getStrParameter(int paramNum) {
        LogUtil.debug(TAG, "getNumParameter  paramNum=" + paramNum);
        if (reader != null) {
            String value = reader.getStrParameter(paramNum);
            LogUtil.debug(TAG, "getNumParameter  value=" + value);
            return value;
        }
        // The string -1 stands for no open reader.
        return "-1";
    }

    /**
     * 设置字符串类型参数值
     */
    @Override
    public boolean setParameter(int paramNum, String paramVal) {
        LogUtil.debug(TAG, "setParameter  paramNum=" + paramNum + "  paramVal=" + paramVal);
        if (reader != null) {
            // 0 from the reader means success; any other code, or no reader, gives false.
            int result = reader.setParameter(paramNum, paramVal);
            if (result == 0) {
                LogUtil.debug(TAG, "setParameter()  success");
                return true;
            }
            LogUtil.debug(TAG, "setParameter()  fail");
        }
        return false;
    }

    /**
     * 设置整型类型参数值
     */
    @Override
    public synchronized boolean setParameter(int paramNum, int paramVal) {
        LogUtil.debug(TAG, "setParameter  paramNum=" + paramNum + "  paramVal=" + paramVal);
        if (reader != null) {
            int result = reader.setParameter(paramNum, paramVal);
            if (result == 0) {
                LogUtil.debug(TAG, "setParameter()  success");
                return true;
            }
            LogUtil.debug(TAG, "setParameter()  fail");
        }
        return false;
    }

    /**
     * 设置超时时间，单位秒。取值区间：（1~10s）
     */
    @Override
    public void setTimeOut(int timeOut) {
        LogUtil.debug(TAG, "setTimeOut() timeOut= " + timeOut);
        // Seconds from 1 to 10 are sent as parameter 136 multiplied by ten, so 3 becomes 30.
        // Out-of-range values throw even with no reader open, and in-range values are silently
        // skipped while closed or busy.
        if (timeOut >= 1 && timeOut <= 10) {
            if (reader != null) {
                if (isIdle.get()) {
                    reader.setParameter(136, timeOut * 10);
                }
            }
        } else {
            throw new IllegalArgumentException("invalid argument!");
        }
    }


    /**
     * 获取字符串类型属性值
     */
    @Override
    public String getStrProperty(int propNum) {
        LogUtil.debug(TAG, "getStrProperty() propNum=" + propNum);
        if (reader == null) {
            return "-1";
        }
        // Returns -1 as a string when closed, or else the reader's value.
        return reader.getStrProperty(propNum);
    }


    /**
     * 固件更新
     */
    @Override
    public int fWUpdate(String strFilePath, boolean bForceUpdate, boolean bVerify) {
        if (reader == null) {
            return -1;
        }
        // Returns the reader's result code, or -1 when no reader is open.
        return reader.FWUpdate(strFilePath, bForceUpdate, bVerify);
    }

    /**
     * 私有类，用来解析消息中的数据记录。
     */
    private class BarcodeMessageParser {
        private byte[] data;
        /**
         * position is where the next record's two-digit indicator should start. dataOffset,
         * dataLength and identifier describe the last record found and hold only after nextRecord
         * has returned true.
         */
        private int position;
        private int dataOffset;
        private int dataLength;
        private String identifier;

        /**
         * Keeps a reference to the array, not a copy; offset is where the first indicator is read.
         */
        public BarcodeMessageParser(byte[] entireData, int offset) {
            data = entireData;
            position = offset;
        }

        public int getDataOffset() {
            // returns data's offset position
            return dataOffset;
        }

        public int getDataLength() {
            // returns data length
            return dataLength;
        }

        public String getIdentifier() {
            // returns data's identifier
            return identifier;
        }

        /**
         * Reads one record laid out as the digits 09, GS, identifier, GS, a skipped field, GS, a
         * decimal length, GS, the data, then RS. For example, at position p the bytes 0, 9, GS,
         * BarCode, GS, x, GS, 3, GS, d1, d2, d3, RS give identifier BarCode, dataLength 3 and
         * dataOffset p+15, and move position to p+19.
         */
        public boolean nextRecord() {
            /*
             * returns true if the parser could find the next data field, false
             * otherwise updates the dataOffset, dataLength values as well.
             */
            // Find Indicator followed by ID
            boolean idFound = false;
            while (!idFound) {
                // Parsing ends at the end of data, at a bad position or at the trailer byte 0x04.
                // An indicator that does not parse as 9 also ends it rather than being skipped.
                if (position < 0 || position + 2 > data.length || data[position] == (byte) 0x04) {
                    return false;
                } else {
                    String id = new String(data, position, 2);
                    int idValue;
                    try {
                        idValue = Integer.parseInt(id);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    if (idValue == 9) {
                        idFound = true;
                    } else {
                        return false;
                    }
                }
            }
            // The whole message is boxed into a list on each call so that findGs can search it
            // with subList and indexOf.
            Byte[] bigBytes = new Byte[data.length];
            int pos = 0;
            for (byte b : data) {
                bigBytes[pos++] = b;
            }
            ArrayList<Byte> array;
            int start, stop, lengthStop;

            array = new ArrayList<>(Arrays.asList(bigBytes));
            start = position + 2;
            if (start >= data.length) {
                return false;
            }
            // A missing GS only logs, and findGs still searches from start, so the first GS within
            // reach is used.
            if (data[start] != (byte) 0x1D) {
                LogUtil.debug(TAG, "expecting Gs after indicator");
            }
            // Because start should hold the GS itself, this search normally returns start, and the
            // identifier runs from the byte after it up to the next GS.
            stop = findGs(array, start);
            if (stop < 0) {
                return false;
            }
            start = stop + 1;
            stop = findGs(array, start);
            if (stop < 0) {
                return false;
            }
            byte[] mID = Arrays.copyOfRange(data, start, stop);
            identifier = new String(mID);
            start = stop + 1;
            // This field is passed over; only its closing GS is needed.
            stop = findGs(array, start);
            if (stop < 0) {
                return false;
            }
            start = stop + 1;
            lengthStop = findGs(array, start);
            if (lengthStop < 0) {
                return false;
            }
            byte[] mLength = Arrays.copyOfRange(data, start, lengthStop);
            try {
                // The length is decimal text, and non-numeric text ends parsing.
                dataLength = Integer.parseInt(new String(mLength));
            } catch (NumberFormatException e) {
                return false;
            }
            start = lengthStop + 1;
            dataOffset = start;
            // The bound keeps one byte after the data inside the array, so the RS check below
            // stays in range; e.g. a 30-byte array with start 20 allows dataLength up to 9.
            if (dataLength < 0 || dataLength > data.length - 1 - start) {
                return false;
            }
            // A missing RS only logs and the record is still returned.
            if (data[start + dataLength] != (byte) 0x1E) {
                LogUtil.debug(TAG, "expecting Rs after indicator");
            }
            // The next call resumes just past the byte that follows the data.
            position = dataOffset + dataLength + 1;
            return true;
        }

        /**
         * Searches for GS only in the 20 bytes from start and returns its absolute index, or -1 if
         * there is none. Any field longer than that window therefore ends parsing, and a start
         * equal to the size gives an empty window and -1.
         */
        private int findGs(ArrayList<Byte> array, int start) {
            if (start < 0 || start > array.size()) {
                return -1;
            }
            int idx = array.subList(start, Math.min(start + 20, array.size())).indexOf((byte) 0x1D);
            return idx < 0 ? -1 : idx + start;
        }
    }


}
