/*
 * Loads the detail of one news item by id, trying three sources in order: the locally saved
 * anonymous favorite, the network request, then the offline data of each news type. A source that
 * succeeds leaves a result object whose Items array holds the single item. doGet then runs
 * handleResult on it to turn Title and Summary into plain text. The id and userid parameters are
 * added before any source is tried, so they are in place for the network request.
 */
package com.company.traveldaily.query.news;

import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.utils.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsGetQuery extends NewsBaseQuery {
	
	protected int id = 0;
	protected int userid = 0;
	
	public NewsGetQuery() {
		super("get");
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getUserid()
	{
		return userid;
	}

	public void setUserid( int userid )
	{
		this.userid = userid;
	}

	public boolean doGet() {
		addParam("id", String.valueOf(id));
		addParam("userid", String.valueOf(userid));
		// ret starts false, so the favorite lookup always runs first and the network is tried only
		// when it fails.
		boolean ret = false; 
		if(!ret) {
			ret = getFromFavorite();
		}
		if(!ret) {
			ret = super.doGet();
		}
		if(!ret) {
			ret = doGetFromOffline();
		}
		
		if(ret)
			handleResult();
		return ret;
	}
	
	public boolean getFromFavorite() {

		boolean ret = false;
		
		JSONObject obj = Configuration.readAnonymousFavoriteItemDetail(id);
		
		if(obj != null) {
			
			JSONObject rObj = new JSONObject();

			try {
				rObj.put("Code", errCode.S_OK);
				rObj.put("Message", "from favorite");
				JSONArray items = new JSONArray();
				items.put(obj);
				rObj.put("Items", items);
				
				setResultObj(rObj);
				error = errCode.S_OK;
				ret = true;
			} catch(JSONException e) {
				e.printStackTrace();
			}

		}
		
		return ret;
		
	}
	
	public boolean doGetFromOffline() {

		// Types are searched in the order of Configuration.newTypeNames, and the first type whose
		// data holds the id wins.
		for (int i = 0; i < Configuration.newTypeNames.length; i++)
		{
			String type = Configuration.newTypeNames[ i ];

			if (doGetFromOfflineByType(type))
				return true;
		}
		return false;
	}

	public boolean doGetFromOfflineByType( String type )
	{
		JSONObject obj = Configuration.readOfflineData(type);

		do
		{
			if (obj == null)
				break;

			JSONArray items;
			try
			{
				int code = obj.getInt("Code");
				// Offline news data keeps its items nested: the third element of the first element
				// of Items.
				items = obj.getJSONArray("Items").getJSONArray(0).getJSONArray(2);

				if (code != errCode.S_OK || items == null)
					break;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				break;
			}

			JSONObject rObj = new JSONObject();
			for (int j = 0; j < items.length(); j++)
			{

				try
				{
					JSONObject po = items.getJSONObject(j);
					int iid = po.getInt("Id");
					// Ids are compared as ints. An item whose Id is missing or not a number throws
					// and is skipped by the catch below.
					if (iid == id)
					{
						rObj.put("Code", errCode.S_OK);
						rObj.put("Count", 1);
						rObj.put("Message", "From offline: "+type);
						JSONArray resItems = new JSONArray();
						resItems.put(po);
						rObj.put("Items", resItems);

						setResultObj(rObj);

						return handleResultObject();
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
			break;
		}
		while (false);

		return false;
	}

}
