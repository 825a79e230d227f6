/*
 * Stand-in for the share and sign-in SDK's entry class (cn.sharesdk.framework.ShareSDK): own code,
 * called members only, no network. It also holds the stand-in's setting: the account that
 * Platform.showUser reports.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;

public class ShareSDK {

	static String accountUserId = "3000001";
	static String accountUserName = "traveller";
	static String accountNickname = "旅行者";
	static String accountUserIcon = "";

	private ShareSDK() {
	}

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}

	public static void setPlatformDevInfo(String name, HashMap<String, Object> devInfo) {
	}

	/**
	 * Stand-in setting: the account any platform reports on sign-in (showUser). A null userId:
	 * signing in fails (onError).
	 */
	public static void setAccount(String userId, String userName, String nickname, String userIcon) {
		accountUserId = userId;
		accountUserName = userName;
		accountNickname = nickname;
		accountUserIcon = userIcon;
	}
}
