/*
 * Fetches a page of summit news with index, size and maskid parameters, and falls back to offline
 * data stored under the summit key when the network request fails. The offline path cuts the
 * requested page from the nested item array, drops each item's Content, and installs the result
 * through setResultObj and handleResultObject. After either source succeeds, doGet runs
 * handleResult so Title and Summary become plain text.
 */
package com.company.traveldaily.query.news;

import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.utils.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsSummitQuery extends NewsBaseQuery {

	public static final int DEF_FIRST_SIZE = 20;
	public static final int DEF_SIZE = 15;
	public static final int DEF_INDEX = 1;

	protected int index = 0;
	/**
	 * size starts at DEF_SIZE (15), so a caller that only sets index gets up to 15 items per page.
	 */
	protected int size = DEF_SIZE;
	protected String maskid = null;
	
	public NewsSummitQuery(String extName) {
		super(extName);
	}
	
	public NewsSummitQuery() {
		super("summit");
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
		addParam("index", String.valueOf(index));
		addParam("size", String.valueOf(size));
		addParam("maskid", maskid);
		boolean ret = super.doGet();
		
		if(!ret) {
			ret = doGetFromOffline();
		}
		
		if(ret)
			handleResult();
		return ret;
	}
	
	public boolean doGetFromOffline() {
		
		// The offline key is fixed as summit, even when the constructor was given another extName.
		JSONObject obj = Configuration.readOfflineData("summit");
		
		do {
			
			if(obj == null)
				break;
			
			JSONArray items;
			try {
				int code = obj.getInt("Code");
				items = obj.getJSONArray("Items").getJSONArray(0).getJSONArray(2);

				if(code != errCode.S_OK || items == null)
					break;
			} catch(JSONException e) {
				e.printStackTrace();
				break;
			}

			// Index counts from 1. Index 2 with size 15 gives start 15, so items 15 to 29 are
			// copied, or fewer if the array ends first.
			int start = (this.index - 1) * this.size;

			JSONObject rObj = new JSONObject();
			int count = 0;
			JSONArray resItems = new JSONArray();
			
			for(int i=start; i<items.length() && i-start<this.size; i++) {
				
				try {
					JSONObject po = items.getJSONObject(i);
					po.put("Content", null);
					resItems.put(po);
					count++;
				} catch(JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			try {
				rObj.put("Code", errCode.S_OK);
				rObj.put("Count", count);
				rObj.put("Items", resItems);
				rObj.put("Message", "from offline");
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			setResultObj(rObj);
			
			return handleResultObject();
			
		} while(false);
		
		return false;
	}

}
