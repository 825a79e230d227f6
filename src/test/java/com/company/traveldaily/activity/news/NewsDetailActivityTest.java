/*
 * Robolectric tests of NewsDetailActivity's reading view and its more panel, plus static helpers
 * that NewsDetailActionsTest reuses. open builds the intent the lists send. loaded polls until the
 * author line is filled, fires onPageFinished by hand and idles the main looper for 1.5 s so the
 * delayed sections show. text, html and shown read the views, and serverDown points appQuery at a
 * port that was just released. The tests cover swiping through the "ids" list, opening from the
 * home list, night mode and auto full screen on a short screen, font steps and search, offline
 * data, and the network error layer.
 */
package com.company.traveldaily.activity.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.activity.main.HomeActivity;
import com.company.traveldaily.query.base.appQuery;
import com.company.traveldaily.query.news.NewsDownloadQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;

/** Reading an article (job 1) and the more panel (job 6), from the lists' way of opening it. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {
	@Rule
	public ServerRule server = new ServerRule();

	/** Opens an article as the lists do: "id", "ids" and "name". */
	static NewsDetailActivity open(int id, Integer... ids) throws Exception {
		// "ids" is an ArrayList<Integer> extra, empty when no varargs are given, and "name" is
		// always the home entry's label.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class);
		i.putExtra("id", id);
		i.putExtra("ids", new ArrayList<Integer>(Arrays.asList(ids)));
		i.putExtra("name", "首页");
		return (NewsDetailActivity) Ui.start(i);
	}

	/** Waits for the article and its author line, lets the page finish, and the sections show. */
	static void loaded(final NewsDetailActivity a) throws Exception {
		// textView2, the author and time line, is filled only after the article arrives.
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return text(a, R.id.textView2).length() > 0;
			}
		});
		WebView web = (WebView) a.findViewById(R.id.textView3);
		// The shadow WebView never finishes a page by itself, so onPageFinished is called by hand
		// with a null URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		Ui.settle();
		// 1500 ms of main-looper time lets the activity's delayed posts run before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String html(Activity a) {
		// Returns the last HTML passed to loadDataWithBaseURL on the article WebView; before any
		// load this throws on the null result.
		return shadowOf((WebView) a.findViewById(R.id.textView3)).getLastLoadDataWithBaseURL().data;
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A server address nobody answers at. */
	static void serverDown() throws Exception {
		// Port 0 binds a free port, and closing it at once leaves an address where nothing
		// listens.
		ServerSocket s = new ServerSocket(0);
		appQuery.setServerUrl("http://127.0.0.1:" + s.getLocalPort());
		s.close();
	}

	@Test
	public void readsAnArticleAndFlingsToTheNextOrCloses() throws Exception {
		// open(3, 3, 4) shows article 3 inside the list [3, 4], so a leftward fling moves to 4.
		final NewsDetailActivity a = open(3, 3, 4);
		loaded(a);
		assertEquals("新闻速递", text(a, R.id.textView6));
		assertEquals("评论：酒店定价应回归服务", text(a, R.id.textView1));
		assertEquals("特约评论员 李明   11-30 18:30", text(a, R.id.textView2));
		assertTrue(html(a).contains("font-size:18px;") && html(a).contains("<p>作者认为，口碑与复购才是长期竞争力。</p>"));
		String shown = Ui.texts(a.getWindow().getDecorView());
		assertTrue(shown, shown.contains("相关新闻\n评论：辅助收入的边界\n"));
		assertTrue(shown, shown.contains("城市周末短途游\n"));
		assertTrue(shown, shown.contains("评论\n旅讯读者\n服务才是根本。\n11-30 11:00\n"));

		((LinearLayout) a.findViewById(R.id.related)).getChildAt(0).performClick();
		// The first related entry starts article 4 with its id in the "id" extra.
		assertEquals(4, shadowOf(a).getNextStartedActivity().getIntExtra("id", 0));

		// A leftward fling from 400 to 50 shows the next id in the list, and a rightward one from
		// 50 to 400 finishes the activity.
		fling(a, 400, 50);
		loaded(a);
		assertEquals("评论：辅助收入的边界", text(a, R.id.textView1));
		assertEquals("特约评论员 王芳   11-30 11:30", text(a, R.id.textView2));
		fling(a, 50, 400);
		assertTrue(a.isFinishing());
	}

	/**
	 * Uses the same 40 ms, three-event gesture as PanesTest's fling, but at y = 300 and with no
	 * settle; loaded settles afterwards where needed.
	 */
	private static void fling(Activity a, float from, float to) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 300, 0));
	}

	@Test
	public void opensFromTheHomeList() throws Exception {
		final Activity home = Ui.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		// A one-element array lets the anonymous Condition hand back the list it found.
		final ListView[] list = new ListView[1];
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				list[0] = find(home.getWindow().getDecorView());
				// More than 3 rows are required so that position 2, clicked below, exists.
				return list[0] != null && list[0].getCount() > 3;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		list[0].performItemClick(null, 2, 0);
		NewsDetailActivity a = (NewsDetailActivity) Ui.next(home);
		loaded(a);
		assertTrue(text(a, R.id.textView1).length() > 0);
		assertTrue(html(a).contains("<p>"));
	}

	/**
	 * Searches depth-first and returns the first ListView that isShown; since that needs every
	 * ancestor visible, lists in hidden panes are skipped.
	 */
	private static ListView find(View v) {
		if (v instanceof ListView && v.isShown())
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = find(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	@Test
	@Config(qualifiers = "+h400dp") // short enough that the article scrolls
	public void nightModeAndAutoFullScreen() throws Exception {
		// autoFullScreen must be set before the article opens.
		State.getInstance().setCommonSettingItemValue("autoFullScreen", 1);
		NewsDetailActivity a = open(13);
		loaded(a);
		// The padding view is hidden and the bottom margin is 0, so the content reaches the
		// bottom.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.scrollpaddingLayout).getVisibility());
		assertEquals(0, ((LinearLayout.LayoutParams) a.findViewById(R.id.scrollView1).getLayoutParams()).bottomMargin);
		View scroll = a.findViewById(R.id.scrollView1);
		// Scrolling down from 100 to 200 hides both bars, and scrolling back up to 100 shows them
		// again.
		scroll.scrollTo(0, 100);
		scroll.scrollTo(0, 200);
		assertFalse(shown(a, R.id.top_relativelayout));
		assertFalse(shown(a, R.id.bottombar));
		scroll.scrollTo(0, 100);
		assertTrue(shown(a, R.id.top_relativelayout));
		assertTrue(shown(a, R.id.bottombar));
		a.findViewById(R.id.imageViewMore).performClick();
		// Night mode is stored as 1, and the article HTML is rebuilt with the #252525 background.
		a.findViewById(R.id.toggleNightMode).performClick();
		assertEquals(1, State.getInstance().getCommonSettingItemValue("nightMode"));
		assertTrue(html(a).contains("background-color:#252525"));
	}

	@Test
	public void moreSetsTheFontAndOpensSearch() throws Exception {
		NewsDetailActivity a = open(13);
		loaded(a);
		a.findViewById(R.id.imageViewMore).performClick();
		assertTrue(shown(a, R.id.moreLayout));
		// From the 18px seen in the first test, one step up gives 20px and two steps down give
		// 12px.
		a.findViewById(R.id.imageViewFontAdd).performClick();
		assertTrue(html(a).contains("font-size:20px;"));
		a.findViewById(R.id.imageViewFontSub).performClick();
		a.findViewById(R.id.imageViewFontSub).performClick();
		assertTrue(html(a).contains("font-size:12px;"));
		// The first more item closes the panel and opens UserSearchActivity.
		a.findViewById(R.id.more_item_1).performClick();
		assertFalse(shown(a, R.id.moreLayout));
		Activity search = Ui.next(a);
		assertEquals("UserSearchActivity", search.getClass().getSimpleName());
		assertNotNull(search.findViewById(R.id.editText1));
	}

	@Test
	public void opensFromOfflineDataWithoutTheServer() throws Exception {
		// Page 1 of 10 "hotel" items is saved as offline data, then the server goes down, so
		// article 14 can only come from that data.
		NewsDownloadQuery q = new NewsDownloadQuery();
		q.setIndex(1);
		q.setSize(10);
		q.setTypelist("hotel");
		assertTrue(q.doGet());
		Configuration.writeOfflineData("hotel", q.getResultObj());
		serverDown();
		NewsDetailActivity a = open(14);
		loaded(a);
		assertEquals("酒店数字化改造进入深水区", text(a, R.id.textView1));
		assertEquals("环球旅讯   11-27 13:30", text(a, R.id.textView2));
		assertTrue(html(a).contains("<p>酒店希望借此降低人力成本。</p>"));
	}

	/**
	 * A failed load must show the network error layout and also hide the loading layout.
	 */
	private static void failsToLoad(final NewsDetailActivity a) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return shown(a, R.id.networkErrorLayout);
			}
		});
		assertFalse(shown(a, R.id.loadingLayout));
	}

	@Test
	public void unknownArticleOrNoServerShowsTheNetworkError() throws Exception {
		// Id 999 fails on a working server, and a known id fails once the server is down.
		failsToLoad(open(999));
		serverDown();
		failsToLoad(open(13));
	}
}
