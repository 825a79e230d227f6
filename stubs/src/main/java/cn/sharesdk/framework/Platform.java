/*
 * Stand-in for the share and sign-in SDK's platform (cn.sharesdk.framework.Platform): own code,
 * called members only, no network. Sharing always completes; signing in (showUser) stores and
 * reports the account set with ShareSDK.setAccount; removeAccount forgets it. The listener is
 * called on the main thread, after the call returns.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Platform {

	public static final int SHARE_TEXT = 1;
	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	/** Signed-in accounts by platform name, shared by every instance of a platform. */
	private static final HashMap<String, PlatformDb> dbs = new HashMap<String, PlatformDb>();

	private final String name;
	private PlatformActionListener listener;

	protected Platform(Context context, String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		synchronized (dbs) {
			PlatformDb db = dbs.get(name);
			if (db == null) {
				db = new PlatformDb();
				dbs.put(name, db);
			}
			return db;
		}
	}

	public boolean isValid() {
		return getDb().getUserId() != null;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public void SSOSetting(boolean disable) {
	}

	/** Signs in with the stand-in's account and reports it with ACTION_USER_INFOR. */
	public void showUser(String account) {
		if (ShareSDK.accountUserId == null) {
			post(ACTION_USER_INFOR, null, new Throwable("no account"));
			return;
		}
		PlatformDb db = getDb();
		db.put("userId", ShareSDK.accountUserId);
		db.put("userName", ShareSDK.accountUserName);
		db.put("nickname", ShareSDK.accountNickname);
		db.put("userIcon", ShareSDK.accountUserIcon);
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", ShareSDK.accountUserId);
		res.put("nickname", ShareSDK.accountNickname);
		post(ACTION_USER_INFOR, res, null);
	}

	public void removeAccount() {
		getDb().clear();
	}

	public void share(ShareParams params) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", "1");
		post(ACTION_SHARE, res, null);
	}

	private void post(final int action, final HashMap<String, Object> res, final Throwable error) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					l.onError(Platform.this, action, error);
				} else {
					l.onComplete(Platform.this, action, res);
				}
			}
		});
	}

	public static class ShareParams {
		protected final HashMap<String, Object> values = new HashMap<String, Object>();

		public void setText(String text) {
			values.put("text", text);
		}

		public void setTitle(String title) {
			values.put("title", title);
		}

		public void setTitleUrl(String url) {
			values.put("titleUrl", url);
		}

		public void setImageUrl(String url) {
			values.put("imageUrl", url);
		}

		public void setImagePath(String path) {
			values.put("imagePath", path);
		}

		public void setShareType(int type) {
			values.put("shareType", type);
		}
	}
}
