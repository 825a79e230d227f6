/*
 * Holds a user's profile fields, counters and in-memory photo bitmaps, and converts them to and
 * from a JSON string. Most string getters turn null into an empty string. getSavingString and
 * parseSavingString use the same key names, so a saved string round-trips every field except the
 * two bitmaps, which neither method touches.
 */
package com.company.traveldaily.state;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	private int Id = 0;
	private String Password = null;
	private String Mail = null;
	private String Mobile = null;
	private String Name = null;
	private String Photo = null;
	private String Nickname = null;
	private String Introduction = null;
	private int CommentCount = 0;
	private int MessageCount = 0;
	private int MessageNewCount = 0;
	private int FavoriteCount = 0;
	private Bitmap photoBmp = null;
	private Bitmap personCenterPhotoBmp = null;
	
	/**
	 * The person-center bitmap is kept separately from photoBmp and has its own presence check.
	 */
	public Bitmap getPersonCenterPhotoBmp() {
		return personCenterPhotoBmp;
	}

	public void setPersonCenterPhotoBmp(Bitmap personCenterPhotoBmp) {
		this.personCenterPhotoBmp = personCenterPhotoBmp;
	}

	public User() {
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getMail() {
		if (Mail==null)return "";
		return Mail;
	}

	public void setMail(String mail) {
		Mail = mail;
	}

	public String getMobile() {
		if (Mobile==null)return "";
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getName() {
		if (Name==null)return "";
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	/**
	 * Unlike the name, mail, mobile, nickname and introduction getters, this returns null when no
	 * photo is set, as getPassword does.
	 */
	public String getPhoto() {
		return Photo;
	}

	public void setPhoto(String photo) {
		Photo = photo;
	}

	public String getNickname() {
		if (Nickname==null)return "";
		return Nickname;
	}

	public void setNickname(String nickname) {
		Nickname = nickname;
	}

	public String getIntroduction() {
		if (Introduction==null)return "";
		return Introduction;
	}

	public void setIntroduction(String introduction) {
		Introduction = introduction;
	}

	public int getCommentCount() {
		return CommentCount;
	}

	public void setCommentCount(int commentCount) {
		CommentCount = commentCount;
	}

	public int getMessageCount() {
		return MessageCount;
	}

	public void setMessageCount(int messageCount) {
		MessageCount = messageCount;
	}

	public int getMessageNewCount() {
		return MessageNewCount;
	}

	public void setMessageNewCount(int messageNewCount) {
		MessageNewCount = messageNewCount;
	}

	public int getFavoriteCount() {
		return FavoriteCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		FavoriteCount = favoriteCount;
	}

	public Bitmap getPhotoBmp() {
		return photoBmp;
	}

	public void setPhotoBmp(Bitmap photoBmp) {
		this.photoBmp = photoBmp;
	}

	
	
	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	/**
	 * Reports whether a photo bitmap is held in memory, not whether a Photo value has been set.
	 */
	public boolean hasMemPhoto() {
		if (photoBmp == null)
			return false;
		else
			return true;
	}
	
	public boolean hasPersonCenterPhoto() {
		if (personCenterPhotoBmp == null)
			return false;
		else
			return true;
	}

	/*
	 Nickname 
	 Name
	 */
	public String getDisplayName() {
		
		String res = "";
		
		// The literal text "null" counts as absent here: a nickname stored as "null" falls back to
		// Name, and when neither is usable the result is empty.
		if (Nickname != null && Nickname.length() > 0 
				&& !Nickname.equals("null"))
			res = Nickname;
		else if (Name != null && Name.length() > 0 
				&& !Name.equals("null"))
			res = Name;
		else
			res = "";
		
		return res;
	}
	
	/*
	 Nickname
	 Mobile
	 Mail
	 */
	public String getCommentName() {
		
		String res = "";
		
		// Unlike getDisplayName, this does not skip the text "null". The order is Nickname, then
		// Mobile, then Mail, and the result is empty when none is set.
		if (Nickname != null && Nickname.length() > 0)
			res = Nickname;
		else if (Mobile != null && Mobile.length() > 0)
			res = Mobile;
		else if (Mail != null && Mail.length() > 0)
			res = Mail;
		else
			res = "";
		
		return res;
	}
	
	
	/**
	 * Returns an empty string if building the JSON fails; the password is written exactly as
	 * setPassword received it.
	 */
	public String getSavingString() {
		
		JSONObject obj = new JSONObject();
		
		String res = "";
		
		try {
			obj.put("Id", Id);
			// Any password held is written in plain form alongside the profile fields.
			obj.put("Password", Password);
			obj.put("Mail", Mail);
			obj.put("Mobile", Mobile);
			obj.put("Name", Name);
			obj.put("Photo", Photo);
			obj.put("Nickname", Nickname);
			obj.put("Introduction", Introduction);
			obj.put("CommentCount", CommentCount);
			obj.put("MessageCount", MessageCount);
			obj.put("MessageNewCount", MessageNewCount);
			obj.put("FavoriteCount", FavoriteCount);
			
			res = obj.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
			res = "";
		}
		
		return res;
	}
	
	/**
	 * A string key is missing where its field was null when saved (JSONObject.put drops a null),
	 * and it reads back as null. Id and the counts are required: a missing or wrongly typed one
	 * makes the whole parse return null rather than a partial user.
	 */
	public static User parseSavingString(String str) {
		
		User user = null;
		JSONObject obj = null;
		
		try {
			// Malformed text throws here, and the method returns null instead of a user.
			obj = new JSONObject(str);

			user = new User();
			
			user.setId(obj.getInt("Id"));
			user.setPassword(obj.optString("Password", null));
			user.setMail(obj.optString("Mail", null));
			user.setMobile(obj.optString("Mobile", null));
			user.setName(obj.optString("Name", null));
			user.setPhoto(obj.optString("Photo", null));
			user.setNickname(obj.optString("Nickname", null));
			user.setIntroduction(obj.optString("Introduction", null));
			user.setCommentCount(obj.getInt("CommentCount"));
			user.setMessageCount(obj.getInt("MessageCount"));
			user.setMessageNewCount(obj.getInt("MessageNewCount"));
			user.setFavoriteCount(obj.getInt("FavoriteCount"));
			
		} catch (JSONException e) {
			e.printStackTrace();
			user = null;
		}
		
		return user;
	}
}
