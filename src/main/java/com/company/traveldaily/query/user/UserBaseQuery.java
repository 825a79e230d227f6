/*
 * Forms /user/<name>/ paths for user queries and gives subclasses a SHA-256 password digest that
 * returns null for null input.
 */
package com.company.traveldaily.query.user;

import com.company.traveldaily.query.base.appQuery;
import com.company.traveldaily.utils.Digest;

public class UserBaseQuery extends appQuery {

	public UserBaseQuery(String extName) {
		super("/user/" + extName + "/");
	}

	protected String DigestPassword(String p) {
		if (p==null)
			return null;
		
		return Digest.sha256(p);
	}

}
