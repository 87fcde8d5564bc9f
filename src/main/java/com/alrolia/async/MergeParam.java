package com.alrolia.async;

public class MergeParam {
	public MergeParam(String filePath, String uuid){
		this.filePath = filePath;
		this.uuid = uuid;
	}
	
	public String filePath;
	public String uuid;// indicates which fileVO it is (primary key)
}
