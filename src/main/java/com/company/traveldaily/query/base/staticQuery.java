/*
 * Mirrors a URL's body into a file under Configuration.cacheDir(), named by the MD5 of
 * getCachedUrl() plus the url's extension. doGet checks that file first: localOnly with no file
 * fails with E_SYSTEM_NOT_FOUND before any request, while an existing file adds If-Modified-Since
 * from its modified time. A 304 reply counts as success, and a fresh body is streamed over the
 * file.
 */
package com.company.traveldaily.query.base;

import com.company.traveldaily.utils.Configuration;
import com.company.traveldaily.utils.Digest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpStatus;

/**
 * 静态文件请求
 */
public class staticQuery extends baseQuery {
	/**
	 * When true and the cache file exists, doGet reports success with no request, however old the
	 * file is.
	 */
	private boolean forceCache = false;
	private boolean localOnly = false;	//只获取本地缓存
	
	public boolean isLocalOnly() {
		return localOnly;
	}
	public void setLocalOnly(boolean localOnly) {
		this.localOnly = localOnly;
	}

	public staticQuery() {
		super();
		setJson(false);
	}
	
	/**
	 * Chains through staticQuery(boolean) to staticQuery(), so every constructor ends up calling
	 * setJson(false).
	 */
	public staticQuery(boolean forceCache, boolean localOnly) {
		this(forceCache);
		setLocalOnly(localOnly);
	}
	public staticQuery(boolean forceCache) {
		this();
		this.forceCache = forceCache;
	}
	
	public String getCachedUrl() {
		return super.createUrl(null);
	}
	
	public String getCacheFileBase() {
		String cachedUrl = getCachedUrl();
		String ext = "";
		if ( this.url != null ) {
			// For example, a url ending in "/img/a.jpg" gives ext "jpg" and a name of the digest
			// plus ".jpg". Using pos > 0 ignores a dot at index 0, and any text after the dot
			// longer than 8 characters is dropped.
			int pos = this.url.lastIndexOf(".");
			if ( pos > 0 ) {
				ext = this.url.substring(pos + 1);
				if ( ext.length() > 8 )	//扩展名太长了，也不一定真的是扩展名
					ext = "";
			}
		}
		return Digest.md5(cachedUrl) + "." + ext;
	}
	
	public String getFullCachedPath() {
		return Configuration.cacheDir() + '/' + this.getCacheFileBase();
	}
	
	@Override
	public boolean doGet() {
		String cachedFilePath = getFullCachedPath();
		File file = new File(cachedFilePath);
		if ( file.exists() ) {
			if ( forceCache ) {
				error = errCode.S_OK;
				return true;
			}
			Date date = new Date(file.lastModified());
			addHeader("If-Modified-Since", date.toGMTString());
		}else if ( isLocalOnly() ) {
			error = errCode.E_SYSTEM_NOT_FOUND;
			return false;
		}
		boolean ret = super.doGet();
		if ( ! ret ) {
			// A 304 means the stored copy is still current, so the file is left as it is; the null
			// check covers failures that produced no response.
			if ( httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED ) {
				ret = true;
			}else {
				ret = false;
			}
		}else {
			InputStream inStream;
			try {
				inStream = httpResponse.getEntity().getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			FileOutputStream outStream;
			try {
				// Opening the stream truncates any older cached copy before the new body is
				// written.
				outStream = new FileOutputStream(new File(cachedFilePath));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}
			byte[] buffer = new byte[4096];
	        int count = 0;
	        try {
				while ((count = inStream.read(buffer)) != -1) {
				    outStream.write(buffer, 0, count);
				}
				inStream.close();
				outStream.close();
				error = errCode.S_OK;
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written file is not kept: a later forceCache call would serve it as whole.
				ret = false;
				try {
					inStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					outStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				new File(cachedFilePath).delete();
			}
		}
		return ret;
	}
}
