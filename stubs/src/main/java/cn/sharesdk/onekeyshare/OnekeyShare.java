/*
 * Stand-in for the share and sign-in SDK's share dialog (cn.sharesdk.onekeyshare.OnekeyShare): own
 * code, called members only; the dialog is not rebuilt, show() shows nothing.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
	}

	public void setTitleUrl(String url) {
	}

	public void setText(String text) {
	}

	public void setImagePath(String path) {
	}

	public void setUrl(String url) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String url) {
	}

	public void setSilent(boolean silent) {
	}

	public void setDialogMode() {
	}

	public void show(Context context) {
	}
}
