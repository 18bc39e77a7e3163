/*
 * Queues thumbnail files to fetch from a device through MessageService and moves them one at a
 * time through a command-and-reply cycle driven by broadcasts. putNodeFile files each
 * DownloadObject into a picture, record or protect list and, if no run is active, starts
 * StartDownload on a new thread. StartDownload takes the last queued file of the current type that
 * is not yet stored locally and sends a download command. The receiver handles the device's
 * replies: it re-queues failed files, starts the next file, or retries the start command. The
 * static lock guards the three lists, and the isDownload and isDownloading flags keep one command
 * outstanding; receivers registered in the constructor must be released with unRegisterReceiver.
 */
package com.valtetor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.welrodex.air55drone.R;
import com.welrodex.service.DeviceCommand;
import com.welrodex.service.MessageService;
import com.welrodex.service.MessageToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadFileUtil{
	/**
	 * Result codes returned by StartDownload.
	 */
	public static final int SERVICE_IS_NULL = 0;
	public static final int LIST_IS_EMPTY = 1;
	public static final int DOWNLOAD_CMD_FAIL = 2;
	public static final int DOWNLOAD_CMD_SUCCESS = 3;
	public static final int DOWNLOAD_STOP = 4;
	public static final int DOWNLOAD_FORCE_STOP = 5;
	public static final int DOWNLOAD_INPUT_STOP = 6;
	public static final int DOWNLOADING = 7;
	public static final int DOWNLOAD__PUT_THUMBNAIL = 8;
	public static final int DOWNLOAD_DEVCIE_SOCKET_NOT_OPEN = 9;
	
	/**
	 * File type codes; they choose the queue in putNodeFile and the local folder in isFileExist.
	 */
	public static final int PIC_THUMBNAIL = 2;
	public static final int RECORD_THUMBNAIL = 4;
	public static final int PROTECT_THUMBNAIL = 5;
	
	/**
	 * Sent after each file's reply, with extras position, filename and filetype, so a list view
	 * can refresh that entry.
	 */
	public static final String BROADCAST_RENEW_LIST = "BROADCAST_RENEW_LIST";
	
	public static final int TAG_PUT_NODE_DEFAULT = -1;
	
	/**
	 * NONE is set when downloadRunnable finds the run stopped, DONWLOAD_CMD after a download
	 * command is sent, and DONWLOAD_FINISH after a download reply is handled.
	 */
	public static final int STAE_OF_NONE = 0;
	public static final int STAE_OF_DONWLOAD_CMD = 1;
	public static final int STAE_OF_DONWLOAD_FINISH = 3;
	
	/**
	 * Static, so every instance shares it; it guards the three lists in the constructor,
	 * putNodeFile and StartDownload's take loop.
	 */
	static Lock gl_listLock = new ReentrantLock();
	private boolean gl_ForceStop = false;
	/**
	 * While true, StartDownload returns DOWNLOAD__PUT_THUMBNAIL without sending a command.
	 */
	private boolean gl_isputThumbnail = false;
	private int gl_state = STAE_OF_NONE;
	
	DeviceCommand cmd = new DeviceCommand();
	private DownloadObject mDownloadObject = null;
	
	/**
	 * Chooses both the list StartDownload draws from and the folder isFileExist checks; files
	 * queued under another type wait until this is switched.
	 */
	private int gl_currentType = PIC_THUMBNAIL;
	
	private List<Map<String,Object>> mPicFilesList;
	private List<Map<String,Object>> mProtectFilesList;
	private List<Map<String,Object>> mRecordFilesList;
	
	private boolean gl_isWait = false;
	/**
	 * True from the moment a command is sent until downloadRunnable or a failed send clears it;
	 * meanwhile StartDownload returns DOWNLOADING.
	 */
	private boolean isDownloading = false;
	
	MessageService mService;
	/**
	 * True while a download run is active; putNodeFile starts a thread only when it is false, and
	 * StartDownload clears it on an empty list or null service.
	 */
	boolean isDownload;
	Context mContext;
	
	public DownloadFileUtil(MessageService service,Context context){
		isDownloading = false;
		gl_currentType = PIC_THUMBNAIL;
		gl_ForceStop = false;
		mService = service;
		isDownload = false;
		gl_state = STAE_OF_NONE;
		gl_isWait = false;
		mDownloadObject = null;
		mContext = context;
		mPicFilesList = new ArrayList<Map<String,Object>>();
		mProtectFilesList = new ArrayList<Map<String,Object>>(); 
		mRecordFilesList = new ArrayList<Map<String,Object>>();
		
		gl_listLock.lock();
		mPicFilesList.clear();
		mProtectFilesList.clear();
		mRecordFilesList.clear();
		gl_listLock.unlock();
		
		// One receiver serves all three actions; onReceive tells them apart by action.
		registerLocalReceiver(new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE"));
		registerLocalReceiver(new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_FINISH"));
		registerLocalReceiver(new IntentFilter(
				"BROADCAST_DOWNLOAD_FILE_START"));
		gl_isputThumbnail = false;
	}
	
	private void registerLocalReceiver(IntentFilter filter){
		// RECEIVER_NOT_EXPORTED exists from Android 13 and keeps other apps from delivering these
		// actions; older versions use the two-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			mContext.registerReceiver(receiver, filter);
		}
	}
		
	public void setDownloadThumbnailType(int type){
		gl_currentType = type;
	}
	
	public void setPutThumbnailFlag(boolean flag){
		gl_isputThumbnail = flag;
	}
	
	public boolean getPutThumbnailFlag(){
		return gl_isputThumbnail;
	}
	
	public void setForceStopFlag(boolean flag){
		gl_ForceStop = flag;
	}
	
	public int getDownloadState(){
		return gl_state;
	}
	
	/**
	 * Android throws IllegalArgumentException if the receiver is no longer registered, so call
	 * this once per instance.
	 */
	public void unRegisterReceiver(){
		mContext.unregisterReceiver(receiver);
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A finish reply with tag 1 sends the start command again, so its answer arrives as
			// BROADCAST_DOWNLOAD_FILE_START.
			if (action.equals("BROADCAST_DOWNLOAD_FILE_FINISH")) {
				intent.getIntExtra("status",1);
				int tag = intent.getIntExtra("tag", 0);
				if(tag == 1){
					Log.d("Morgan","socket send DownloadFileUtil 0000");
					sendDonwloadFileStart();
					Log.d("Morgan","socket send DownloadFileUtil 111");
				}
			}else if (action.equals("BROADCAST_DOWNLOAD_FILE")){
				int tag = intent.getIntExtra("tag", 0);
				if(tag == 1){
					int status = intent.getIntExtra("status", MessageToast.DOWNLOAD_FAIL);
					// The file last sent by StartDownload.
					DownloadObject obj = getCurrentDownloadObject();
					// re-queue the file until it has failed three times
					if(obj.getExistInDeviceTag() && !isFileExist(obj.getFileName())){
						int downloadcount = obj.getDownloadCount();
						if(downloadcount >= 3){
							String toast = obj.getFileName()+" "+mContext.getString(R.string.download_fail);
							MessageToast.toast(mContext, 600, toast);
						}else{
							downloadcount = downloadcount +1;
							obj.setDownloadCount(downloadcount);
							putNodeFile(obj, obj.getFileType());
						}
					}
					// downloadRunnable waits 100 ms, clears isDownloading and takes the next file
					// on its own thread.
					if(MessageToast.isCommandSuccess(status)){
						Thread t = new Thread(downloadRunnable);
						t.start();
						
						Intent broadcast = new Intent(BROADCAST_RENEW_LIST);
						broadcast.putExtra("position", obj.getIndex());
						broadcast.putExtra("filename", obj.getFileName());
						broadcast.putExtra("filetype", obj.getFileType());
						mContext.sendBroadcast(broadcast);
					}else{
						// A file missing on the device is treated like success: the run moves on.
						if(MessageToast.getCommandStatus(status)==MessageToast.STATUS_FILE_NOT_EXIST){
							Thread t = new Thread(downloadRunnable);
							t.start();
							
							Intent broadcast = new Intent(BROADCAST_RENEW_LIST);
							broadcast.putExtra("position", obj.getIndex());
							broadcast.putExtra("filename", obj.getFileName());
							broadcast.putExtra("filetype", obj.getFileType());
							mContext.sendBroadcast(broadcast);
						} else {
							// Retries are used up, so the run moves on to the next file.
							if(obj.getDownloadCount()>=3){
								Thread t = new Thread(downloadRunnable);
								t.start();
								
								Intent broadcast = new Intent(BROADCAST_RENEW_LIST);
								broadcast.putExtra("position", obj.getIndex());
								broadcast.putExtra("filename", obj.getFileName());
								broadcast.putExtra("filetype", obj.getFileType());
								mContext.sendBroadcast(broadcast);
							}else{
								// Retries are not used up yet, so the transfer is closed on the
								// device; the same file was queued again above.
								Log.d("Morgan","socket send DownloadFileUtilfinish 0000");
								// isDownloading stays true here; the next file is taken only after
								// the finish reply sends start and that start succeeds, which runs
								// downloadRunnable.
								mService.send(cmd.downloadFileFinish(1, 1).toString());
								Log.d("Morgan","socket send DownloadFileUtilfinish 1111");
							}
						}
					}
					gl_state = STAE_OF_DONWLOAD_FINISH;
				}
			} else if (action.equals("BROADCAST_DOWNLOAD_FILE_START")) {
				int status = intent.getIntExtra("status", 1);
				int tag = intent.getIntExtra("tag", 0);
				if(tag == 1){
					if(MessageToast.isCommandSuccess(status)){
						Thread t = new Thread(downloadRunnable);
						t.start();
					} else{
						// A failed start is retried after one second on a new thread, with no
						// limit on attempts.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								sendDonwloadFileStart();
							}
						});
						t.start();
					}
				}
			}
		}
	};
	
	/**
	 * Does nothing if the service is null.
	 */
	public void sendDonwloadFileStart(){
		if(mService != null)
			mService.send(cmd.downloadFileStart(1, 1).toString());
	}
	
	/**
	 * Reached from this class only through downloadFinishRunnable.
	 */
	public void downloadFileFinish(DownloadObject downloadobj){
		if(downloadobj != null)
			mService.send(cmd.DownloadFileFinish(downloadobj.getFileName(), downloadobj.getFileType(), 1).toString());
	}
	
	public void setDownloadState(boolean state){
		isDownload = state;
	}
	
	public boolean isDownload(){
		return isDownload;
	}
	
	/**
	 * The local-copy check uses the folder of gl_currentType, not of type. The map key fileobject
	 * is what StartDownload reads back.
	 */
	public void putNodeFile(DownloadObject nodeFile,int type){
		if(isFileExist(nodeFile.getFileName())){
			return;
		}
		
		Map<String,Object> filesMap = new HashMap<String,Object>();
		
		filesMap.put("fileobject", nodeFile);
		
		gl_listLock.lock();
		// Any type other than protect or record goes to the picture list.
		if(type == PROTECT_THUMBNAIL){
			mProtectFilesList.add(filesMap);
		}else if(type == RECORD_THUMBNAIL){
			mRecordFilesList.add(filesMap);
		}else{
			mPicFilesList.add(filesMap);
		}
		gl_listLock.unlock();
		
		
		// isDownload is set before the thread starts, so calls made in the meantime only queue.
		if(!isDownload){
			setDownloadState(true);

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					if (!gl_ForceStop)
						StartDownload();
				}
			});
			t.start();
		}
	}

	/**
	 * If the run was stopped, only the state is reset and no further file is taken.
	 */
	Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			if(isDownload()){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isDownloading = false;
				StartDownload();
			}else{
				gl_state = STAE_OF_NONE;
			}
		}
	};
	
	Runnable downloadFinishRunnable = new Runnable() {
		@Override
		public void run() {
			downloadFileFinish(mDownloadObject);
		}
	};
	
	/**
	 * Takes at most one file per call; the next call comes from downloadRunnable once the reply
	 * arrives.
	 */
	public  int StartDownload() {
		int ret = LIST_IS_EMPTY;

		if(isDownloading){
			return DOWNLOADING;
		}
		
		if (!isDownload) {
			ret = DOWNLOAD_STOP;
			isDownload = false;
		} else if (mService == null) {
			isDownload = false;
			ret = SERVICE_IS_NULL;
		} 
		 else {
			// An empty list ends the run by clearing isDownload.
			if(gl_currentType == RECORD_THUMBNAIL){
				if(mRecordFilesList.isEmpty()){
					ret = LIST_IS_EMPTY;
					isDownload = false;
					return ret;
				}
			}else if(gl_currentType == PROTECT_THUMBNAIL){
				if(mProtectFilesList.isEmpty()){
					ret = LIST_IS_EMPTY;
					isDownload = false;
					return ret;
				}
			}else{
				if(mPicFilesList.isEmpty()){
					ret = LIST_IS_EMPTY;
					isDownload = false;
					return ret;
				}
			}

			// isDownload stays true here, so later putNodeFile calls only queue until
			// StartDownload is called again.
			if (gl_isputThumbnail){
				ret = DOWNLOAD__PUT_THUMBNAIL;
				return ret;
			}else if (gl_ForceStop){
				ret = DOWNLOAD_FORCE_STOP;
			}else {
				gl_listLock.lock();
				DownloadObject downloadobj = null;
				boolean isCheckObject = true;
				// take files from the end of the list, skipping ones already stored locally
				while(isCheckObject){
					if(gl_currentType == RECORD_THUMBNAIL){
						if(mRecordFilesList.isEmpty()){
							ret = LIST_IS_EMPTY;
							gl_listLock.unlock();
							isDownload = false;
							return ret;
						}
						downloadobj = (DownloadObject)mRecordFilesList.get(mRecordFilesList.size()-1).get("fileobject");
						mRecordFilesList.remove(mRecordFilesList.size()-1);
					}else if(gl_currentType == PROTECT_THUMBNAIL){
						if(mProtectFilesList.isEmpty()){
							ret = LIST_IS_EMPTY;
							gl_listLock.unlock();
							isDownload = false;
							return ret;
						}
						downloadobj = (DownloadObject)mProtectFilesList.get(mProtectFilesList.size()-1).get("fileobject");
						mProtectFilesList.remove(mProtectFilesList.size()-1);
					}else{
						if(mPicFilesList.isEmpty()){
							ret = LIST_IS_EMPTY;
							gl_listLock.unlock();
							isDownload = false;
							return ret;
						}	
						downloadobj = (DownloadObject)mPicFilesList.get(mPicFilesList.size()-1).get("fileobject");
						mPicFilesList.remove(mPicFilesList.size()-1);
					}
					
					// Files found locally are dropped, not put back. Example: with list [a, b, c]
					// and c on disk, c is removed and skipped, b is taken, and [a] remains.
					if(isFileExist(downloadobj.getFileName())){
						// Returns before isDownloading is set, so no command is outstanding.
						if(gl_isputThumbnail){
							ret = DOWNLOAD__PUT_THUMBNAIL;
							gl_listLock.unlock();
							return ret;
						}else
							continue;
					}else{
						isCheckObject = false;
						break;
					}
				}
				// Set while the lock is still held, so a concurrent call sees DOWNLOADING.
				isDownloading = true;
				gl_listLock.unlock();
				mService.setDownloadFile(downloadobj.getFileName(),false);
				// The service's type code is 3 for picture, 7 for protect and 4 for record; other
				// types leave it unchanged.
				if(downloadobj.getFileType()==PIC_THUMBNAIL)
					mService.setDownloadFileType(3);
				else if(downloadobj.getFileType()==PROTECT_THUMBNAIL)
					mService.setDownloadFileType(7);
				else if(downloadobj.getFileType()==RECORD_THUMBNAIL)
					mService.setDownloadFileType(4);
				
				mDownloadObject = downloadobj;
				gl_state = STAE_OF_DONWLOAD_CMD;
				boolean sendret = mService.send(cmd.downloadFile(mDownloadObject.getFileName(), 0,
						mDownloadObject.getFileType(), 1, 1).toString());
						
				if (!sendret) {
					// The file goes back on its list for a later StartDownload.
					isDownloading = false;
					// isDownload is still true, so putNodeFile only queues and starts no thread;
					// the file lands at the end of its list and is the next one taken.
					putNodeFile(downloadobj, downloadobj.getFileType());
					ret = DOWNLOAD_CMD_FAIL;
					return ret;
				}
				isDownload = true;
				ret = DOWNLOAD_CMD_SUCCESS;
			}
		}
		return ret;
	}
	
	/**
	 * Null until the first command is sent; afterwards it holds the last file sent.
	 */
	public DownloadObject getCurrentDownloadObject(){
		return mDownloadObject;
	}
	
	/**
	 * For a gl_currentType other than the three codes the prefix is empty, so fileName is checked
	 * as a relative path.
	 */
	private boolean isFileExist(String fileName){
		File f = null;
		String path=""; 
		switch(gl_currentType){
		case PIC_THUMBNAIL:
				path = MessageService.PIC_THUMBNAILPICTURE_TEMP+"/";
			break;
		case RECORD_THUMBNAIL:
			path = MessageService.RECORD_THUMBNAILPICTURE_TEMP+"/";
			break;	
		case PROTECT_THUMBNAIL:
			path = MessageService.PROTECT_THUMBNAILPICTURE_TEMP+"/";
			break;
		}
		f = new File(path+fileName);
		return f.exists();
		
	}
}
