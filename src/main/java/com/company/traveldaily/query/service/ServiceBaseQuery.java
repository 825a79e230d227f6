/*
 * Builds the request path /service/<name>/ from a subclass's endpoint name.
 */
package com.company.traveldaily.query.service;

import com.company.traveldaily.query.base.appQuery;

public class ServiceBaseQuery extends appQuery {

	public ServiceBaseQuery(String extName) {
		super("/service/" + extName + "/");
	}

}
