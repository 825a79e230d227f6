package com.company.traveldaily.query.author;

import com.company.traveldaily.query.base.appQuery;

public class AuthorBaseQuery extends appQuery {

	/**
	 * The request path is "/author/<extName>/", for example "/author/get/".
	 */
	public AuthorBaseQuery(String extName) {
		super("/author/" + extName + "/");
	}

}
