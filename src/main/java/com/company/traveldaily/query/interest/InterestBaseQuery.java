/*
 * Base for interest queries. It builds a /interest/<extName>/ request path, and after a result
 * arrives it rewrites each item's Title in place, turning HTML markup into plain text.
 */
package com.company.traveldaily.query.interest;

import android.text.Html;

import com.company.traveldaily.query.base.appQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestBaseQuery extends appQuery {

	public InterestBaseQuery(String extName) {
		super("/interest/" + extName + "/");
	}
	
	protected void handleResult() {
		
		if(resultObj == null || ! resultObj.has("Items"))
			return;
		
		try {
			
			JSONArray items = resultObj.getJSONArray("Items");
			
			if(items == null)
				return;
			
			for(int i=0; i<items.length(); i++) {
				
				JSONObject obj = items.getJSONObject(i);
				
				if(obj.has("Title")) {
					String s = obj.getString("Title");
					// Html.fromHtml drops tags and turns entities into characters. The converted
					// Title is put back into the same item object inside resultObj.
					s = Html.fromHtml(s).toString();
					obj.put("Title", s);
				}
				
			}

		} catch(JSONException e) {
			e.printStackTrace();
		}

	}

}
