/*
 * Fetches the top news of one type, with type, index, size and maskid parameters, and falls back
 * to that type's offline data when the network request fails. The offline page is cut from the
 * nested item array as in the other news lists. Here, though, items keep their Content and the
 * Message names the type. Both sources end in handleResult, which turns Title and Summary into
 * plain text.
 */
package com.company.traveldaily.query.news;

import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.utils.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListTopQuery extends NewsBaseQuery {

	public NewsListTopQuery(boolean ignoreSecurity) {
		super("listtop", ignoreSecurity);
	}
	
	protected String type = null;
	protected int index = 0;
	/**
	 * size defaults to 0, which makes an offline page empty unless a caller sets it.
	 */
	protected int size = 0;
	protected String maskid = null;

	public NewsListTopQuery() {
		super("listtop");
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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
		addParam("type", type);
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
		
		JSONObject obj = Configuration.readOfflineData(this.type);
		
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

			// Index counts from 1. Index 2 with size 10 gives start 10, so items 10 to 19 are
			// copied, or fewer if the array ends first.
			int start = (this.index - 1) * this.size;

			JSONObject rObj = new JSONObject();
			int count = 0;
			JSONArray resItems = new JSONArray();
			
			// Count records only the items copied, since an entry that is not an object is logged
			// and skipped.
			for(int i=start; i<items.length() && i-start<this.size; i++) {
				
				try {
					JSONObject po = items.getJSONObject(i);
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
				rObj.put("Message", "From offline: "+this.type);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			setResultObj(rObj);
			
			return handleResultObject();
			
		} while(false);
		
		return false;
	}

}
