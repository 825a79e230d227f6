/*
 * A GET request that sends the id from setId as the "id" parameter, or 0 if it was never set.
 */
package com.company.traveldaily.query.comment;

public class CommentGetQuery extends CommentBaseQuery {

	protected int id = 0;
	
	public CommentGetQuery() {
		super("get");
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
