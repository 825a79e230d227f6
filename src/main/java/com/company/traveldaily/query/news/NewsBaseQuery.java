/*
 * Base for news queries. It builds a /news/<extName>/ request path, optionally passing
 * ignoreSecurity to the superclass. After a result arrives it rewrites each item's Title and
 * Summary in place, turning HTML into plain text.
 */
package com.company.traveldaily.query.news;

import android.text.Html;

import com.company.traveldaily.query.base.appQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsBaseQuery extends appQuery {

	public NewsBaseQuery( String extName) {
		super("/news/" + extName + "/");
	}
	
	public NewsBaseQuery( String extName, boolean ignoreSecurity) {
		super("/news/" + extName + "/", ignoreSecurity);
	}
	
	protected void handleResult() {
		
		if(resultObj == null || ! resultObj.has("Items"))
			return;
		
		try {
			
			JSONArray items = resultObj.getJSONArray("Items");
			
			if(items == null)
				return;
			
			// A JSONException on any item stops the whole loop, so later items stay unconverted.
			// Items without Title or Summary are left as they are.
			for(int i=0; i<items.length(); i++) {
				
				JSONObject obj = items.getJSONObject(i);
				
				if(obj.has("Title")) {
					String s = obj.getString("Title");
					s = Html.fromHtml(s).toString();
					obj.put("Title", s);
				}
				
				if(obj.has("Summary")) {
					String s = obj.getString("Summary");
					s = Html.fromHtml(s).toString();
					obj.put("Summary", s);
				}
				
			}

		} catch(JSONException e) {
			e.printStackTrace();
		}

	}

}
