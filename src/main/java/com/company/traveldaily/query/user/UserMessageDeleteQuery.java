/*
 * Removes messages for a user. doPost adds userid and msgids to the post data and sends the
 * inherited POST without running a parameter check.
 */
package com.company.traveldaily.query.user;

public class UserMessageDeleteQuery extends UserBaseQuery {

	protected int userid = 0;
	/**
	 * Sent as one unmodified string; this class imposes no format on the ids it lists.
	 */
	protected String msgids = null;
	
	public UserMessageDeleteQuery() {
		super("message/delete");
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getMsgids() {
		return msgids;
	}

	public void setMsgids(String msgids) {
		this.msgids = msgids;
	}

	@Override
	public boolean doPost() {
		
		this.addPostData("userid", String.valueOf(userid));
		this.addPostData("msgids", msgids);
		
		return super.doPost();
	}
	
}
