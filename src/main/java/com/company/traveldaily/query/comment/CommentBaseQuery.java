/*
 * Base for comment queries, giving the superclass a request path of the form /comment/<extName>/.
 */
package com.company.traveldaily.query.comment;

import com.company.traveldaily.query.base.appQuery;

public class CommentBaseQuery extends appQuery {
	
	public CommentBaseQuery( String extName) {
		super("/comment/" + extName + "/");
	}

}
