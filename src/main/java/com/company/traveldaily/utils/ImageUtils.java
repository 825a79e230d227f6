package com.company.traveldaily.utils;

import java.io.FileOutputStream;
import java.io.IOException;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Bitmap helpers. A width or height of 0 follows the other one at the image's own aspect; both 0
 * keep the image's size. Decoding failures give null.
 */
public class ImageUtils {

	public static Bitmap getImage(String path, float width, float height) {
		return scale(BitmapFactory.decodeFile(path), width, height);
	}

	public static Bitmap getImageFromResoure(Resources res, int resId, float width, float height) {
		return scale(BitmapFactory.decodeResource(res, resId), width, height);
	}

	private static Bitmap scale(Bitmap bm, float width, float height) {
		if (bm == null || (width <= 0 && height <= 0))
			return bm;
		float w = width, h = height;
		if (w <= 0)
			w = h * bm.getWidth() / bm.getHeight();
		else if (h <= 0)
			h = w * bm.getHeight() / bm.getWidth();
		return Bitmap.createScaledBitmap(bm, Math.max(1, (int) w), Math.max(1, (int) h), true);
	}

	/**
	 * Crops the largest centred circle out of bm and rings it with a border of borderWidth pixels.
	 * recycle frees bm afterwards.
	 */
	public static Bitmap toCircleBitmap(Bitmap bm, boolean recycle, int borderColor, int borderWidth) {
		return circle(bm, recycle, borderColor, borderWidth, 0);
	}

	/**
	 * As toCircleBitmap, but the image is shrunk inside the border instead of being covered by it.
	 */
	public static Bitmap toCircleBitmap2(Bitmap bm, boolean recycle, int borderColor, int borderWidth) {
		return circle(bm, recycle, borderColor, borderWidth, borderWidth);
	}

	private static Bitmap circle(Bitmap bm, boolean recycle, int borderColor, int borderWidth, int inset) {
		if (bm == null)
			return null;
		int d = Math.min(bm.getWidth(), bm.getHeight());
		Bitmap out = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float r = d / 2f;
		canvas.drawCircle(r, r, r - inset, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bm.getWidth() - d) / 2, top = (bm.getHeight() - d) / 2;
		canvas.drawBitmap(bm, new Rect(left, top, left + d, top + d), new Rect(inset, inset, d - inset, d - inset), paint);
		if (borderWidth > 0) {
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setColor(borderColor);
			border.setStrokeWidth(borderWidth);
			canvas.drawCircle(r, r, r - borderWidth / 2f, border);
		}
		if (recycle && bm != out)
			bm.recycle();
		return out;
	}

	/**
	 * Writes a JPEG copy of src scaled down to fit maxWidth x maxHeight; true when written.
	 */
	public static boolean resizeImage(String src, String dst, int maxWidth, int maxHeight) {
		Bitmap bm = BitmapFactory.decodeFile(src);
		if (bm == null)
			return false;
		float ratio = Math.min(1f, Math.min((float) maxWidth / bm.getWidth(), (float) maxHeight / bm.getHeight()));
		Bitmap small = scale(bm, bm.getWidth() * ratio, bm.getHeight() * ratio);
		try {
			FileOutputStream out = new FileOutputStream(dst);
			small.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
