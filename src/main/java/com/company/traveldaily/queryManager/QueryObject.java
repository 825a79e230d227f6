/*
 * Pairs a query with the listener to notify about it. Both can be replaced through setters, and
 * nothing here rejects null for either.
 */
package com.company.traveldaily.queryManager;

import com.company.traveldaily.query.base.baseQuery;

public class QueryObject {

	private baseQuery query = null;
	private QueryManagerListener listener = null;

	public QueryObject(baseQuery q, QueryManagerListener l) {
		super();
		this.query = q;
		this.listener = l;
	}

	public baseQuery getQuery() {
		return query;
	}
	public void setQuery(baseQuery query) {
		this.query = query;
	}
	public QueryManagerListener getListener() {
		return listener;
	}
	public void setListener(final QueryManagerListener listener) {
		this.listener = listener;
	}
}
