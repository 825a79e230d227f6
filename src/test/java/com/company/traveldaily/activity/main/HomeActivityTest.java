package com.company.traveldaily.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.activity.news.InterestDetailActivity;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.appQuery;
import com.company.traveldaily.view.main.Item;
import com.company.traveldaily.view.main.TravelDailyViewPager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The home screen's feed (HomeFragment), as a user runs it against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Rule
	public ServerRule server = new ServerRule();

	/** The launcher, its guide, then the home screen once its feed is in. */
	static Activity launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Activity guide = Ui.start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
		guide.findViewById(R.id.button1).performClick();
		return loaded(Ui.next(guide));
	}

	static Activity home() throws Exception {
		return loaded(Ui.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)));
	}

	static Activity loaded(final Activity a) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return rows(a) > 1 && a.findViewById(R.id.viewpager) != null;
			}
		});
		return a;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.xListView);
	}

	/** Rows of the current list, without the pull header and the footer. */
	static int rows(Activity a) {
		ListView l = list(a);
		return l == null || l.getAdapter() == null ? 0 : l.getAdapter().getCount() - 2;
	}

	static MotionEvent event(long t, int action, float x, float y) {
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	/** A finger put down at (x, y0), moved in steps to y1 and lifted. */
	public static void drag(View v, float x, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x, y0));
		for (int i = 1; i <= 20; i++)
			v.dispatchTouchEvent(event(t + 10 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 20));
		v.dispatchTouchEvent(event(t + 210, MotionEvent.ACTION_UP, x, y1));
	}

	static void tap(View v, float x, float y) {
		Ui.settle();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x, y));
		v.dispatchTouchEvent(event(t + 20, MotionEvent.ACTION_UP, x, y));
		Ui.settle();
	}

	static Intent started(Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	static void clickRow(ListView l, int position) {
		l.performItemClick(l.getChildAt(position - l.getFirstVisiblePosition()), position, 0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int focusedDot(Activity a) {
		int[] dots = { R.id.dot_0, R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4 };
		for (int i = 0; i < dots.length; i++)
			if (shadowOf(a.findViewById(dots[i]).getBackground()).getCreatedFromResId() == R.drawable.dot_focused)
				return i;
		return -1;
	}

	/** Lets the frames of a running smooth scroll pass, as a device draws them. */
	static void frames(View v) {
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		v.computeScroll();
		Ui.settle();
	}

	/** The cell of a category in the left pane's grid. */
	static View cell(Activity a, long id) {
		ViewGroup g = (ViewGroup) a.findViewById(R.id.gridview);
		for (int i = 0; i < g.getChildCount(); i++)
			if (((Item) g.getChildAt(i).getTag()).getId() == id)
				return g.getChildAt(i);
		throw new AssertionError("no category " + id);
	}

	static void tapCell(Activity a, long id) {
		View c = cell(a, id), g = a.findViewById(R.id.gridview);
		tap(g, c.getLeft() + c.getWidth() / 2 - g.getScrollX(), c.getTop() + c.getHeight() / 2);
	}

	static TravelDailyViewPager pager(Activity a) {
		// A refresh adds a new pager after the old one, which it hides.
		ViewGroup host = (ViewGroup) a.findViewById(R.id.viewpager);
		return (TravelDailyViewPager) host.getChildAt(host.getChildCount() - 1);
	}

	/**
	 * Points the app at a loopback proxy of the server replacement that gives, for a path put in
	 * answers, that answer instead ("" fails the request).
	 */
	public static HttpServer proxy(final ServerRule server, final Map<String, String> answers) throws IOException {
		HttpServer p = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		p.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String answer = answers.get(ex.getRequestURI().getPath());
				byte[] b = answer != null ? answer.getBytes("UTF-8") : new URL(server.url() + ex.getRequestURI()).openStream().readAllBytes();
				ex.sendResponseHeaders(b.length > 0 ? 200 : 500, b.length > 0 ? b.length : -1);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		p.start();
		appQuery.setServerUrl("http://127.0.0.1:" + p.getAddress().getPort());
		return p;
	}

	/** Pulls the list down to refresh and waits for the error layer. */
	static void refreshFails(final Activity a) throws Exception {
		drag(list(a), 400, 700, 1400);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return a.findViewById(R.id.layer_no_network).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void feedFromTheLauncher() throws Exception {
		final Activity a = launch();
		final ListView l = list(a);
		// The headline pager: three headlines, then the two interests; its dots and title follow it.
		final TravelDailyViewPager pager = pager(a);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("冬季长线游预订增长", text(a, R.id.title));
		assertEquals(0, focusedDot(a));
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return pager.getCurrentItem() == 1;
			}
		});
		assertEquals("评论：酒店定价应回归服务", text(a, R.id.title));
		assertEquals(1, focusedDot(a));
		// Today's list: the first page of 20, without the headlines.
		assertEquals(21, rows(a));
		assertTrue(Ui.texts(l).contains("旅游平台推出会员新权益"));

		// A tap on a row opens its article with the ids of the list.
		View row = l.getChildAt(2 - l.getFirstVisiblePosition());
		tap(l, row.getWidth() / 2, row.getTop() + row.getHeight() / 2);
		frames(l);
		Intent i = started(a, NewsDetailActivity.class);
		assertEquals(2, i.getIntExtra("id", 0));
		ArrayList<Integer> ids = i.getIntegerArrayListExtra("ids");
		assertEquals(20, ids.size());
		assertEquals(Integer.valueOf(2), ids.get(0));

		// A headline opens its article, an interest its own page (the turning stopped first).
		pager.scheduledExecutor.shutdownNow();
		Ui.settle();
		frames(pager);
		pager.setCurrentItem(0, false);
		tap(pager, pager.getWidth() / 2, pager.getHeight() / 2);
		i = started(a, NewsDetailActivity.class);
		assertEquals(1, i.getIntExtra("id", 0));
		assertEquals(3, i.getIntegerArrayListExtra("ids").size());
		pager.setCurrentItem(3, false);
		tap(pager, pager.getWidth() / 2, pager.getHeight() / 2);
		assertEquals(1, started(a, InterestDetailActivity.class).getIntExtra("id", 0));

		// Pulling down at the top refreshes: a new pager and the first page again; no row is tapped.
		drag(l, 400, 700, 1400);
		// A tap on the pager while the refresh loads opens what the pager shows.
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 540, pager.getHeight() / 2));
		pager.dispatchTouchEvent(event(t + 20, MotionEvent.ACTION_UP, 540, pager.getHeight() / 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, started(a, InterestDetailActivity.class).getIntExtra("id", 0));
		frames(l);
		assertNull(shadowOf(a).getNextStartedActivity());
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return rows(a) == 21 && pager(a) != pager;
			}
		});
		assertNotSame(pager, pager(a));
		assertFalse(Ui.texts(l).contains("正在加载..."));

		// Pulling up at the end loads the next page of ten, new articles only; after a pull-up that
		// fails, the same page.
		l.setSelection(l.getCount() - 2);
		frames(l);
		appQuery.setServerUrl("http://127.0.0.1:1");
		drag(l, 400, 1400, 700);
		Ui.settle();
		appQuery.setServerUrl(server.url());
		drag(l, 400, 1400, 700);
		frames(l);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return rows(a) == 31;
			}
		});
		assertNull(shadowOf(a).getNextStartedActivity());
		HashSet<Integer> seen = new HashSet<Integer>();
		for (int p = 1; p < 31; p++)
			assertTrue(seen.add(((JSONObject) ((java.util.Map<?, ?>) l.getAdapter().getItem(p + 1)).get("OBJ")).getInt("Id")));
		assertTrue(seen.contains(24));
	}

	@Test
	public void noHeadlinesThenFailedToday() throws Exception {
		Map<String, String> answers = new ConcurrentHashMap<String, String>();
		answers.put("/news/listtop/", "{\"Code\":0,\"Items\":[]}");
		HttpServer p = proxy(server, answers);
		// No headline: the pager holds the two interests, the list the first page of today.
		Activity a = home();
		assertEquals(2, pager(a).getAdapter().getCount());
		assertEquals(21, rows(a));
		// A refresh whose today list fails shows the error layer.
		answers.put("/news/list/", "");
		refreshFails(a);
		p.stop(0);
	}
}
