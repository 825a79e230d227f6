/*
 * Removes favorites for a user. doPost adds userid and favids to the post data and sends the
 * inherited POST without running a parameter check.
 */
package com.company.traveldaily.query.user;

public class UserFavoriteDeleteQuery extends UserBaseQuery {

	protected int userid = 0;
	/**
	 * Sent as one unmodified string; this class imposes no format on the ids it lists.
	 */
	protected String favids = null;
	
	public UserFavoriteDeleteQuery() {
		super("favorite/delete");
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getFavids() {
		return favids;
	}

	public void setFavids(String favids) {
		this.favids = favids;
	}

	@Override
	public boolean doPost() {
		
		this.addPostData("userid", String.valueOf(userid));
		this.addPostData("favids", favids);
		
		return super.doPost();
	}
	
}
