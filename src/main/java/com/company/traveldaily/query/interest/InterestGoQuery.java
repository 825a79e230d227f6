/*
 * A form POST sending userid and id as decimal strings. Each is "0" when its setter was not
 * called.
 */
package com.company.traveldaily.query.interest;

public class InterestGoQuery extends InterestBaseQuery {

	protected int userid = 0;
	protected int id = 0;
	
	public InterestGoQuery() {
		super("go");
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean doPost() {
		
		this.addPostData("userid", String.valueOf(userid));
		this.addPostData("id", String.valueOf(id));
		
		return super.doPost();
	}

}
