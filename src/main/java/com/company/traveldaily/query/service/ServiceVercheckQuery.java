/*
 * Sends a version check. doPost runs only the inherited parameter checks, then posts ver.
 */
package com.company.traveldaily.query.service;

public class ServiceVercheckQuery extends ServiceBaseQuery {

	/**
	 * The default is empty rather than null, so an unset version is still posted as an empty
	 * value.
	 */
	protected String ver = "";
	
	public ServiceVercheckQuery() {
		super("vercheck");
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	@Override
	public boolean checkParameter() {
		if (!super.checkParameter())
			return false;
		
		return true;
	}

	@Override
	public boolean doPost() {
		
		boolean ret = checkParameter();
		if (ret==false)
			return false;
		
		this.addPostData("ver", ver);
		
		ret = super.doPost();
		
		return ret;
	}
}
