package com.company.traveldaily.query.newstype;

import android.content.Context;

import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.utils.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewstypeListQuery extends NewstypeBaseQuery {

	public NewstypeListQuery() {
		super("list");
	}

	/**
	 * Reads the category list from the asset def_newstype.json into a result object
	 * {Code:0, Items}. Without the asset the error code is E_SYSTEM_NOT_FOUND and nothing is set.
	 */
	public boolean loadFromResource(Context ctx) {
		JSONArray items = Configuration.loadNewsTypeFromResource(ctx);
		if (items == null) {
			error = errCode.E_SYSTEM_NOT_FOUND;
			return false;
		}
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("Code", errCode.S_OK);
			obj.put("Items", items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setResultObj(obj);
		error = errCode.S_OK;
		return true;
	}

}
