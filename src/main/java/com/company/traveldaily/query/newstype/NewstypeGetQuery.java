/*
 * Fetches a single news type: doGet adds the current id as a request parameter and then runs the
 * inherited GET.
 */
package com.company.traveldaily.query.newstype;

public class NewstypeGetQuery extends NewstypeBaseQuery {

	protected int id = 0; 
	
	public NewstypeGetQuery() {
		super("get");
	}

	public int getId() {
		return id;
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
