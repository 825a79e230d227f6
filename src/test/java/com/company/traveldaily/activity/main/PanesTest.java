/*
 * Robolectric tests drive the home screen against the rule's server, using HomeActivityTest's
 * helpers to start it, wait for lists and tap category cells. They check that the side panes open
 * and close by button, back key and swipe, and that dragging a category cell reorders the saved
 * category file. They also check that the user pane follows a login and opens its menu pages, and
 * how a list behaves offline, across pause and recreate, or when the server rejects a category.
 * The static helpers here send touch and key input and then settle, read the pane state from the
 * view group's flags and scroll offset, switch connectivity on the shadow ConnectivityManager, and
 * poll with Ui.until.
 */
package com.company.traveldaily.activity.main;

import static com.company.traveldaily.activity.main.HomeActivityTest.cell;
import static com.company.traveldaily.activity.main.HomeActivityTest.frames;
import static com.company.traveldaily.activity.main.HomeActivityTest.home;
import static com.company.traveldaily.activity.main.HomeActivityTest.list;
import static com.company.traveldaily.activity.main.HomeActivityTest.loaded;
import static com.company.traveldaily.activity.main.HomeActivityTest.rows;
import static com.company.traveldaily.activity.main.HomeActivityTest.started;
import static com.company.traveldaily.activity.main.HomeActivityTest.tapCell;
import static com.company.traveldaily.activity.main.HomeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.activity.user.UserCollectionActivity;
import com.company.traveldaily.activity.user.UserLoginActivity;
import com.company.traveldaily.activity.user.UserOfflinedownActivity;
import com.company.traveldaily.activity.user.UserSearchActivity;
import com.company.traveldaily.activity.user.UserSettingActivity;
import com.company.traveldaily.query.base.appQuery;
import com.company.traveldaily.query.news.NewsDownloadQuery;
import com.company.traveldaily.query.newstype.NewstypeListQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.state.User;
import com.company.traveldaily.utils.Configuration;
import com.company.traveldaily.view.main.Item;
import com.company.traveldaily.view.main.TravelDailyViewGroup;

/** The home screen's panes, its category order, the user pane and the ways a list fails. */
@RunWith(RobolectricTestRunner.class)
public class PanesTest {
	/**
	 * Each test gets the rule's server: url() restores appQuery after a dead address was set, and
	 * logIn() signs in before the user pane is refreshed.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * The tests treat child 1 of this view group as the user pane and child 0 as the surface whose
	 * background night mode recolours.
	 */
	static TravelDailyViewGroup group(Activity a) {
		return (TravelDailyViewGroup) a.findViewById(R.id.layout_traveldaily_home_viewgroup);
	}

	/** A quick horizontal swipe across the screen. */
	static void fling(Activity a, float x0, float x1) {
		// All three events share the down time t and are 20 ms apart, so the whole gesture lasts
		// 40 ms, with y fixed at 1200 so that only x moves; for example fling(a, 1000, 100) passes
		// through x = 550 on its way left.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 1200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 1200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, 1200, 0));
		// Settling after the up event lets the pane finish moving before pane() reads the flags
		// and the scroll offset.
		Ui.settle();
	}

	static void back(Activity a) {
		// A down and an up are both dispatched, as a real back press delivers them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Ui.settle();
	}

	/**
	 * Closed expects a scrollX of 0, the left pane a negative one and the right pane a positive
	 * one; for example open=true, left=false expects a signum of 1. Since isLeftMenuOpen is
	 * compared directly, a closed state must be passed with left=false.
	 */
	static void pane(TravelDailyViewGroup g, boolean open, boolean left) {
		assertEquals(open, g.isMenuOpened);
		assertEquals(left, g.isLeftMenuOpen);
		assertEquals(!open ? 0 : left ? -1 : 1, Integer.signum(g.getScrollX()));
	}

