/*
 * Posts a comment as a form. doPost adds the five fields held by the setters, then hands over to
 * the base POST.
 */
package com.company.traveldaily.query.comment;

public class CommentPostQuery extends CommentBaseQuery {

	protected String newsid = null;
	protected int userid = 0;
	protected String name = null;
	protected int responseId = 0;
	protected String content = null;
	
	public CommentPostQuery() {
		super("post");
	}

	public void setNewsid(String newsid) {
		this.newsid = newsid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The Id of the comment answered, or 0 for a new comment.
	 */
	public void setResponseId(int responseId) {
		this.responseId = responseId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public boolean doPost() {
		
		// addPostData drops a null value, so an unset newsid, name or content is left out. userid
		// and responseId are ints and are always sent, as "0" when unset.
		this.addPostData("newsid", newsid);
		this.addPostData("userid", String.valueOf(userid));
		this.addPostData("name", name);
		this.addPostData("responseId", String.valueOf(responseId));
		this.addPostData("content", content);
		
		return super.doPost();
	}

}
