/*
 * Records a timestamped frame stream into AVI or MP4 files through the native H264Decoder calls.
 * Producers push RecordFrameObj items with putDataInQueue, and a worker thread started by
 * StartRecord drains the queue, writing frames through recordFrame and padding gaps with copies of
 * FHD_Skip so the frame count follows elapsed time. When the current file reaches its frame quota,
 * the next I-frame closes it and opens a numbered successor. Status goes out as broadcasts on the
 * Context, and files shorter than mRecordMinimumCount frames are deleted with their thumbnails.
 * setRecordParameter must run before StartRecord so the header, size and frame rate are set.
 */
package com.android.VideoCodec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.android.VideoCodec.H264Decoder.RecordType;
import com.dash.Const;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RecordUtil {
	public static final String TAG = "RecordUtil";

	public static final String RECORD_THUMBNAIL = "RECORD_THUMBNAIL";
	public static final String RECORD_FILE_FAIL = "RECORD_FILE_FAIL";
	public static final String LOCAL_SPACE_IS_NOT_ENOUGHT = "LOCAL_SPACE_IS_NOT_ENOUGHT";
	public static final String RECORD_PATH_IS_EMPTY = "RECORD_PATH_IS_EMPTY";
	public static final String RECORD_FILE_IS_EXIST = "RECORD_FILE_IS_EXIST";

	public static final int DEFAULT_RECORD_LENGTH = 1;

	/**
	 * Free-space threshold in megabytes, compared with the megabyte count from getSDCardFreeSize
	 * in createFile.
	 */
	private int mRemainingSpace = 200;// M
	/**
	 * Frame held back by one step: each recordFrame call writes this frame and keeps the new one,
	 * so fillers can go before or after it.
	 */
	RecordFrameObj gl_TampFrameObj;

	private byte[] mSPSPPS;
	/**
	 * 判斷是否正在錄製
	 */
	private volatile boolean isRecording = false;
	BlockingQueue<RecordFrameObj> mVideoRecord_Queue;
	/**
	 * 錄影檔案長度(Minute)
	 */
	private int mRecordFileLengthMinute = DEFAULT_RECORD_LENGTH;// 1 min
	/**
	 * default record frame rate
	 */
	public static final int DEFAULT_RECORD_FRAME_RATE = 30;// 30FPS
	/**
	 * 設定錄影FrameRate
	 */
	private int mFrameRate = DEFAULT_RECORD_FRAME_RATE;
	/**
	 * 視訊寬
	 */
	private int mWidth = 0;
	/**
	 * 視訊高
	 */
	private int mHeight = 0;
	/**
	 * Timestamp of the last written frame; 0 means no I-frame has been seen yet, and recordFrame
	 * drops frames until one arrives.
	 */
	private int mPrev = 0;
	/**
	 * mPoc and mPic are written into bytes 7 and 6 of each filler frame, truncated to their low 8
	 * bits by the byte cast.
	 */
	private int mPoc = 0;
	private int mPic = 0;
	/**
	 * mCount is the frame index passed to recordVideo and compared with mFrameRate * mSum;
	 * mFileLengthCount drives rollover and the minimum-length check.
	 */
	private int mCount = 0;
	private int mFileLengthCount = 0;
	/**
	 * File number within one recording, 0 for the first; later files under a set name end in _number
	 */
	private int mRecordSegment = 0;
	/**
	 * 錄影持續的時間
	 */
	private double mRecordLength = 0;

	/**
	 * Elapsed stream time: timestamp differences divided by 90000, so mFrameRate * mSum is the
	 * frame count the file should have reached.
	 */
	private double mSum = 0;
	private String mFilename = "";
	/**
	 * 縮圖檔案路徑
	 */
	private String mThumbnailPath = "";
	/**
	 * 錄影執行緒
	 */
	Thread mRecordThread;

	private Activity mActivity;

	/**
	 * 錄影設定解析度
	 */
	private int mResolution = 0;

	private int mRecordMinimumCount = 0;
	/**
	 * 錄製檔案路徑
	 */
	public String mRecordPath;
	/**
	 * 縮圖路徑
	 */
	public String mRecordThumbnailPath;
	/**
	 * 錄製名稱
	 */
	public String mRecordName;
	/**
	 * 縮圖名稱
	 */
	public String mRecordThumbnailName;
	public int mRecordType = 0;

	private static byte[] decodeBuf_hd = new byte[1843200];
	private static byte[] decodeBuf_vga = new byte[460800];

	public void setRemainingSpace(int remainingSpace) {
		mRemainingSpace = remainingSpace;
	}

	/**
	 * 設定錄製檔案路徑
	 * 
	 * @param videoPath
	 *            視訊檔案路徑
	 * @param thumbnailPath
	 *            縮圖路徑
	 */
	public void setRecordPath(String videoPath, String thumbnailPath) {
		mRecordPath = videoPath;
		mRecordThumbnailPath = thumbnailPath;
	}

	/**
	 * 設定錄製名稱
	 * 
	 * @param videoName
	 *            視訊檔案名稱
	 * @param thumbnailName
	 *            縮圖名稱
	 */
	public void setRecordName(String videoName, String thumbnailName) {
		mRecordName = videoName;
		mRecordThumbnailName = thumbnailName;
	}

	/**
	 * 設定Activity
	 * 
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * 設定錄影解析度
	 * 
	 * @param resolution
	 */
	public void setResolution(int resolution) {
		mResolution = resolution;
	}

	/**
	 * 取得目前是否正在錄影
	 */
	public boolean getRecordStatus() {
		return this.isRecording;
	}

	/**
	 * 設定要存檔檔的參數
	 * 
	 * @param width
	 *            視訊寬
	 * @param height
	 *            視訊高
	 * @param frameRate
	 *            FrameRate
	 * @param spspps
	 *            sps/pps
	 * @param type
	 *            錄影檔格式
	 */

	public void setRecordParameter(int width, int height, int frameRate,
			byte[] spspps, int type) {
		mFrameRate = frameRate;
		mWidth = width;
		mHeight = height;
		// minimum frame count defaults to two seconds of video
		mRecordMinimumCount = mFrameRate * 2;
		mSPSPPS = spspps;
		mRecordType = type;

		// Reads spspps.length, so spspps must not be null; the header goes to the native side at
		// once, not when recording starts.
		H264Decoder.setH264Header(mSPSPPS, mSPSPPS.length, mRecordType);
	}

	/**
	 * 設定一次要錄多久
	 * 
	 * @param recordLength
	 *            視訊檔案的長度(目前預設為分鐘)
	 */
	public void setRecordLength(int recordLength) {
		mRecordFileLengthMinute = recordLength;
	}

	/**
	 * 把錄影Buffer加入Queue裡
	 * 
	 * @param frameObj
	 *            錄影佇列元件
	 */
	public void putDataInQueue(RecordFrameObj frameObj) {
		try {
			// The queue holds 1000 items, so put blocks the caller while it is full; an interrupt
			// drops the frame after printing the trace.
			mVideoRecord_Queue.put(frameObj);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both recording folders under Const are created here if missing, before any file name is
	 * built.
	 */
	public RecordUtil(Context context) {
		isRecording = false;
		mVideoRecord_Queue = new ArrayBlockingQueue<RecordFrameObj>(1000);
		mVideoRecord_Queue.clear();
		mContext = context;
		mThumbnailPath = "";

		File filePaht = new File(Const.PHONE_RECORD_PATH);
		if (!filePaht.exists()) {
			// create video folder
			filePaht.mkdirs();
		}

		File mFilePath = new File(Const.PHONE_RECORD_THUMBNAIL_PATH);
		if (!mFilePath.exists()) {
			// create thumbnail folder
			mFilePath.mkdirs();
		}
	}

	/**
	 * 開始錄影
	 */
	public void StartRecord() {
		// The queue is cleared even when already recording, so a second call drops pending frames
		// but starts no second thread.
		if (mVideoRecord_Queue != null)
			mVideoRecord_Queue.clear();
		if (isRecording == false) {
			isRecording = true;
			mRecordThread = new Thread(mRecordRunnable);
			mRecordThread.start();
		}
	}

	/**
	 * Recordings with fewer frames than this are removed
	 * 
	 * @param count
	 */
	public void recordMinimumFrameCount(int count) {
		mRecordMinimumCount = count;
	}

	/**
	 * 停止錄影
	 */
	public void stopRecord() {
		if (mVideoRecord_Queue != null) {
			mVideoRecord_Queue.clear();
		}
		if (isRecording == true) {
			// The flag is cleared before waiting so the worker loop exits and closes the file
			// before WaitForThreadStop returns.
			isRecording = false;
			WaitForThreadStop(mRecordThread);
			mRecordThread = null;
			printLiog("thread stop ok");
		}
	}

	private String getRecordType() {
		return RecordType.AVI == mRecordType ? ".avi" : ".mp4";
	}

	/**
	 * 取得錄影檔案路徑
	 * 
	 * @param date
	 */
	public String getRecordName(Date date) {
		// Example: with mRecordName "clip", MP4 type and mRecordSegment 2, the result is
		// mRecordPath + "/clip_2.mp4"; without a set name, the start time gives a name such as
		// "2020-01-02-03-04-05.mp4".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String tmpName = "";
		if (RecordType.AVI == mRecordType)
			tmpName = formatter.format(date) + ".avi";
		else if (RecordType.MP4 == mRecordType)
			tmpName = formatter.format(date) + ".mp4";

		String tmp;
		if (mRecordPath != null && !mRecordPath.equals(""))
			tmp = mRecordPath;
		else
			tmp = Const.PHONE_RECORD_PATH;

		if (mRecordName != null && !mRecordName.equals(""))
			tmp += "/" + mRecordName + (mRecordSegment > 0 ? "_" + mRecordSegment : "") + getRecordType();
		else
			tmp += "/" + tmpName;

		return tmp;
	}

	/**
	 * 取得錄影縮圖路徑
	 * 
	 * @param date
	 */
	public String getRecordThumbnailName(Date date) {
		// Uses the video extension, not an image one; SaveThumbnail finds the image by swapping
		// that extension for "jpg".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String tmpName = "";
		if (RecordType.AVI == mRecordType)
			tmpName = formatter.format(date) + ".avi";
		else if (RecordType.MP4 == mRecordType)
			tmpName = formatter.format(date) + ".mp4";

		String tmp;
		if (mRecordThumbnailPath != null && !mRecordThumbnailPath.equals(""))
			tmp = mRecordThumbnailPath;
		else
			tmp = Const.PHONE_RECORD_THUMBNAIL_PATH;

		if (mRecordThumbnailName != null && !mRecordThumbnailName.equals(""))
			tmp += "/" + mRecordThumbnailName + (mRecordSegment > 0 ? "_" + mRecordSegment : "") + getRecordType();
		else
			tmp += "/" + tmpName;

		return tmp;
	}

	/**
	 * 建立錄影檔
	 */
	private boolean createFile() {
		String recordPath;
		boolean isCreated = false;

		// Resets per-file counters so mCount restarts at 0 in every file; mRecordSegment, mPic and
		// mPoc carry over between segments.
		gl_TampFrameObj = null;
		mFileLengthCount = 0;
		mCount = 0;
		mPrev = 0;
		mSum = 0;
		Date curDate = new Date(System.currentTimeMillis());
		recordPath = getRecordName(curDate);
		mFilename = recordPath;
		mThumbnailPath = getRecordThumbnailName(curDate);

		if (recordPath != null && !recordPath.equals(""))// recording path
		{
			File f = new File(recordPath);
			// An existing file is never overwritten: the broadcast is sent and false makes the
			// worker stop.
			if (f.exists()) {
				Intent intent = new Intent(RECORD_FILE_IS_EXIST);
				mContext.sendBroadcast(intent);
				isCreated = false;
			} else {
				// get free space
				long size = getSDCardFreeSize();
				Log.d("RecordSpace", "print mRemainingSpace=" + mRemainingSpace);

				// getSDCardFreeSize returns 0 when storage is not mounted, so with the default 200
				// MB threshold that case also reports low space.
				if (size <= mRemainingSpace) {
					Intent intent = new Intent(LOCAL_SPACE_IS_NOT_ENOUGHT);
					mContext.sendBroadcast(intent);
					isCreated = false;
				} else// recording
				{
					isCreated = true;
					H264Decoder.initRecoder(recordPath, mWidth, mHeight,
							mFrameRate);
					// Listeners receive the thumbnail path derived from the same timestamp and
					// segment as the video file.
					Intent intent = new Intent(RECORD_THUMBNAIL);
					intent.putExtra("ThumbnailPath", mThumbnailPath);
					mContext.sendBroadcast(intent);
				}
			}
		} else {
			Intent intent = new Intent(RECORD_PATH_IS_EMPTY);
			mContext.sendBroadcast(intent);
			isCreated = false;
		}

		return isCreated;
	}
	/**
	 * 錄影過短時刪除檔案與縮圖, 並發送失敗廣播
	 * @param path
	 */
	private void SaveThumbnail(String path) {
		// Only files below the minimum are removed; for example, with 60 required and 45 written,
		// the video and its matching "jpg" are deleted and RECORD_FILE_FAIL is sent.
		if (mFileLengthCount < mRecordMinimumCount) {
			File f = new File(path);
			if (f.exists())
				f.delete();
			String[] splitPath = path.split("/");
			String tmpFileName = "";
			if (RecordType.AVI == mRecordType)
				tmpFileName = splitPath[splitPath.length - 1].replace("avi",
						"jpg");
			else if (RecordType.MP4 == mRecordType)
				tmpFileName = splitPath[splitPath.length - 1].replace("mp4",
						"jpg");

			// The image is looked up in the folder of the thumbnail path built for the current
			// segment.
			File snapshotFile = new File(new File(mThumbnailPath).getParent(),
					tmpFileName);
			if (snapshotFile.exists())
				snapshotFile.delete();

			// Record fail
			Intent intent = new Intent(RECORD_FILE_FAIL);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * 錄影執行緒, 從佇列取出視訊並寫入檔案
	 */
	Runnable mRecordRunnable = new Runnable() {
		@Override
		public void run() {
			RecordFrameObj frameObj = null;

			// State is reset per recording session, including the segment number, so the first
			// file of a session has no "_number" suffix.
			mPrev = 0;
			mPoc = 0;
			mPic = 0;
			mCount = 0;
			mFileLengthCount = 0;
			mRecordLength = 0.0;
			mSum = 0;
			mRecordSegment = 0;

			if (createFile()) {
				while (isRecording) {
					frameObj = null;
					// take is called only after isEmpty returns false, so the loop keeps
					// rechecking isRecording; an interrupt that ends a blocked take is logged and
					// leaves frameObj null.
					if (!mVideoRecord_Queue.isEmpty()) {
						try {
							frameObj = mVideoRecord_Queue.take();
						} catch (Exception e) {
							printLog(LOG_ERROR, "take queue exception ="
									+ e.toString());
						}
					}

					if (frameObj != null) {
						if (frameObj.getIframeTag()) {
							// Rollover waits for an I-frame; with 1 minute at 30 fps a file closes
							// at the first I-frame after 1800 frames.
							if (mFileLengthCount >= mRecordFileLengthMinute
									* 60 * mFrameRate) {
								// close record drivers
								printLiog("closeVideoRecorder");
								// Finalization order is closeRecoder, then the short-file check,
								// then closeVideoRecorder, the same as at the end of the loop.
								H264Decoder.closeRecoder();
								SaveThumbnail(mFilename);
								H264Decoder.closeVideoRecorder();

								mRecordSegment++;
								// createFile clears gl_TampFrameObj and mPrev, so the triggering
								// I-frame starts the timing of the new file.
								if (!createFile()) {
									isRecording = false;
									return;
								}
							}

						}
						recordFrame(frameObj);
					}

					try {
						// The 1 ms sleep keeps the empty-queue loop from spinning; an interrupt
						// here is caught and the isRecording check ends the loop.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				H264Decoder.closeRecoder();
				SaveThumbnail(mFilename);
				H264Decoder.closeVideoRecorder();
			} else
				isRecording = false;

		}
	};

	/**
	 * @return Get SD Card remaining size
	 */
	public long getSDCardFreeSize() {
		long remainingSpace = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());

			// total block count
			long nTotalBlocks = statfs.getBlockCount();
			// block size
			long nBlocSize = statfs.getBlockSize();
			// available
			long nAvailaBlock = statfs.getAvailableBlocks();
			// free block count
			long nFreeBlock = statfs.getFreeBlocks();
			// total size
			long nSDTotalSize = (nTotalBlocks * nBlocSize) / 1024 / 1024;
			// remaining space size
			remainingSpace = (nAvailaBlock * nBlocSize) / 1024 / 1024;

		}
		return remainingSpace;

	}

	private boolean isSmallP(RecordFrameObj frameobj) {
		// Tests only the byte at index 4 of the held frame, which decides whether fillers are
		// written before it or after it.
		if (frameobj.getData()[4] == 0x01)
			return true;
		else
			return false;
	}

	private void recordFrame(RecordFrameObj frameObj) {
		// The first I-frame only sets the timing base; frames before it change no state and are
		// discarded.
		if (mPrev == 0 && frameObj.getIframeTag()) {
			mFileLengthCount = 0;
			mPrev = frameObj.getTimeStamp();
			mRecordLength = System.currentTimeMillis();
		}

		if (mPrev != 0) {

			if (gl_TampFrameObj != null) {
				// Adds the gap between the new frame and the held one; the first held frame adds
				// nothing.
				mSum += (double) (frameObj.getTimeStamp() - gl_TampFrameObj
						.getTimeStamp()) / (double) 90000;
			}
			if (gl_TampFrameObj == null) {

				gl_TampFrameObj = frameObj;
			} else {

				int tmpFlag = (gl_TampFrameObj.getIframeTag()) ? 1 : 0;

				if (frameObj.getIframeTag()) {
					// 這裡要判斷temp frame是不是小P, 如果是小P就要多填充一格
					if (isSmallP(gl_TampFrameObj)) {
						// Fillers come before the held frame: for example, at 30 fps with mSum 1.0
						// and mCount 27, three fillers raise mCount to 30.
						while (mFrameRate * mSum > mCount && isRecording) {

							byte[] skipFram = new byte[FHD_Skip.length];
							System.arraycopy(FHD_Skip, 0, skipFram, 0,
									FHD_Skip.length);
							skipFram[6] = (byte) mPic;
							skipFram[7] = (byte) mPoc;
							printLiog("pic =" + mPic + "  poc =" + mPoc);
							H264Decoder.recordVideo(skipFram, skipFram.length,
									0, mCount);
							mPoc += 2;
							mCount++;
							mFileLengthCount++;
						}

						// The held frame's bytes 6 and 7 are overwritten with the counters that
						// follow the fillers before it is written.
						gl_TampFrameObj.getData()[6] = (byte) mPic;
						gl_TampFrameObj.getData()[7] = (byte) mPoc;
						H264Decoder.recordVideo(gl_TampFrameObj.getData(),
								gl_TampFrameObj.getData().length, tmpFlag, mCount);
						mPic = gl_TampFrameObj.getData()[6];
						mPoc = gl_TampFrameObj.getData()[7];
						mPoc += 2;
						mCount++;
						mFileLengthCount++;
						mPrev = gl_TampFrameObj.getTimeStamp();
					} else {
						H264Decoder.recordVideo(gl_TampFrameObj.getData(),
								gl_TampFrameObj.getData().length, tmpFlag, mCount);
						mPic = gl_TampFrameObj.getData()[6];
						mPoc = gl_TampFrameObj.getData()[7];
						mCount++;
						mFileLengthCount++;
						mPrev = gl_TampFrameObj.getTimeStamp();

						// Here fillers come after the held frame, continuing from that frame's
						// byte 6 and byte 7 values.
						while (mFrameRate * mSum > mCount && isRecording) {

							byte[] skipFram = new byte[FHD_Skip.length];
							System.arraycopy(FHD_Skip, 0, skipFram, 0,
									FHD_Skip.length);
							skipFram[6] = (byte) mPic;
							skipFram[7] = (byte) mPoc;
							H264Decoder.recordVideo(skipFram, skipFram.length,
									0, mCount);
							mPoc += 2;
							mCount++;
							mFileLengthCount++;
						}
					}
					gl_TampFrameObj = frameObj;

				} else {

					H264Decoder.recordVideo(gl_TampFrameObj.getData(),
							gl_TampFrameObj.getData().length, tmpFlag, mCount);
					gl_TampFrameObj = frameObj;
					// The counters are read from the newly held frame, not from the one just
					// written, and mPoc is advanced by 2.
					mPic = gl_TampFrameObj.getData()[6];
					mPoc = gl_TampFrameObj.getData()[7];
					mPoc += 2;
					mCount++;
					mFileLengthCount++;
					mPrev = gl_TampFrameObj.getTimeStamp();

				}
			}
		}

	}

	public static final byte[] HD_skip = { 0x0, 0x0, 0x0, 0x1, 0x1, (byte) 0x9a, 0x04, 0x0b, (byte) 0xaf, // byte
																											// 0~8
			0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0,
			0x3, 0x0, 0x0, 0x3, 0x0, 0x01, 0x3 };

	public static final byte[] FHD_Skip = { 0x0, 0x0, 0x0, 0x1, 0x1, (byte) 0x9a, 0x06, 0x0b, (byte) 0xaf, // byte
																											// 0~8
			0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0,
			0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0,
			0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0, 0x0, 0x3, 0x0,
			(byte) 0x8D, (byte) 0x80 };

	/**
	 * Writes frames directly, without holding one back; the first I-frame sets mPrev, and before
	 * each later I-frame, fillers bring mCount up to mFrameRate * mSum.
	 */
	private void recordFrame(byte[] data, int timeStamp, boolean isIFrame) {
		if (mPrev != 0) {
			printLiog(String.valueOf((timeStamp - mPrev) / (double) 90000));
			mSum += (double) (timeStamp - mPrev) / (double) 90000;
			if (isIFrame) {
				while (mFrameRate * mSum > mCount && isRecording) {
					byte[] skipFram = new byte[FHD_Skip.length];
					System.arraycopy(FHD_Skip, 0, skipFram, 0, FHD_Skip.length);
					skipFram[6] = (byte) mPic;
					skipFram[7] = (byte) mPoc;
					printLiog("pic =" + mPic + "  poc =" + mPoc);
					H264Decoder.recordVideo(skipFram, skipFram.length, 0,
							mCount);
					mPoc += 2;
					mCount++;
					mFileLengthCount++;
				}

			}

		}

		if (mPrev == 0 && isIFrame) {
			mPrev = timeStamp;
			mRecordLength = System.currentTimeMillis();
		}

		if (mPrev != 0) {
			int tmpFlag = (isIFrame) ? 1 : 0;
			H264Decoder.recordVideo(data, data.length, tmpFlag, mCount);

			mPic = data[6];
			mPoc = data[7];
			mCount++;
			mFileLengthCount++;
			mPrev = timeStamp;
		}

	}

	/**
	 * 等待執行緒停止
	 * 
	 * @param thread
	 */
	private boolean WaitForThreadStop(Thread thread) {
		if (thread != null) {
			// The interrupt wakes a worker blocked in take or sleep; after two 20 ms checks, join
			// waits with no limit. The method returns false only if join throws, and true for a
			// null thread.
			thread.interrupt();
			for (int i = 0; i < 2; i++) {
				if (!thread.isAlive()) {
					return true;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (thread.isAlive()) {
				try {
					thread.join();
					return true;
				} catch (Exception e) {
				}
			}
			return false;
		} else
			return true;
	}

	public static final int LOG_DEBUG = 0;
	public static final int LOG_WARING = 1;
	public static final int LOG_ERROR = 2;

	private void printLiog(String msg) {
		printLog(LOG_DEBUG, msg);
	}

	private void printLog(int level, String msg) {
	}

	/**
	 * context object
	 */
	private Context mContext;
}
