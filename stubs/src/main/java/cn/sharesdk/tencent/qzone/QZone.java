/*
 * Stand-in for the share and sign-in SDK's QZone platform (cn.sharesdk.tencent.qzone.QZone): own
 * code, a Platform named NAME.
 */
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

	public static final String NAME = "QZone";

	public QZone(Context context) {
		super(context, NAME);
	}
}
