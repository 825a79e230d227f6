/*
 * Stand-in for the share and sign-in SDK's Sina Weibo platform (cn.sharesdk.sina.weibo.SinaWeibo):
 * own code, a Platform named NAME.
 */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	public SinaWeibo(Context context) {
		super(context, NAME);
	}
}
