/*
 * Holds one file to fetch from the device: its name, type code, retry count, whether the device
 * still holds it, and the list index reported in BROADCAST_RENEW_LIST.
 */
package com.valtetor.util;

public class DownloadObject {

	String mFileName = "";
	int mFileType = 0;
	/**
	 * Raised on each re-queue; at 3 or more the file is dropped.
	 */
	int mDownloadCount = 0;
	/**
	 * Constructors set it true; when false, a failed reply does not re-queue the file.
	 */
	boolean mIsExist = false;
	int mIndex = 0;
	int mTag = 0;
	public DownloadObject(String fileName,int fileType){
		mFileName = fileName;
		mFileType = fileType;
		mDownloadCount = 0;
		mIsExist = true;
	}
	
	public DownloadObject(String fileName,int fileType,int index){
		mFileName = fileName;
		mFileType = fileType;
		mDownloadCount = 0;
		mIsExist = true;
		mIndex = index;
	}
	
	public String getFileName(){
		return mFileName;
	}
	
	public void setExistInDeviceTag(boolean IsFileExistInDevice){
		mIsExist = IsFileExistInDevice;
	}
	
	public boolean getExistInDeviceTag(){
		return mIsExist;
	}
	
	public int getFileType(){
		return mFileType;
	}
	
	public int getTag(){
		return mTag;
	}
	
	public int getIndex(){
		return mIndex;
	}
	
	public int getDownloadCount(){
		return mDownloadCount;
	}
	
	public void setDownloadCount(int count){
		mDownloadCount = count;
	}
}
