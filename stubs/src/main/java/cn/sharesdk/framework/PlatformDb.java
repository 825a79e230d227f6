/*
 * Stand-in for the share and sign-in SDK's account store (cn.sharesdk.framework.PlatformDb): own
 * code, the signed-in account of one platform, kept in memory.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {

	private final HashMap<String, String> values = new HashMap<String, String>();

	public String getUserId() {
		return values.get("userId");
	}

	public String getUserName() {
		return values.get("userName");
	}

	public String getUserIcon() {
		return values.get("userIcon");
	}

	/** The app reads "nickname". */
	public String get(String key) {
		return values.get(key);
	}

	void put(String key, String value) {
		values.put(key, value);
	}

	void clear() {
		values.clear();
	}
}
