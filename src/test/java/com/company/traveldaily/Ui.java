package com.company.traveldaily;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Test support: the app works in its own threads and posts Handler messages, so a test lets time
 * pass and runs the main looper until what it waits for shows.
 */
public class Ui {
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper for about a second and a half. */
	public static void settle() {
		for (int i = 0; i < 15; i++)
			step();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void until(Condition c) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (c.holds())
				return;
			step();
		}
		throw new AssertionError("timed out");
	}

	private static void step() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the latest toast says text, then forgets it, so that the next one is seen anew. */
	public static void toast(final String text) throws Exception {
		until(new Condition() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ShadowToast.reset();
	}

	/** Puts the device on a connected Wi-Fi network, where the app also loads images by default. */
	public static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Creates, starts and resumes the activity the intent names, then settles. */
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return a;
	}

	/** Starts the activity that a started last, or fails when it started none. */
	public static Activity next(Activity a) throws Exception {
		Intent i = shadowOf(a).getNextStartedActivity();
		if (i == null)
			throw new AssertionError("no activity started");
		return start(i);
	}

	/** The texts of the visible TextViews below v, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
