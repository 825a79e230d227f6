/*
 * A callback interface that receives a query once that query has finished.
 */
package com.company.traveldaily.queryManager;

import com.company.traveldaily.query.base.baseQuery;

public interface QueryManagerListener {
	void onQueryFinished(baseQuery query);
}