	/**
	 * Turning on delegates to Ui.wifi; turning off sets the shadow's active network info to null,
	 * so the app finds no connection.
	 */
	static void network(boolean on) {
		if (on)
			Ui.wifi();
		else
			shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Polls until the no-network layer has exactly the given visibility, since it changes only
	 * after the load answers.
	 */
	static void errorLayer(final Activity a, final int visibility) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return a.findViewById(R.id.layer_no_network).getVisibility() == visibility;
			}
		});
	}

	/**
	 * Polls until the current list holds n rows, as counted by HomeActivityTest.rows.
	 */
	static void rowsShown(final Activity a, final int n) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return rows(a) == n;
			}
		});
	}

	@Test
	public void panesOpenAndClose() throws Exception {
		Activity a = home();
		TravelDailyViewGroup g = group(a);
		// The user image toggles the right pane, the setting image opens the left one, and back
		// closes it.
		a.findViewById(R.id.home_image_user).performClick();
		pane(g, true, false);
		a.findViewById(R.id.home_image_user).performClick();
		pane(g, false, false);
		a.findViewById(R.id.home_image_setting).performClick();
		pane(g, true, true);
		back(a);
		pane(g, false, false);
		// From closed, a right-to-left swipe opens the right pane and the opposite swipe closes
		// it. The same rightward swipe from closed then opens the left pane, so the result depends
		// on the state the swipe starts from.
		fling(a, 1000, 100);
		pane(g, true, false);
		fling(a, 100, 1000);
		pane(g, false, false);
		fling(a, 100, 1000);
		pane(g, true, true);
		fling(a, 1000, 100);
		pane(g, false, false);

		// Back on a category returns to the home entry; two backs within 3 s leave the app.
		tapCell(a, 22);
		// Waiting for the category's two rows makes sure the list has switched before back is
		// pressed.
		rowsShown(a, 2);
		back(a);
		loaded(a);
		// Back from a category restores the home entry's title instead of leaving.
		assertEquals("环球旅讯", text(a, R.id.home_title_text));
		back(a);
		// On the home entry, the first back only shows the toast and keeps the activity; the
		// second one finishes it.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void reorderIsSavedForTheNextStart() throws Exception {
		Activity a = home();
		// cell() looks cells up by category id, as the Id assertions below show: from is the cell
		// that is dragged and to is the drop target.
		View grid = a.findViewById(R.id.gridview), from = cell(a, -3), to = cell(a, 22);
		long t = SystemClock.uptimeMillis();
		// Touches down 5 px inside the source cell, then advances the main looper past the
		// long-press timeout plus 100 ms, so that the long press fires before the move.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.getLeft() + 5, from.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		// The move and up events carry later times, t + 700 and t + 800, so they follow the idled
		// long press, and both land 5 px inside the target cell.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_MOVE, to.getLeft() + 5, to.getTop() + 5, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, to.getLeft() + 5, to.getTop() + 5, 0));
		// The file is read straight after the up event with no wait, so the test relies on the
		// drop saving the order during that event.
		JSONArray saved = new JSONArray(new String(java.nio.file.Files.readAllBytes(
				new File(Configuration.currentUserRoot() + "/newstypes.json").toPath()), "UTF-8"));
		// After the drop, category 22 sits at index 1 and -3 at index 2.
		assertEquals(22, saved.getJSONObject(1).getInt("Id"));
		assertEquals(-3, saved.getJSONObject(2).getInt("Id"));
		a.finish();

		// A new home activity reads the saved file back, so grid children 1 and 2 carry the same
		// ids in their Item tags.
		Activity next = home();
		ViewGroup g = (ViewGroup) next.findViewById(R.id.gridview);
		assertEquals(22, ((Item) g.getChildAt(1).getTag()).getId());
		assertEquals(-3, ((Item) g.getChildAt(2).getTag()).getId());
	}

	@Test
	public void userPane() throws Exception {
		Ui.wifi();
		final Activity a = home();
		View user = group(a).getChildAt(1);
		user.findViewById(R.id.btn_user_login).performClick();
		// The login button starts UserLoginActivity for a result, and its intent is kept so the
		// result can be answered below.
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());

		// Logged in with the seed user, as the login page does, which then answers 1.
		server.logIn();
		// Result code 1 with no data makes the pane refresh from State's user.
		shadowOf(a).receiveResult(login, 1, null);
		final User u = State.getInstance().getUser();
		// textView1 shows the user's name, and the two counters in textView3 and textView5 both
		// read 2 for this user.
		assertEquals("旅讯读者", ((TextView) user.findViewById(R.id.textView1)).getText().toString());
		assertEquals("2", ((TextView) user.findViewById(R.id.textView3)).getText().toString());
		assertEquals("2", ((TextView) user.findViewById(R.id.textView5)).getText().toString());
		final View photo = user.findViewById(R.id.imageView1);
		// The photo arrives asynchronously, so the test waits until the user holds an in-memory
		// photo and the image view shows that same Bitmap instance.
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return u.hasMemPhoto() && ((BitmapDrawable) ((android.widget.ImageView) photo).getDrawable()).getBitmap() == u.getPhotoBmp();
			}
		});
		assertTrue(user.findViewById(R.id.btn_user_login).getVisibility() != View.VISIBLE);

		ListView menu = (ListView) user.findViewById(R.id.listView1);
		// Menu positions 0 to 4 map to the pages they open; position 2 is null because it switches
		// night mode instead of starting an activity, and it is clicked separately below.
		Class<?>[] opens = { UserSearchActivity.class, UserCollectionActivity.class, null, UserOfflinedownActivity.class, UserSettingActivity.class };
		for (int i = 0; i < opens.length; i++)
			if (opens[i] != null) {
				menu.performItemClick(null, i, 0);
				started(a, opens[i]);
			}
		// Night mode recolours the home screen and the current list.
		menu.performItemClick(null, 2, 0);
		assertEquals(1, State.getInstance().getCommonSettingItemValue("nightMode"));
		frames(list(a));
		// 0x25 is 37, so the home surface and the list get the same dark background.
		assertEquals(Color.rgb(0x25, 0x25, 0x25), ((ColorDrawable) group(a).getChildAt(0).getBackground()).getColor());
		assertEquals(Color.rgb(37, 37, 37), ((ColorDrawable) list(a).getBackground()).getColor());
		ListView l = list(a);
		// ListView children cover only the visible rows, so adapter position 3 becomes a child
		// index by subtracting the first visible position; with the first visible position at 1,
		// that is child 2.
		assertEquals(Color.rgb(103, 103, 103), ((TextView) l.getChildAt(3 - l.getFirstVisiblePosition()).findViewById(R.id.textView1)).getCurrentTextColor());
	}

	@Test
	public void noNetwork() throws Exception {
		// Port 1 on loopback is used as an address where no server answers.
		network(false);
		appQuery.setServerUrl("http://127.0.0.1:1");
		Activity a = Ui.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		// The offline prompt, shown before the feed's progress dialog.
		android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("网络不通，进入离线模式!", shadowOf(prompt).getMessage().toString());
		errorLayer(a, View.VISIBLE);

		// The network back, the error layer's retry loads the current category.
		network(true);
		// With the server address restored, the layer's textView1 acts as the retry and reloads
		// the current category.
		appQuery.setServerUrl(server.url());
		a.findViewById(R.id.layer_no_network).findViewById(R.id.textView1).performClick();
		loaded(a);
		errorLayer(a, View.INVISIBLE);

		// Without the server, a list read offline falls back to what the offline download saved.
		NewsDownloadQuery d = new NewsDownloadQuery();
		// Page 1 of 10 "system" items is fetched while the server still answers, then stored with
		// writeOfflineData under the same type key.
		d.setIndex(1);
		d.setSize(10);
		d.setTypelist("system");
		assertTrue(d.doGet());
		Configuration.writeOfflineData("system", d.getResultObj());
		// With both the network and the server gone, tapping category 2 can only fill its list
		// from the stored data, so the error layer stays hidden.
		network(false);
		appQuery.setServerUrl("http://127.0.0.1:1");
		tapCell(a, 2);
		rowsShown(a, 2);
		assertTrue(Ui.texts(list(a)).contains("酒店管理系统云化"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.layer_no_network).getVisibility());
	}

	@Test
	public void leftWhileLoadingThenTurned() throws Exception {
		// setup() takes the controller through create, start and resume, so the feed request is
		// already in flight.
		org.robolectric.android.controller.ActivityController<HomeActivity> c = org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity a = c.get();
		// Left for another app before the feed is in; the feed comes in meanwhile.
		c.pause().stop();
		// loaded waits for the feed while the activity is stopped.
		loaded(a);
		c.start().resume();
		// Turned, the screen is made anew; the old one gets no more ticks.
		c.recreate();
		Ui.settle();
		// A real 1.5 s wait follows; after it, the old instance's handler must hold no pending
		// tick, so the recreated screen has not left the old loop running.
		Thread.sleep(1500);
		assertFalse(a.handler.hasMessages(HomeActivity.MSGID_LOADING_TICK));
	}

	@Test
	public void serverErrorShowsTheErrorLayer() throws Exception {
		// The user's saved categories name a type the server does not know.
		NewstypeListQuery types = new NewstypeListQuery();
		// Loads the bundled category list, gives Id 2 a NameEn the server does not know, and saves
		// it as the user's categories before home starts, so that home reads the changed list.
		types.loadFromResource(RuntimeEnvironment.getApplication());
		JSONArray items = types.getResultObj().getJSONArray("Items");
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getInt("Id") == 2)
				items.getJSONObject(i).put("NameEn", "gone");
		FileOutputStream out = new FileOutputStream(Configuration.currentUserRoot() + "/newstypes.json");
		out.write(items.toString().getBytes("UTF-8"));
		out.close();
		Activity a = home();
		tapCell(a, 2);
		errorLayer(a, View.VISIBLE);
		// The title still switches to the category's name, even though its load failed.
		assertEquals("系统", text(a, R.id.home_title_text));
		// imageView1 on the layer retries, and the layer stays visible because the server still
		// rejects the type.
		a.findViewById(R.id.layer_no_network).findViewById(R.id.imageView1).performClick();
		Ui.settle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layer_no_network).getVisibility());
	}
}
