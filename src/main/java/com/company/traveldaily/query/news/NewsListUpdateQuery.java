/*
 * Variant of the news list that targets the listupdate path. It adds a lastUpdate parameter before
 * running the parent's list request and offline fallback.
 */
package com.company.traveldaily.query.news;

public class NewsListUpdateQuery extends NewsListQuery {
	
	protected long lastUpdate = 0;
	
	public NewsListUpdateQuery() {
		super("listupdate");
	}

	public long getLastUpdate()
	{
		return lastUpdate;
	}

	public void setLastUpdate( long lastUpdate )
	{
		this.lastUpdate = lastUpdate;
	}

	public boolean doGet() {
		addParam("lastUpdate", String.valueOf(lastUpdate));
		boolean ret = super.doGet();
		if(ret)
			handleResult();
		return ret;
	}

}
