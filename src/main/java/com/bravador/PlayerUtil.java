/*
 * Decodes H.264 video frames onto one Surface, or onto two when a second Surface is given, using
 * MediaCodec with its buffer arrays. A caller configures the decoders, starts them with
 * VideoStart, then launches a worker thread with videoRun while another thread pushes FrameObject
 * items through putVideoQueue. On each pass the worker moves at most one queued frame into decoder
 * input, renders any ready output, counts rendered frames for getFps and sleeps to hold the frame
 * rate. The queue, the volatile running and flush flags and the frame counter are shared between
 * threads; videoStop ends the loop, the loop stops the decoders, and videoRelease frees them.
 */
package com.bravador;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import lombok.SneakyThrows;

public class PlayerUtil {

	public static int def = 990000;

	/**
	 * Frames rendered by the first decoder since the last getFps call; incremented on the worker
	 * thread, read and zeroed by the caller of getFps.
	 */
	int gl_FPS;

	/**
	 * Set true only after videoConfiguration has configured the first decoder; the worker loops
	 * while it holds and stops the decoders once it turns false, whether through videoStop or a
	 * dequeue failure.
	 */
	volatile boolean isRunning = false;

	/**
	 * Frames per second from the last videoConfiguration; the loops divide 1000 by it for the
	 * per-pass budget in milliseconds, so it must be positive before videoRun.
	 */
	int mCurrentFrameRate = 0;

	/**
	 * Wait for each dequeue call in microseconds, 10000 being 10 ms, so a pass with no free buffer
	 * blocks up to that long per call instead of spinning.
	 */
	long TIMEOUT_US = 10000;
	
    private String TAG = "PlayerUtil";
    public final static String BROADCAST_VIDEO_QUEUE_EMPTY = "BROADCAST_VIDEO_QUEUE_EMPTY";
    
