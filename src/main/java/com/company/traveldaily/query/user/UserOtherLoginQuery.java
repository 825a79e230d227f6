/*
 * Signs in with an account from another platform. doPost posts the platform code and the profile
 * fields held by the setters as one form.
 */
package com.company.traveldaily.query.user;

public class UserOtherLoginQuery extends UserBaseQuery {

	/**
	 * 1 = SinaWeibo, 2 = QQ.
	 */
	protected int platform = 0;
	protected String uuid = null;
	protected String username = null;
	protected String nickname = null;
	protected String photo = null;
	protected String intro = null;
	
	public UserOtherLoginQuery() {
		super("otherlogin");
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * The URL of the photo on the platform.
	 */
	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	@Override
	public boolean doPost() {
		
		// platform is an int and is always sent, as "0" when setPlatform was not called. The
		// string fields left null are dropped by addPostData.
		this.addPostData("platform", String.valueOf(platform));
		this.addPostData("uuid", uuid);
		this.addPostData("username", username);
		this.addPostData("nickname", nickname);
		// The URL text is sent as given. No image bytes are uploaded here.
		this.addPostData("photo", photo);
		this.addPostData("intro", intro);
		
		return super.doPost();
	}
	
}
