/*
 * Carries one SplitVO and the FileVO it belongs to into DownloadCloudLinkTask. The constructor
 * sets only the split, so setFileRef must be called before the task runs, because the task reads
 * the file's name, size and uuid.
 */
package com.alrolia.async;

import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;

/**
 * Simple container class for transferring necessary 
 * information to DownloadCloudLinkTask 
 * 
 *
 */
public class DownloadCloudLinkParam {

	private SplitVO split;
	private FileVO fileRef;
	
	public DownloadCloudLinkParam(SplitVO split){
		this.split = split;
	}
	
	public SplitVO getSplit() {
		return split;
	}

	public void setSplit(SplitVO split) {
		this.split = split;
	}

	public void setFileRef(FileVO fileVO) {
		this.fileRef = fileVO;
	}
	
	public FileVO getFileRef(){
		return fileRef;
	}
}