    /**
     * Producer-consumer handoff: putVideoQueue blocks once 10000 frames are waiting, and the
     * worker takes only after isEmpty shows a frame, so with one consumer its take does not wait.
     */
    BlockingQueue<FrameObject> video_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
    BlockingQueue<FrameObject> audio_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);

    /**
     * Seek bar mark; checkMoveSeek moves it forward one fixed step at a time as frame timestamps
     * pass it.
     */
    long mTimeBase = 0;
    public final static String BROADCAST_RENEW_SEEKBAR = "BROADCAST_RENEW_SEEKBAR";

    /**
     * Makes the empty-queue broadcast fire once per run of empty passes: set when the broadcast is
     * sent, cleared when a frame is taken.
     */
    private boolean isSendQueueEmpty = false;
	
    /**
     * Leaves the object unconfigured, with no decoder, not running and single view;
     * videoConfiguration must come before VideoStart or videoRun.
     */
    public PlayerUtil(Context context) {
    	video_data_Queue.clear();
    	audio_data_Queue.clear();

        video_decoder = null;
        
		isRunning = false;

        mContext = context;
        
        mIsDualView = false;
	}

	/**
	 * Used only to send the seek bar and empty-queue broadcasts.
	 */
	Context mContext;
	public int getVideoQueueSize()
	{
		if(video_data_Queue != null)
		return video_data_Queue.size();
		else
			return 0;
	}
	
	public void setTimeBase(long timebase)
	{
		mTimeBase = timebase;
	}
	
	/**
	 * Sends BROADCAST_RENEW_SEEKBAR when a timestamp reaches the mark plus one step, then moves
	 * the mark one step. Integer division shapes the step: at 30 fps, 1000/30 = 33, times 30 is
	 * 990, times 1000 is 990000; at 25 fps it is exactly 1000000. Only one step is added per call,
	 * so a large jump ahead catches up over several frames.
	 */
	private void checkMoveSeek(long pts)
	{
		if(pts >= (mTimeBase + ((1000 / mCurrentFrameRate) * mCurrentFrameRate) * 1000))
		{
			Intent tmpIntent = new Intent(BROADCAST_RENEW_SEEKBAR);
			mTimeBase += (((1000 / mCurrentFrameRate) * mCurrentFrameRate) * 1000);
			mContext.sendBroadcast(tmpIntent);
		}
	}
	
	/**
	 * Read-and-reset, so calling it once a second gives frames rendered per second.
	 */
	public int getFps() {

		int fps = gl_FPS;
		gl_FPS = 0;
		return fps;
	}

	/**
	 * Primary decoder rendering to the first Surface; null until configured and again after
	 * videoRelease.
	 */
	MediaCodec video_decoder;
	private final static String VIDEO = "video/";

    MediaFormat gl_VideoOutputFormat;
    @SneakyThrows
    public void videoConfiguration(int W, int H, int frameRate,
			final Surface mSurface, byte[] header_sps,
			byte[] header_pps, final Surface mSurface2) {

    	// A second Surface turns on dual view: a second decoder is created here and later fed the
    	// same frames; only the constructor sets the flag back to false.
    	if(mSurface2 != null){
    		mIsDualView = true;
    		video_decoder2 = MediaCodec
    				.createDecoderByType(VIDEO + "avc");
    	}
    	mCurrentFrameRate = frameRate;
		video_decoder = MediaCodec
				.createDecoderByType(VIDEO + "avc");

		MediaFormat mediaFormat = MediaFormat.createVideoFormat(VIDEO
				+ "avc", W, H);

		mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
		mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, W * H);
		mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

		if (video_decoder != null) {
			video_decoder.configure(mediaFormat, mSurface, null, 0);
			
			if(mIsDualView){
				MediaFormat mediaFormat2 = MediaFormat.createVideoFormat(VIDEO + "avc", W, H);

				mediaFormat2.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
				mediaFormat2.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
				mediaFormat2.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, W * H);
				mediaFormat2.setInteger(MediaFormat.KEY_DURATION, 63446722);
				mediaFormat2.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
				
				Log.d("Allen","video_decoder2 config...");
				video_decoder2.configure(mediaFormat, mSurface2, null, 0);
			
			}
			
			// The output format is read once and kept; any exception from the read is swallowed so
			// that isRunning is still set.
			try
			{
				gl_VideoOutputFormat = video_decoder.getOutputFormat();
			}
			catch(Exception e)
			{}
			
			isRunning = true;
		}

	}
    
    /**
     * Same setup as the other overload, but size and SPS/PPS come from built-in tables chosen by
     * streamtype: 3 gives 640x360, 4 gives 1280x720, any other value 1920x1080, with one byte per
     * pixel as maximum input size, e.g. 1920*1080 = 2073600. Both decoders are configured with the
     * same format object.
     */
    @SneakyThrows
    public void videoConfiguration(int frameRate,int streamtype, final Surface mSurface, final Surface mSurface2) {
  
    	mCurrentFrameRate = frameRate;
    	
    	if(mSurface2 != null){
    		mIsDualView = true;
    		video_decoder2 = MediaCodec
    				.createDecoderByType(VIDEO + "avc");
    	}
    	
		video_decoder = MediaCodec
				.createDecoderByType(VIDEO + "avc");
		MediaFormat mediaFormat;
    	
		// fixed SPS/PPS headers for each stream resolution
		if(streamtype == 3){    

			mediaFormat = MediaFormat.createVideoFormat(VIDEO + "avc", 640, 360);
			byte[] header_sps = { 0, 0, 0, 1,
							   (byte) 0x67, (byte) 0x64, (byte) 0x40, (byte) 0x29,
							   (byte) 0xAC, 0x2C, (byte) 0xA8, 0x0A, 0x02, (byte) 0xFF, (byte) 0x95, };
							
						
			byte[] header_pps = { 0, 0, 0, 1,
								 104, (byte)0xEE, 56, (byte)0x80, };  	

			mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
			mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));

			mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640*360);
			mediaFormat.setInteger(MediaFormat.KEY_DURATION, 63446722);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		
		}
		else if(streamtype == 4){
			
			mediaFormat = MediaFormat.createVideoFormat(VIDEO + "avc", 1280, 720);
			byte[] header_sps = { 0, 0, 0, 1,
								   (byte) 0x67,(byte) 0x64, (byte) 0x40, (byte) 0x29,
								   (byte) 0xAC, 0x2C, (byte) 0xA8, 0x05,0x00,0x5b,(byte)0x90 };
								
								
			byte[] header_pps = { 0, 0, 0, 1,
									 (byte) 0x68, (byte) 0xEE, 0x38, (byte) 0x80 };
			mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
			mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));

			mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1280*720);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			
		}else{
			mediaFormat = MediaFormat.createVideoFormat(VIDEO + "avc", 1920, 1080);
			byte[] header_sps = { 0, 0, 0, 1,
								   (byte) 0x67,(byte) 0x64, (byte) 0x40, (byte) 0x29,
								   (byte) 0xAC, 0x2C, (byte) 0xA8, 0x07,(byte)0x80,0x22, 0x7e, 0x54 };
								
								
			byte[] header_pps = { 0, 0, 0, 1,
									 (byte) 0x68, (byte) 0xEE, 0x38, (byte) 0x80, };
			mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
			mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));

			mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920*1080);
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

		}

		if (video_decoder != null) {
			video_decoder.configure(mediaFormat, mSurface, null, 0);
			
			if(mIsDualView){
				video_decoder2.configure(mediaFormat, mSurface2, null, 0);
			}
			
			try
			{
				gl_VideoOutputFormat = video_decoder.getOutputFormat();
			}
			catch(Exception e)
			{}
			
			isRunning = true;
		}

	}
    
	/**
	 * Drops only frames the worker has not taken yet; a frame already queued into a codec input
	 * buffer is not affected.
	 */
	public void clearVideoQueue() {
		Log.d("Allen","========clearVideoQueue====");
		if(video_data_Queue != null)
			video_data_Queue.clear();
	}
	
	/**
	 * Blocks the producer while 10000 frames are queued and throws InterruptedException if
	 * interrupted while waiting.
	 */
	public void putVideoQueue(FrameObject fo) throws InterruptedException
	{
		if(video_data_Queue != null){
			video_data_Queue.put(fo);
			}
	}

	/**
	 * Raised by videoDecoderFlush from any thread and consumed by the worker loop, so the codec
	 * flush runs on the thread that uses the buffers.
	 */
	private volatile boolean mFlushFlag = false;
	private volatile boolean mFlushFlag2 = false;
	/**
	 * Only requests the flush; the worker performs it on its next pass, which does no feeding,
	 * draining or pacing.
	 */
	public void videoDecoderFlush() {
		mFlushFlag = true;
		mFlushFlag2 = true;
	}
	/**
	 * Starts the configured decoders and zeroes the frame count; with isResetFlush true each is
	 * flushed right after start. Does nothing when no decoder exists.
	 */
	public void VideoStart(boolean isResetFlush) {
	    
		if (video_decoder != null) {			
			
			video_decoder.start();
			if(isResetFlush)
				video_decoder.flush();

			if(mIsDualView){
				video_decoder2.start();
				if(isResetFlush)
				video_decoder2.flush();
			}
				
			gl_FPS = 0;
		}
		
	}

	/**
	 * Each call starts a new worker thread; the loop fetches buffer arrays first, so VideoStart
	 * must have run before this.
	 */
	public void videoRun() {

		Thread t = new Thread(mediaRunnableTest);
		t.start();

	}

	/**
	 * Does not wait: the worker sees the cleared flag at the top of its next pass, leaves the loop
	 * and stops the decoders itself.
	 */
	public void videoStop() {

		isRunning = false;
	}

	/**
	 * Frees codec resources and nulls the references; the worker uses the decoders until it
	 * notices isRunning is false, so call this after it has stopped them.
	 */
	public void videoRelease(){
		
		if (video_decoder != null) {
			
			video_decoder.release();
			video_decoder = null;
		}
		if (mIsDualView && video_decoder2 != null) {
			
			video_decoder2.release();
			video_decoder2 = null;
		}

	}
	
	MediaCodec video_decoder2;
    private boolean mIsDualView = false;
	/**
	 * Worker loop. Each pass either handles a pending flush, or takes a free input buffer from
	 * each decoder, fills the first with the next queued frame or leaves it empty, renders at most
	 * one output buffer, does the same for the second decoder with the same frame, and sleeps out
	 * the rest of 1000/fps ms.
	 */
	Runnable mediaRunnableTest = new Runnable() {
		@Override
		public void run() {

			// Buffer arrays are fetched once, after start; the input arrays are kept as they are,
			// while each output array is fetched again on INFO_OUTPUT_BUFFERS_CHANGED.
			ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			
			ByteBuffer[] ChinputBuffers = null;
			ByteBuffer[] choutputBuffers = null;
			if(mIsDualView){
				ChinputBuffers = video_decoder2.getInputBuffers();
				choutputBuffers = video_decoder2.getOutputBuffers();
			}

			MediaCodec.BufferInfo chinfo = new MediaCodec.BufferInfo();
			
			ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();

			while (isRunning) {
				
				long now = System.currentTimeMillis();
				
				// Keeps the frame given to the first decoder so the second decoder gets the same
				// bytes in this pass; stays null when no frame was taken.
				FrameObject fObj = null;
				
				int inIndex = -1,chinIndex = -1;
				try {
					if(mFlushFlag){
						Log.d("Allen","flush");
						// The flag is cleared before the codec calls, so the flush request is used
						// up once even if a call below throws. The end of stream goes in a free
						// input buffer when there is one; the flush comes either way.
						mFlushFlag = false;
						inIndex = video_decoder.dequeueInputBuffer(TIMEOUT_US);
						if (inIndex >= 0)
							video_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						video_decoder.flush();
						
						
						if(mIsDualView){
							chinIndex = video_decoder2.dequeueInputBuffer(TIMEOUT_US);
							if (chinIndex >= 0)
								video_decoder2.queueInputBuffer(chinIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							video_decoder2.flush();
						}
							
					}else{
						
						 // Both dequeues share this try, so a failure in either decoder ends the
						 // loop.
						 try {

								inIndex = video_decoder
										.dequeueInputBuffer(TIMEOUT_US);
								
								if(mIsDualView)
								chinIndex = video_decoder2
										.dequeueInputBuffer(TIMEOUT_US);
								
								
						 } catch (Exception e) {
							 e.printStackTrace();
							 // Leaving the loop here still reaches the stop() calls after it.
							 isRunning = false;
							 break;
						 }
						 
						 if (inIndex >= 0) {
						
								ByteBuffer buffer = inputBuffers[inIndex];
						
								// clear resets position and limit so put writes from offset 0,
								// which matches the offset passed to queueInputBuffer.
								buffer.clear();
								if (!video_data_Queue.isEmpty()) {
									isSendQueueEmpty = false;
									
									
									try
									{
										FrameObject fo = video_data_Queue.take();
										fObj = fo;	
										byte[] buff = fo.getData();
										// The timestamp is checked before queueing, so the seek
										// bar broadcast can fire even if put or queueInputBuffer
										// then throws.
										checkMoveSeek(fo.getTimeStamp());
										{
											// put throws BufferOverflowException when the frame is
											// larger than the buffer; the outer catch logs it and
											// that pass ends there.
											buffer.put(buff);
											
											// All three branches queue the same way: the frame's
											// own timestamp, no flags.
											if(mCurrentFrameRate == 15)
											{
												video_decoder.queueInputBuffer(inIndex, 0,
														buff.length, fo.getTimeStamp(), 0);
												
											}
											else if(mCurrentFrameRate == 30)
											{
												video_decoder.queueInputBuffer(inIndex, 0,
														buff.length, fo.getTimeStamp(), 0);

											}
											else
											{
												video_decoder.queueInputBuffer(inIndex, 0,
														buff.length, fo.getTimeStamp(), 0);
											}
										}
									}
									catch(InterruptedException ex)
									{
										ex.printStackTrace();
									}

								} else {
									
									if(!isSendQueueEmpty){
										isSendQueueEmpty = true;
										Intent videoQueueEmpty_intent = new Intent(
												BROADCAST_VIDEO_QUEUE_EMPTY);
										mContext.sendBroadcast(videoQueueEmpty_intent);
										
									}
									
									// After a 2 ms wait the unused input buffer goes back with
									// size 0 and the frame interval in ms as its time: 66 at 15
									// fps, 33 at 30 fps, otherwise 1000/fps, e.g. 40 at 25 fps.
									try {
										Thread.sleep(2);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									
									// no frame queued: feed an empty input buffer
									if(mCurrentFrameRate == 15)
									{
										video_decoder.queueInputBuffer(inIndex, 0,
												0, 66, 0);
										
									}
									else if(mCurrentFrameRate == 30)
									{
										video_decoder.queueInputBuffer(inIndex, 0,
												0, 33, 0);

									}
									else
									{
										video_decoder.queueInputBuffer(inIndex, 0,
												0, 1000 / mCurrentFrameRate, 0);
									}
								}
						}

						// At most one output buffer is drained per pass, waiting up to TIMEOUT_US;
						// negative results are status codes handled by the cases below.
						int outIndex = video_decoder
								.dequeueOutputBuffer(info, TIMEOUT_US);
						switch (outIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
							outputBuffers = video_decoder.getOutputBuffers();
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							Log.d("RTSP Player",
									"New format "
											+ video_decoder.getOutputFormat());
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;

						default:
							
							
							// The buffer contents are not read; releasing with render true sends
							// the frame to the Surface, and that frame is counted for getFps.
							ByteBuffer buffer = null;
							
							buffer = outputBuffers[outIndex];
							
							video_decoder.releaseOutputBuffer(outIndex,
									true);
							
							gl_FPS += 1;

							break;
						}
						
						
						
						
						if(mIsDualView){
							// The second decoder gets a frame only if the first took one in this
							// pass; otherwise it receives an empty buffer with the same interval
							// times.
							if (chinIndex >= 0) {

								ByteBuffer buffer2 = ChinputBuffers[chinIndex];
						
								buffer2.clear();
								// the second decoder is fed the same frame as the first one
								if(fObj != null){
									
									FrameObject fo = fObj;
										
									byte[] buff = fo.getData();
									{
											buffer2.put(buff);
											
											if(mCurrentFrameRate == 15)
											{
												video_decoder2.queueInputBuffer(chinIndex, 0,
														buff.length, fo.getTimeStamp(), 0);
												
											}
											else if(mCurrentFrameRate == 30)
											{
												video_decoder2.queueInputBuffer(chinIndex, 0,
														buff.length, fo.getTimeStamp(), 0);

											}
											else
											{
												video_decoder2.queueInputBuffer(chinIndex, 0,
														buff.length, fo.getTimeStamp(), 0);
											}
									}
								
								} else {
									
									try {
										Thread.sleep(2);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									
									if(mCurrentFrameRate == 15)
									{
										video_decoder2.queueInputBuffer(chinIndex, 0,
												0, 66, 0);
										
									}
									else if(mCurrentFrameRate == 30)
									{
										video_decoder2.queueInputBuffer(chinIndex, 0,
												0, 33, 0);

									}
									else
									{
										video_decoder2.queueInputBuffer(chinIndex, 0,
												0, 1000 / mCurrentFrameRate, 0);
									}
								}
							}

						// Output of the second decoder goes to the second Surface but is not
						// counted in gl_FPS.
						int choutIndex = video_decoder2
								.dequeueOutputBuffer(chinfo, TIMEOUT_US);
						switch (choutIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
								choutputBuffers = video_decoder2.getOutputBuffers();
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							Log.d("RTSP Player",
									"New format "
											+ video_decoder2.getOutputFormat());
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;

						default:
							
							
							ByteBuffer buffer = null;
							
							buffer = choutputBuffers[choutIndex];
							
							video_decoder2.releaseOutputBuffer(choutIndex,
									true);

							break;
						}
							
						}
						

						// Pacing: at 30 fps the budget is 1000/30 = 33 ms, so a pass that took 10
						// ms sleeps 23; a pass over budget does not sleep at all.
						long diff = (System.currentTimeMillis() - now);
						
						if(diff < (1000 / mCurrentFrameRate)){
							int sleep = (int) ((1000 / mCurrentFrameRate) - diff);
							try {
								Thread.sleep(sleep);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

				} catch (Exception ex) {
					// Any other failure in a pass is logged and the loop goes on to the next pass.
					ex.printStackTrace();
				}
			}
			
			// Runs once the loop ends, stopping the decoders on this thread; if the first stop
			// throws, the second is skipped and the exception is logged.
			try
			{
			if (video_decoder != null) {
				video_decoder.stop();
			}
			
			if(mIsDualView){
			    video_decoder2.stop();
			}
			}
			catch(Exception e)
			{
				Log.d(TAG, "decoder stop exception ="+e.toString());
			}
			
		}
	};

	/**
	 * Single-decoder variant of the worker loop. Its flush pass puts end of stream into the buffer
	 * already dequeued and skips pacing, an empty queue waits 5 ms, a failure within a pass skips
	 * pacing, and the loop ends when output info carries the end-of-stream flag.
	 */
	Runnable mediaRunnable4 = new Runnable() {
		@Override
		public void run() {

			ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
			ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			while (isRunning) {
				
				long now = System.currentTimeMillis();

				int inIndex = -1;
				try {

					// Dequeue comes before the flush check, so a flush request reuses this input
					// buffer for the end-of-stream marker.
					inIndex = video_decoder
							.dequeueInputBuffer(TIMEOUT_US);
				} catch (Exception e) {
					e.printStackTrace();
					isRunning = false;
					break;
				}

				try {
					if(mFlushFlag){
						mFlushFlag = false;
						if (inIndex >= 0)
							video_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						video_decoder.flush();
						continue;
					}
					else if (inIndex >= 0) {
						ByteBuffer buffer = inputBuffers[inIndex];
				
						buffer.clear();
						
						if (!video_data_Queue.isEmpty()) {
							
							isSendQueueEmpty = false;
							
							try
							{
								FrameObject fo = video_data_Queue.take();
									byte[] buff = fo.getData();
									checkMoveSeek(fo.getTimeStamp());
									{
										buffer.put(buff);
										
										if(mCurrentFrameRate == 15)
										{
											video_decoder.queueInputBuffer(inIndex, 0,
													buff.length, fo.getTimeStamp(), 0);
											
										}
										else if(mCurrentFrameRate == 30)
										{
											video_decoder.queueInputBuffer(inIndex, 0,
													buff.length, fo.getTimeStamp(), 0);

										}
										else
										{
											video_decoder.queueInputBuffer(inIndex, 0,
													buff.length, fo.getTimeStamp(), 0);
										}
									}
							}
							catch(InterruptedException ex)
							{
								ex.printStackTrace();
							}

						} else {
							if(!isSendQueueEmpty){
								isSendQueueEmpty = true;
								Intent videoQueueEmpty_intent = new Intent(
										BROADCAST_VIDEO_QUEUE_EMPTY);
								mContext.sendBroadcast(videoQueueEmpty_intent);
							}
							
							try {
								Thread.sleep(5);
							} catch (Exception ex) {
							}
							
							if(mCurrentFrameRate == 15)
							{
								video_decoder.queueInputBuffer(inIndex, 0,
										0, 66, 0);
								
							}
							else if(mCurrentFrameRate == 30)
							{
								video_decoder.queueInputBuffer(inIndex, 0,
										0, 33, 0);

							}
							else
							{
								
								video_decoder.queueInputBuffer(inIndex, 0,
										0, 1000 / mCurrentFrameRate, 0);
							}
						
						}
				}

					int outIndex = video_decoder
							.dequeueOutputBuffer(info, TIMEOUT_US);
					switch (outIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
								outputBuffers = video_decoder.getOutputBuffers();
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							Log.d("RTSP Player",
									"New format "
											+ video_decoder.getOutputFormat());
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							break;

						default:
							
							
							ByteBuffer buffer = null;
							
							buffer = outputBuffers[outIndex];
							
							video_decoder.releaseOutputBuffer(outIndex,
									true);
							
							gl_FPS += 1;

							break;
					}
					
					
					// This break leaves the loop with isRunning still true; the decoder is then
					// stopped below.
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { 
						Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM"); 
		                 break; 
		            } 

				} catch (Exception ex) {
					ex.printStackTrace();
					continue;
				}

				// Same pacing as the other loop, e.g. at 15 fps the budget is 1000/15 = 66 ms.
				long nowTime = (System.currentTimeMillis() - now);

				if (nowTime < (1000 / mCurrentFrameRate)) {

					int diff = (int) ((1000 / mCurrentFrameRate) - nowTime);
					try {
						Thread.sleep(diff);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try
			{
			if(video_decoder != null)
			video_decoder.stop();
			}
			catch(Exception e)
			{
				Log.d(TAG, "decoder stop exception ="+e.toString());
			}
			
		}
	};
	
	
	
	/*------------audio-------------------*/

	public void audioConfiguration() {

	}

	public void audioRun() {

	}

	public void audioClose() {

	}
	
	public void audioPlay() {

	}

}
