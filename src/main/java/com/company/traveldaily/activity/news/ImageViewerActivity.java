/*
 * With type 1 the bitmap arrives in the intent and is shown at once. With type 2 a worker thread
 * fetches the URL through staticQuery, decodes the cached file at its own size and posts the
 * result to handler. onMessage then shows it. Any other type leaves the view empty.
 */
package com.company.traveldaily.activity.news;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;

import com.company.traveldaily.R;
import com.company.traveldaily.activity.base.baseNormalActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.utils.ImageUtils;

/**
 * Shows one image: "type" 1 gives a Bitmap under "IMG", "type" 2 gives the image URL under "IMG".
 */
public class ImageViewerActivity extends baseNormalActivity {
	static final int MSGID_IMAGE_GOT = 1;

	protected ImageView image = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_image_viewer);
		image = (ImageView) findViewById(R.id.imageView1);

		int type = getIntent().getIntExtra("type", 0);
		if (type == 1) {
			Bitmap bmp = getIntent().getParcelableExtra("IMG");
			image.setImageBitmap(bmp);
		} else if (type == 2) {
			startLoadImage(getIntent().getStringExtra("IMG"));
		}
	}

	private void startLoadImage(final String url) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				staticQuery query = new staticQuery(true, isShowLocalImageOnly());
				query.setUrl(url);
				if (query.doGet() && query.getErrCode() == errCode.S_OK) {
					// A width and height of 0 keep the image's own size, and a file that fails to
					// decode yields null.
					bmp = ImageUtils.getImage(query.getFullCachedPath(), 0, 0);
				}

				// The bitmap is passed on through handler instead of being set here, since this
				// code runs on the worker thread.
				Message msg = new Message();
				msg.what = MSGID_IMAGE_GOT;
				msg.obj = bmp;
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	@Override
	protected void onMessage(Message msg) {
		// A null obj means the fetch or the decode failed, and the view keeps whatever it showed.
		if (msg.what == MSGID_IMAGE_GOT && msg.obj != null) {
			image.setImageBitmap((Bitmap) msg.obj);
		}
	}
}
