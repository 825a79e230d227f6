/*
 * Stand-in for the share and sign-in SDK's WeChat platform (cn.sharesdk.wechat.friends.Wechat):
 * own code, its NAME and its ShareParams.
 */
package cn.sharesdk.wechat.friends;

import android.graphics.Bitmap;

import cn.sharesdk.framework.Platform;

public class Wechat {

	public static final String NAME = "Wechat";

	private Wechat() {
	}

	public static class ShareParams extends Platform.ShareParams {
		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setImageData(Bitmap image) {
			values.put("imageData", image);
		}
	}
}
