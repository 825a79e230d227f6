/*
 * Keeps the app-wide session: the logged-in user and cached offline and common settings, all
 * reached through one lazily created instance. onUserLogin builds the User from a server JSON
 * object, reloads both settings and writes that raw JSON to the login file. checkLoginStatus reads
 * the file back and replays it through onUserLogin. Logout clears the user and overwrites the file
 * with an empty object, which loadLoginUserInfo then treats as no saved login.
 */
package com.company.traveldaily.state;

import com.company.traveldaily.utils.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class State {
	
	private static State state = null;
	
	private JSONObject offlineSetting = null;
	private JSONObject commonSetting = null;

	private User user = null;
	
	private State(){
	}
	
	/**
	 * Creates the single instance on the first call; every later call returns that same object.
	 */
	public static State getInstance(){
		if (state == null)
			state = new State();
		
		return state;
	}
	
	public void checkLoginStatus() {
		JSONObject obj = loadLoginUserInfo();
		if (obj!=null) {
			
			// Replaying the saved JSON also reloads both settings and writes the same JSON back to
			// the login file.
			onUserLogin(obj);
			
			try {
				// onUserLogin never reads a password, so it is taken here from the saved JSON; a
				// missing key leaves the user's password null.
				String pwd = obj.getString("Password");
				if (user != null)
					user.setPassword(pwd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isLogin() {
		if (user == null)
			return false;
		else
			return true;
	}
	
	public User getUser(){
		return user;
	}
	
	public void setUser(User user){
		this.user = user;
	}
	
	/**
	 * Returns false, leaving the current user and the login file untouched, when Id or Mail is
	 * missing or has the wrong type. Every other key is optional, and a missing one keeps the User
	 * default.
	 */
	public boolean onUserLogin(JSONObject items){
		
		User u = new User();
		int intV = 0;
		String strV = null;
		
		try {
			intV = items.getInt("Id");
			u.setId(intV);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			strV = items.getString("Mail");
			u.setMail(strV);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			strV = items.getString("Mobile");
			u.setMobile(strV);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			strV = items.getString("Name");
			u.setName(strV);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			strV = items.getString("Photo");
			u.setPhoto(strV);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			strV = items.getString("Nickname");
			u.setNickname(strV);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			strV = items.getString("Intro");
			u.setIntroduction(strV);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			intV = items.getInt("CommentCount");
			u.setCommentCount(intV);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			intV = items.getInt("MessageCount");
			u.setMessageCount(intV);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			intV = items.getInt("MessageNewCount");
			u.setMessageNewCount(intV);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			intV = items.getInt("FavoriteCount");
			u.setFavoriteCount(intV);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The user is swapped in only after every field has been read, so a rejected login never
		// leaves a partly built user in place.
		user = u;
		
		offlineSetting = Configuration.readOfflineSettingData();
		commonSetting = Configuration.readCommonSettingData();
		
		// The raw input is saved rather than User.getSavingString, so the file keeps the server's
		// key names, such as Intro instead of Introduction.
		saveLoginUserInfo(items);
		
		return true;
	}
	
	/**
	 * Overwrites the login file with the JSON text, encoded in the platform default charset. It
	 * returns true only when the write, flush and close all succeed.
	 */
	public boolean saveLoginUserInfo(JSONObject obj) {
		
		String cachePath = Configuration.getLoginUserSavingFile();
		String data = obj.toString();
		
		File f = new File(cachePath);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(data.getBytes());
				fos.flush();
				fos.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns null when the file is absent, unreadable, not valid JSON, or has no Id key;
	 * otherwise returns the saved object.
	 */
	public JSONObject loadLoginUserInfo() {
		
		String cachePath = Configuration.getLoginUserSavingFile();
		
		File f = new File(cachePath);
		if (!f.exists())
			return null;
		
		String data = null;
		FileInputStream fin = null;
		
		try {
			fin = new FileInputStream(f);
		    int len = fin.available();
			byte[] buf = new byte[len];
			fin.read(buf);
			
			data = EncodingUtils.getString(buf, "UTF-8");
			fin.close();	
		} catch (Exception e) {
			e.printStackTrace();
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		} 
		
		if (data==null)
			return null;
		
		JSONObject obj = null;
		
		try {
			obj = new JSONObject(data);
			// The empty object written at logout has no Id, so it reads back here as no saved
			// login.
			if (obj.has("Id")==false)
				obj = null;
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		
		return obj;
	}
	
	public void onUserLogout() {
		
		user = null;
		
		offlineSetting = Configuration.readOfflineSettingData();
		commonSetting = Configuration.readCommonSettingData();

		// Writing an empty object instead of deleting the file is what marks the session as ended
		// for loadLoginUserInfo.
		saveLoginUserInfo(new JSONObject());
	}
	
	public JSONObject getOfflineSetting() {
		if (offlineSetting == null)
			offlineSetting = Configuration.readOfflineSettingData();
		
		return offlineSetting;
	}

	public JSONObject getCommonSetting() {
		if (commonSetting == null)
			commonSetting = Configuration.readCommonSettingData();
		
		return commonSetting;
	}
	
	/**
	 * Returns 0 when the key is missing or is not an int, so 0 cannot be told apart from an unset
	 * value.
	 */
	public int getCommonSettingItemValue(String name) {
		int ret = 0;
		
		JSONObject setting = getCommonSetting();
		
		try {
			ret = setting.getInt(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;		
	}

	/**
	 * Changes the cached settings object in place and writes the whole object back through
	 * Configuration.
	 */
	public void setCommonSettingItemValue(String name, int value) {
		JSONObject setting = getCommonSetting();
		
		try {
			setting.put(name, value);
			Configuration.writeCommonSettingData(setting);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
