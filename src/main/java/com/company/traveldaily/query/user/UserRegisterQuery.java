/*
 * Registers an account by posting mail and the converted password as a form. A mail left null is
 * not sent.
 */
package com.company.traveldaily.query.user;

public class UserRegisterQuery extends UserBaseQuery {

	protected String mail = null;
	protected String password = null;
	
	public UserRegisterQuery() {
		super("register");
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	/**
	 * The plain text is kept here and converted only when doPost runs.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The password is sent as its digest.
	 */
	@Override
	public boolean doPost() {
		
		this.addPostData("mail", mail);
		this.addPostData("password", DigestPassword(password));
		
		return super.doPost();
	}
	
}
