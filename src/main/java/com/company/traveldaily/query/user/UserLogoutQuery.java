/*
 * A GET request naming the user to log out in "id", or 0 if setId was not called.
 */
package com.company.traveldaily.query.user;

public class UserLogoutQuery extends UserBaseQuery {

	protected int id = 0;
	
	public UserLogoutQuery() {
		super("logout");
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean doGet() {
		this.addParam("id", String.valueOf(id));
		return super.doGet();
	}
	
}
