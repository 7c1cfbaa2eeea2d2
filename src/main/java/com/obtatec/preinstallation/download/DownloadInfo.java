/*
 * Holds one download row as built by AppDownloadManager from the provider cursor. status is a
 * DownloadManager STATUS_* value, and reason holds an error code only when status is
 * STATUS_FAILED, otherwise 0.
 */
package com.obtatec.preinstallation.download;

/**
 * Bean package download information
 * 
 * 
 */

public class DownloadInfo {
	
	private long mDownId;		
	/**
	 * For rows whose file name lacks .gntmp, this is the raw file name hint, path included.
	 */
	private String mPackageName;			//package name taken from the download file name
	/**
	 * Progress and total are byte counts read from the provider.
	 */
	private int mProgress			;		//download progress bar [already downloaded amount]
	private int mTotal				;		//the total amount of the download progress bar and
	private int mStatus				;		//download status [in process, in the download queue, download completed]
	private int mReason ;
	
	public DownloadInfo(long downId, String packageName, int progress,
			int total, int status, int reason) {
		super();
		this.mDownId = downId;
		this.mPackageName = packageName;
		this.mProgress = progress;
		this.mTotal = total;
		this.mStatus = status;
		this.mReason = reason;
	}

	public long getDownId() {
		return mDownId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public int getProgress() {
		return mProgress;
	}

	public int getTotal() {
		return mTotal;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getReason() {
		return mReason;
	}
	
}
