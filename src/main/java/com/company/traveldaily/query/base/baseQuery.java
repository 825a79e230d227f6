package com.company.traveldaily.query.base;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request. GET sends the addParam pairs in the query string, POST sends the addPostData
 * pairs as a form. In JSON mode the body is read into resultObj as {Code, Message, Count, Items}
 * and the call succeeds only when Code is 0; with setJson(false) a 200 answer succeeds and its
 * entity is left unread for the subclass.
 */
public class baseQuery {
	private static final int TIMEOUT = 15000;

	protected String url = null;
	protected int error = errCode.E_SYSTEM_BAD_CALL;
	protected String body = null;
	protected HttpResponse httpResponse = null;
	protected JSONObject resultObj = null;

	private String respMessage = null;
	private boolean json = true;
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private List<NameValuePair> postData = new ArrayList<NameValuePair>();
	private List<NameValuePair> headers = new ArrayList<NameValuePair>();

	public baseQuery() {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setJson(boolean json) {
		this.json = json;
	}

	/**
	 * A null value is left out of the request.
	 */
	protected void addParam(String name, String value) {
		if (value != null)
			params.add(new BasicNameValuePair(name, value));
	}

	protected void addPostData(String name, String value) {
		if (value != null)
			postData.add(new BasicNameValuePair(name, value));
	}

	public void addHeader(String name, String value) {
		headers.add(new BasicNameValuePair(name, value));
	}

	/**
	 * prefix (may be null) + url + the query string of the GET parameters.
	 */
	protected String createUrl(String prefix) {
		String ret = (prefix == null ? "" : prefix) + (url == null ? "" : url);
		if (params.size() > 0)
			ret += (ret.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, "UTF-8");
		return ret;
	}

	public boolean doGet() {
		try {
			return execute(new HttpGet(createUrl(null)));
		} catch (IllegalArgumentException e) {
			error = errCode.E_SYSTEM_NETWORK;
			return false;
		}
	}

	public boolean doPost() {
		try {
			HttpPost post = new HttpPost(createUrl(null));
			post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
			return execute(post);
		} catch (Exception e) {
			error = errCode.E_SYSTEM_NETWORK;
			return false;
		}
	}

	private boolean execute(HttpRequestBase request) {
		httpResponse = null;
		for (NameValuePair h : headers)
			request.addHeader(h.getName(), h.getValue());
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams hp = client.getParams();
		HttpConnectionParams.setConnectionTimeout(hp, TIMEOUT);
		HttpConnectionParams.setSoTimeout(hp, TIMEOUT);
		try {
			httpResponse = client.execute(request);
		} catch (Exception e) {
			error = errCode.E_SYSTEM_NETWORK;
			return false;
		}
		if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			error = errCode.E_SYSTEM_NETWORK;
			return false;
		}
		if (!json)
			return true;
		try {
			body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		} catch (Exception e) {
			error = errCode.E_SYSTEM_NETWORK;
			return false;
		}
		try {
			resultObj = new JSONObject(body);
		} catch (JSONException e) {
			error = errCode.E_SYSTEM_BAD_RETURN;
			return false;
		}
		return handleResultObject();
	}

	/**
	 * Reads Code into the error code and Message into the response message; true when Code is 0.
	 */
	protected boolean handleResultObject() {
		if (resultObj == null) {
			error = errCode.E_SYSTEM_BAD_RETURN;
			return false;
		}
		error = resultObj.optInt("Code", errCode.E_SYSTEM_BAD_RETURN);
		respMessage = resultObj.optString("Message", null);
		return error == errCode.S_OK;
	}

	public boolean checkParameter() {
		return true;
	}

	public int getErrCode() {
		return error;
	}

	public void setErrCode(int error) {
		this.error = error;
	}

	public JSONObject getResultObj() {
		return resultObj;
	}

	public void setResultObj(JSONObject resultObj) {
		this.resultObj = resultObj;
	}

	public String getRespMessage() {
		return respMessage;
	}
}
