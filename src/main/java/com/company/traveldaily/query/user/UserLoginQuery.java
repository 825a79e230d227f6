/*
 * Logs in with a form POST of mail and the DigestPassword result of the stored password. A mail
 * left null is dropped from the form.
 */
package com.company.traveldaily.query.user;

public class UserLoginQuery extends UserBaseQuery {

	protected String mail = null;
	protected String password = null;
	
	public UserLoginQuery() {
		super("login");
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	/**
	 * The password as typed; only its digest is sent.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public boolean doPost() {
		
		this.addPostData("mail", mail);
		// The field keeps the typed text, so getPassword still returns it after the request.
		this.addPostData("password", DigestPassword(password));
		
		return super.doPost();
	}
	
}
