/*
 * Sends feedback as a form POST of mail, phone and content. Any of the three left null is left out
 * of the form rather than sent empty.
 */
package com.company.traveldaily.query.service;

public class ServiceFeedbackQuery extends ServiceBaseQuery {

	protected String mail = null;
	protected String phone = null;
	protected String content = null;
	
	public ServiceFeedbackQuery() {
		super("feedback");
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public boolean doPost() {
		
		this.addPostData("mail", mail);
		this.addPostData("phone", phone);
		this.addPostData("content", content);
		
		return super.doPost();
	}
}
