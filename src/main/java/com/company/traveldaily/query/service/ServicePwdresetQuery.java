/*
 * Asks the service endpoint for a password reset by mail. doPost first runs the parameter checks.
 * Only when they pass does it add the mail address as post data and send the inherited POST.
 */
package com.company.traveldaily.query.service;

import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.utils.FormatChecker;

public class ServicePwdresetQuery extends ServiceBaseQuery {

	/**
	 * Mobile is stored and can be read back, but only mail is checked and sent.
	 */
	protected String mobile = null;
	protected String mail = null;
	
	public ServicePwdresetQuery() {
		super("pwdreset");
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	@Override
	public boolean checkParameter() {
		if (!super.checkParameter())
			return false;
		
		// Before returning false, this records an error code so the caller can tell a bad mail
		// address apart from a failed inherited check.
		if (FormatChecker.isValidEmailFormat(mail)==false) {
			// invalid mail parameter
			error = errCode.E_LOGIN_BAD_MAIL;
			return false;
		}
		
		return true;
	}

	@Override
	public boolean doPost() {
		
		boolean ret = checkParameter();
		if (ret==false)
			return false;
		
		this.addPostData("mail", mail);
		
		ret = super.doPost();
		
		return ret;
	}
}
