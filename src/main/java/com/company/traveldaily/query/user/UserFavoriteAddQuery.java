/*
 * Adds a news item to a user's favorites. doPost puts userid and newsid in the post data and sends
 * the inherited POST, with no parameter check first.
 */
package com.company.traveldaily.query.user;

public class UserFavoriteAddQuery extends UserBaseQuery {

	protected int userid = 0;
	protected String newsid = null;
	
	public UserFavoriteAddQuery() {
		super("favorite/add");
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getNewsid() {
		return newsid;
	}

	/**
	 * A numeric id is stored as its decimal string, so both setters fill the same newsid post
	 * field.
	 */
	public void setNewsid(int newsid) {
		this.newsid = String.valueOf(newsid);
	}
	
	public void setNewsid(String newsid) {
		this.newsid = newsid;
	}

	@Override
	public boolean doPost() {
		
		this.addPostData("userid", String.valueOf(userid));
		this.addPostData("newsid", newsid);
		
		return super.doPost();
	}
	
}
