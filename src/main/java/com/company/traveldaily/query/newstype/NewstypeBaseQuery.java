/*
 * Builds the request path /newstype/<name>/ from a subclass's endpoint name.
 */
package com.company.traveldaily.query.newstype;

import com.company.traveldaily.query.base.appQuery;

public class NewstypeBaseQuery extends appQuery {

	public NewstypeBaseQuery(String extName) {
		super("/newstype/" + extName + "/");
	}

}
