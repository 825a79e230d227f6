/*
 * A paged search whose doGet sends keyword, index and size as query parameters, by default page 1
 * of 20 items.
 */
package com.company.traveldaily.query.news;

public class NewsSearchQuery extends NewsBaseQuery {

	protected String keyword = null;
	protected int index = 1;
	protected int size = 20;
	
	public NewsSearchQuery() {
		super("search");
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Searches titles and summaries on the server. There is no offline fallback.
	 */
	public boolean doGet() {
		// A null keyword is left out of the URL entirely.
		addParam("keyword", keyword);
		addParam("index", String.valueOf(index));
		addParam("size", String.valueOf(size));
		boolean ret = super.doGet();
		
		// The result is handled only when the request and its Code both succeeded.
		if(ret)
			handleResult();
		return ret;
	}

}
