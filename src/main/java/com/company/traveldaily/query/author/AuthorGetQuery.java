package com.company.traveldaily.query.author;

public class AuthorGetQuery extends AuthorBaseQuery {

	/**
	 * The id of the article whose author is asked for.
	 */
	protected int id = 0;
	
	public AuthorGetQuery() {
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
