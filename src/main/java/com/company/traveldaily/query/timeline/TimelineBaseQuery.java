/*
 * Builds the request path /timeline/<name>/ from a subclass's endpoint name.
 */
package com.company.traveldaily.query.timeline;

import com.company.traveldaily.query.base.appQuery;

public class TimelineBaseQuery extends appQuery {

	public TimelineBaseQuery(String extName) {
		super("/timeline/" + extName + "/");
	}

}
