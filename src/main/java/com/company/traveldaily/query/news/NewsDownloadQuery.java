/*
 * Requests a batch of news for download with typelist, index, size and maskid parameters, with the
 * superclass's JSON handling turned off. After a successful request, afterGet reads the HTTP
 * entity as UTF-8 text and parses it as a JSON array. It wraps that array in a result object with
 * Code S_OK and Items. When reading fails it sets error to a network code, and when parsing fails
 * it sets a bad-return code. This class has no offline fallback and does not itself call
 * handleResult.
 */
package com.company.traveldaily.query.news;

import android.net.ParseException;

import com.company.traveldaily.query.base.errCode;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDownloadQuery extends NewsBaseQuery {

	public static final int DEF_FIRST_SIZE = 20;
	public static final int DEF_SIZE = 10;
	public static final int DEF_INDEX = 1;

	protected String typelist = null;
	protected int index = 0;
	protected int size = 15;
	protected String maskid = null;

	public NewsDownloadQuery(boolean ignoreSecurity) {
		super("download", ignoreSecurity);
		// Each constructor turns JSON handling off because afterGet reads and parses the response
		// body itself.
		this.setJson(false);
	}
	
	public NewsDownloadQuery(String extName) {
		super(extName);
		this.setJson(false);
	}
	
	public NewsDownloadQuery() {
		super("download");
		this.setJson(false);
	}

	public String getTypelist() {
		return typelist;
	}

	public void setTypelist(String typelist) {
		this.typelist = typelist;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
	
	public String getMaskid() {
		return maskid;
	}

	public void setMaskid(String maskid) {
		this.maskid = maskid;
	}

	public boolean doGet() {
		addParam("typelist", typelist);
		addParam("index", String.valueOf(index));
		addParam("size", String.valueOf(size));
		addParam("maskid", maskid);
		boolean ret = super.doGet();
		// afterGet runs only after a successful request, because it reads httpResponse left by
		// that request.
		if(ret)
			ret = afterGet();
		return ret;
	}
	
	// The response body is a plain JSON array; wrap it into a result object
	private boolean afterGet() {
		
		HttpEntity ent = httpResponse.getEntity();
		
		if(ent != null) {
			try
			{
				body = EntityUtils.toString(ent, "UTF-8");
				
				error = errCode.S_OK;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				
				error = errCode.E_SYSTEM_NETWORK;
				return false;
			}
			catch ( ParseException e )
			{
				e.printStackTrace();
				
				error = errCode.E_SYSTEM_NETWORK;
				return false;
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				
				error = errCode.E_SYSTEM_NETWORK;
				return false;
			}

			resultObj = new JSONObject();
			
			try
			{
				// A body that is not a JSON array, for example a JSON object, fails here and is
				// reported as E_SYSTEM_BAD_RETURN.
				JSONArray items = new JSONArray(body);
				
				resultObj.put("Code", errCode.S_OK);
				resultObj.put("Items", items);
				
				return true;
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
				
				error = errCode.E_SYSTEM_BAD_RETURN;
			}
		} else {
			error = errCode.E_SYSTEM_NETWORK;
		}
		
		return false;
	}
	


}
