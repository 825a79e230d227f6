package com.company.traveldaily.query.user;

import android.util.Base64;

import com.company.traveldaily.query.base.errCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UserProfileUpdateQuery extends UserBaseQuery {

	protected int userid = 0;
	protected String password = null;
	protected String nickname = null;
	protected String intro = null;
	protected String photo = null;
	
	public UserProfileUpdateQuery() {
		super("profile/update");
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	/**
	 * The password as typed; only its digest is sent.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	/**
	 * The path of a local image file, uploaded with the update.
	 */
	public void setPhoto(String photo) {
		this.photo = photo;
	}

	/**
	 * Fields left null are not sent. The photo file's bytes go Base64-encoded in the "photo" field;
	 * a file that cannot be read gives E_USER_UPLOAD_PHOTO without a request.
	 */
	@Override
	public boolean doPost() {
		
		this.addPostData("userid", String.valueOf(userid));
		this.addPostData("password", DigestPassword(password));
		this.addPostData("nickname", nickname);
		this.addPostData("intro", intro);
		
		if (photo != null) {
			File f = new File(photo);
			byte[] data = new byte[(int) f.length()];
			try {
				FileInputStream in = new FileInputStream(f);
				int n = 0, r;
				while (n < data.length && (r = in.read(data, n, data.length - n)) > 0)
					n += r;
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				error = errCode.E_USER_UPLOAD_PHOTO;
				return false;
			}
			this.addPostData("photo", Base64.encodeToString(data, Base64.NO_WRAP));
		}
		
		return super.doPost();
	}
	
}
