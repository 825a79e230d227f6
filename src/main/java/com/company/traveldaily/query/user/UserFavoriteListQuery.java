/*
 * Asks for one page of a user's favourites with the query parameters userid, index and size.
 */
package com.company.traveldaily.query.user;

public class UserFavoriteListQuery extends UserBaseQuery {

	protected int userid = 0;
	protected int index = 1;
	protected int size = 10;
	
	public UserFavoriteListQuery() {
		super("favorite/list");
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public boolean doGet() {
		// Unset values go out as their defaults: userid "0", index "1", size "10".
		this.addParam("userid", String.valueOf(userid));
		this.addParam("index", String.valueOf(index));
		this.addParam("size", String.valueOf(size));
		return super.doGet();
	}
	
}
