package com.company.traveldaily.activity.main;

import static com.company.traveldaily.activity.main.HomeActivityTest.cell;
import static com.company.traveldaily.activity.main.HomeActivityTest.clickRow;
import static com.company.traveldaily.activity.main.HomeActivityTest.drag;
import static com.company.traveldaily.activity.main.HomeActivityTest.frames;
import static com.company.traveldaily.activity.main.HomeActivityTest.home;
import static com.company.traveldaily.activity.main.HomeActivityTest.list;
import static com.company.traveldaily.activity.main.HomeActivityTest.proxy;
import static com.company.traveldaily.activity.main.HomeActivityTest.refreshFails;
import static com.company.traveldaily.activity.main.HomeActivityTest.rows;
import static com.company.traveldaily.activity.main.HomeActivityTest.started;
import static com.company.traveldaily.activity.main.HomeActivityTest.tapCell;
import static com.company.traveldaily.activity.main.HomeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.base.appQuery;
import com.company.traveldaily.view.main.Item;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.koushikdutta.ion.ResponseServedFrom;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.sun.net.httpserver.HttpServer;

/** The categories of the left pane's grid, each with its list from the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
	@Rule
	public ServerRule server = new ServerRule();

	/** Taps a category and waits for its rows; checks the title and the selected cell. */
	static void open(final Activity a, long id, String title, final int rows) throws Exception {
		tapCell(a, id);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return rows(a) == rows;
			}
		});
		assertEquals(title, text(a, R.id.home_title_text));
		Item item = (Item) cell(a, id).getTag();
		assertEquals(item.getDrawableSelected(), resId(cell(a, id)));
	}

	static int resId(View cell) {
		return shadowOf(((ImageView) cell.findViewWithTag("image")).getDrawable()).getCreatedFromResId();
	}

	static ImageView photo(ListView l, int position, int id) {
		ImageView iv = (ImageView) l.getChildAt(position - l.getFirstVisiblePosition()).findViewById(id);
		assertNotNull(((BitmapDrawable) iv.getDrawable()).getBitmap());
		return iv;
	}

	/** What Ion's drawable (a class private to Ion) shows: the bitmap loaded, or null. */
	static BitmapInfo ion(ImageView iv) throws Exception {
		Method m = iv.getDrawable().getClass().getMethod("getBitmapInfo");
		m.setAccessible(true);
		return (BitmapInfo) m.invoke(iv.getDrawable());
	}

	static void opensArticle(Activity a, int position, int id) {
		clickRow(list(a), position);
		assertEquals(id, started(a, NewsDetailActivity.class).getIntExtra("id", 0));
	}

	@Test
	public void listCategories() throws Exception {
		Ui.wifi();
		Activity a = home();
		// NewsFragment: its headline row with the image, then the list.
		open(a, 1, "在线旅游", 2);
		assertEquals(R.drawable.newstype_0, resId(cell(a, 0)));
		assertEquals("在线旅游平台发布季度财报", text(a, R.id.title));
		photo(list(a), 1, R.id.imageViewTop);
		assertTrue(Ui.texts(list(a)).contains("在线度假产品销量走高"));
		opensArticle(a, 2, 12);
		// News2Fragment
		open(a, 2, "系统", 2);
		assertEquals(R.drawable.newstype_1, resId(cell(a, 1)));
		assertTrue(Ui.texts(list(a)).contains("分销系统接口标准更新"));
		opensArticle(a, 1, 27);
		// News3Fragment: rows with thumbnails.
		open(a, 21, "译文", 2);
		photo(list(a), 1, R.id.imageView1);
		assertTrue(Ui.texts(list(a)).contains("译文：亚太商旅支出预测"));
		opensArticle(a, 2, 8);
		// CommentFragment: the author's name, company and title, the round photo.
		open(a, 22, "评论", 2);
		String t = Ui.texts(list(a));
		assertTrue(t.contains("李明\n旅讯研究院\n资深分析师\n评论：酒店定价应回归服务"));
		android.graphics.Bitmap round = ((BitmapDrawable) photo(list(a), 1, R.id.imageView1).getDrawable()).getBitmap();
		assertEquals(round.getWidth(), round.getHeight());
		opensArticle(a, 2, 4);
		// Pulling up past the partly filled last page: the server has no more, the rows stay.
		ListView l = list(a);
		frames(l);
		drag(l, 400, 1400, 700);
		Ui.toast("没有更多内容");
		assertEquals(2, rows(a));
	}

	@Test
	public void pagedAndSummitCategories() throws Exception {
		final Activity a = home();
		// SummitFragment, on a mobile network with images on Wi-Fi only: image rows with the default
		// photo; pulling up asks for more until the server says there is no more.
		open(a, 81, "峰会", 3);
		photo(list(a), 1, R.id.imageView1);
		ListView l = list(a);
		l.setSelection(l.getCount() - 2);
		frames(l);
		drag(l, 400, 1400, 700);
		Ui.toast("没有更多内容");
		assertEquals(3, rows(a));
		opensArticle(a, 1, 41);

		// PullToRefreshViewPagerNewsFragment: one article a page, its image through Ion.
		tapCell(a, 23);
		final PullToRefreshViewPager ptr = (PullToRefreshViewPager) a.findViewById(R.id.pull_refresh_viewpager);
		final ViewPager vp = ptr.getRefreshableView();
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return vp.getAdapter().getCount() == 2;
			}
		});
		assertEquals("创意", text(a, R.id.home_title_text));
		assertEquals("下一篇：创意实验室：语音预订", text(a, R.id.next_title));
		final View page = vp.getChildAt(0);
		assertTrue(Ui.texts(page).contains("第13期\n创意实验室：行李追踪"));
		final ImageView iv = (ImageView) page.findViewById(R.id.imageView1);
		Ui.until(new Ui.Condition() {
			public boolean holds() throws Exception {
				iv.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
				iv.layout(0, 0, 200, 100);
				iv.draw(new Canvas());
				return ion(iv) != null && ion(iv).bitmap != null;
			}
		});
		assertEquals(ResponseServedFrom.LOADED_FROM_NETWORK, ion(iv).servedFrom);
		// A tap opens the article.
		HomeActivityTest.tap(ptr, 100, 100);
		assertEquals(5, started(a, NewsDetailActivity.class).getIntExtra("id", 0));
		// Pulling down on the first page refreshes.
		drag(ptr, 200, 200, 1100);
		assertTrue(ptr.isRefreshing());
		frames(ptr);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return !ptr.isRefreshing() && vp.getAdapter().getCount() == 2;
			}
		});
		// A tap while a refresh waits for a silent server opens nothing; the refresh fails and shows the
		// error layer; its retry, with the server back, shows the pages.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		appQuery.setServerUrl("http://127.0.0.1:" + silent.getLocalPort());
		drag(ptr, 200, 200, 1100);
		frames(ptr);
		HomeActivityTest.tap(ptr, 100, 100);
		assertNull(shadowOf(a).getNextStartedActivity());
		silent.close();
		PanesTest.errorLayer(a, View.VISIBLE);
		appQuery.setServerUrl(server.url());
		a.findViewById(R.id.layer_no_network).findViewById(R.id.textView1).performClick();
		PanesTest.errorLayer(a, View.INVISIBLE);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return ptr.isShown() && vp.getAdapter().getCount() == 2;
			}
		});
		// The bar turns to the next article; on the last one it asks for more: there is no more.
		a.findViewById(R.id.nextBar).performClick();
		frames(vp);
		assertEquals(1, vp.getCurrentItem());
		a.findViewById(R.id.nextBar).performClick();
		Ui.toast("没有更多相关新闻");
		assertEquals(2, vp.getAdapter().getCount());

		// Vertical swipes turn the articles: down to the first, up to the next.
		drag(ptr, 540, 500, 1300);
		frames(vp);
		assertEquals(0, vp.getCurrentItem());
		drag(ptr, 540, 1300, 500);
		frames(vp);
		assertEquals(1, vp.getCurrentItem());
		// A swipe that turns into a sideways fling opens the user pane; the pager, switched off
		// before the finger is lifted, still settles on a page.
		long t = SystemClock.uptimeMillis();
		float[][] path = { { 1000, 800 }, { 1000, 1000 }, { 550, 1000 }, { 100, 1000 } };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < path.length; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], path[i][0], path[i][1], 0));
		frames(vp);
		assertTrue(PanesTest.group(a).isMenuOpened);
		assertEquals(0, vp.getScrollX() % vp.getWidth());
	}

	@Test
	public void noHeadlineAndFailedRefreshes() throws Exception {
		Map<String, String> answers = new ConcurrentHashMap<String, String>();
		HttpServer p = proxy(server, answers);
		Activity a = home();
		// NewsFragment when the server lists no headline: the list alone.
		answers.put("/news/listtop/", "{\"Code\":0,\"Items\":[]}");
		open(a, 1, "在线旅游", 2);
		// A refresh of the plain list whose list request fails keeps the rows.
		open(a, 2, "系统", 2);
		answers.put("/news/list/", "");
		refreshFails(a);
		assertEquals(2, rows(a));
		p.stop(0);
	}
}
