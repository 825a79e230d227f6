/*
 * Fetches a page of news for one type, with index, size and maskid parameters, and falls back to
 * the offline data stored for that type when the network request fails. The offline path takes the
 * item array nested in the stored data and copies the requested page with each item's Content
 * cleared. It installs the result through setResultObj and handleResultObject. After either source
 * succeeds, doGet runs handleResult so Title and Summary become plain text.
 */
package com.company.traveldaily.query.news;

import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.utils.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListQuery extends NewsBaseQuery {
	
	public static final int DEF_FIRST_SIZE = 20;
	public static final int DEF_SIZE = 10;
	public static final int DEF_INDEX = 1;
	
	protected String type = null;
	protected int index = 0;
	protected int size = 15;
	protected String maskid = null;
	
	public NewsListQuery(boolean ignoreSecurity) {
		super("list", ignoreSecurity);
	}
	
	public NewsListQuery(String extName) {
		super(extName);
	}
	
	public NewsListQuery() {
		super("list");
	}

	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex( int index )
	{
		this.index = index;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize( int size )
	{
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

			// Index counts from 1. With index 3 and size 15, start is 30, so items 30 to 44 are
			// copied, or fewer if the array ends first.
			int start = (this.index - 1) * this.size;

			JSONObject rObj = new JSONObject();
			int count = 0;
			JSONArray resItems = new JSONArray();
			
			for(int i=start; i<items.length() && i-start<this.size; i++) {
				
				try {
					JSONObject po = items.getJSONObject(i);
					// Putting null removes the Content key, so offline list pages carry no article
					// bodies.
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
