package com.company.traveldaily.view.main;

import android.app.Dialog;
import android.content.Context;

/**
 * Progress dialog built from a layout and a style. The back key does not close it: it tells the
 * callback, and the owner dismisses the dialog when its work has stopped.
 */
public class TravelDailyProgressDialog extends Dialog {

	public interface TravelDailyProgressDialogCallback {
		void onDialogBackClicked();
	}

	private TravelDailyProgressDialogCallback callback = null;

	public TravelDailyProgressDialog(Context context, int layout, int style) {
		super(context, style);
		setContentView(layout);
	}

	public void setCallback(TravelDailyProgressDialogCallback cb) {
		callback = cb;
	}

	@Override
	public void onBackPressed() {
		if (callback != null) {
			callback.onDialogBackClicked();
		}
	}
}
