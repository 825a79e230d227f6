/*
 * Fetches one page of the timeline. doGet sends tag, index and size, and when the network GET
 * returns false it falls back to cached offline data. The fallback cuts the requested page out of
 * the stored item list. It wraps that page in an object with Code, Count, Items and Message keys
 * and passes it to setResultObj and handleResultObject. It returns false when there is no offline
 * data, the data's Code is not S_OK, or the expected nesting is missing.
 */
package com.company.traveldaily.query.timeline;

import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.utils.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineListQuery extends TimelineBaseQuery {

	public static final int DEF_SIZE = 10;
	
	protected int tag = 0;
	protected int index = 0;
	protected int size = 0;
	
	public TimelineListQuery() {
		super("list");
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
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

	@Override
	public boolean doGet() {
		
		this.addParam("tag", String.valueOf(tag));
		this.addParam("index", String.valueOf(index));
		this.addParam("size", String.valueOf(size));
		
		boolean res = super.doGet();
		if (res == false)
			res = doGetFromOffline();
		
		return res;
	}

	public boolean doGetFromOffline() {
		boolean res = false;
		
		JSONObject obj = Configuration.readOfflineData("timeline");
		if (obj!=null) {
			
			int code = 0;
			
			JSONArray arr = null;
			
			try {
				code = obj.getInt("Code");
				// Page items are read from the third element of the first entry of Items in the
				// offline data.
				arr = obj.getJSONArray("Items").getJSONArray(0).getJSONArray(2);
				// A non-OK Code, or any shape mismatch caught below, ends the fallback with false.
				if (code!=errCode.S_OK || arr==null)
					return res;
			} catch (JSONException e) {
				e.printStackTrace();
				return res;
			}
			
			// Pages count from 1. With index 2 and size 10, start is 10, so items 10 through 19
			// are copied, or fewer if the list is shorter.
			int start = (index-1) * size;
			JSONObject srcObj = null;
			
			JSONObject resObj = new JSONObject();
			int resCount = 0;
			JSONArray resArr = new JSONArray();
			for (int i=start; i<arr.length(); i++) {
				// At most size items are copied, so the default size of 0 yields an empty page
				// that still reports success.
				if (i-start>=size)
					break;
				
				try {
					srcObj = arr.getJSONObject(i);
					resArr.put(srcObj);
					resCount++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			try {
				resObj.put("Code", errCode.S_OK);
				resObj.put("Count", resCount);
				resObj.put("Items", resArr);
				resObj.put("Message", "from offline");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			this.setResultObj(resObj);
			res = this.handleResultObject();
		}
		
		return res;
	}
	
}
