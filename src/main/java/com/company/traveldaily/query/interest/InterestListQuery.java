/*
 * Fetches one page of an interest list by classname, index and size, and falls back to locally
 * stored offline data when the network request fails. doGet adds the three parameters and calls
 * the superclass request. When either source succeeds, doGet then runs handleResult so each Title
 * becomes plain text. The offline path slices the stored Items array into the requested page and
 * installs it through setResultObj and handleResultObject.
 */
package com.company.traveldaily.query.interest;

import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.utils.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestListQuery extends InterestBaseQuery {

	protected String classname = null;
	protected int index = 1;
	protected int size = 5;

	public InterestListQuery() {
		super("list");
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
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

	public boolean doGet() {
		addParam("classname", classname);
		addParam("index", String.valueOf(index));
		addParam("size", String.valueOf(size));
		boolean ret = super.doGet();
		if(!ret) {
			ret = getFromOffline();
		}
		
		if(ret)
			handleResult();
		return ret;
	}
	
	public boolean getFromOffline() {
		
		boolean ret = false;
		
		// "Y2" has no offline data but is reported as success
		if(classname.equals("Y2"))
			return true;
		
		JSONObject obj = Configuration.readOfflineData(classname);
		
		do {
			
			if(obj == null)
				break;
			
			JSONArray items;
			try {
				int code = obj.getInt("Code");
				items = obj.getJSONArray("Items");
				if(code != errCode.S_OK || items == null)
					break;
			} catch(JSONException e) {
				e.printStackTrace();
				break;
			}

			// Index counts from 1. With index 2 and size 5, start is 5, so items 5 to 9 are
			// copied; index 1 starts at item 0.
			int start = (index - 1) * size;

			JSONObject rObj = new JSONObject();
			int count = 0;
			JSONArray resItems = new JSONArray();
			
			// The loop stops at the end of the stored array, so a last page may hold fewer than
			// size items. Count reports only the items actually copied, since an entry that is not
			// an object is logged and skipped.
			for(int i=start; i<items.length() && i-start<size; i++) {
				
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
				rObj.put("Message", "from offline");
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			setResultObj(rObj);
			
			return handleResultObject();
			
		} while(false);
		
		return ret;
	}

}
