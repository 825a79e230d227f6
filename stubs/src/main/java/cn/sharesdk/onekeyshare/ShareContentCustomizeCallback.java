/*
 * Stand-in for the share and sign-in SDK's share-dialog hook
 * (cn.sharesdk.onekeyshare.ShareContentCustomizeCallback): own code from the app's implementation.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
