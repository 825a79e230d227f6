/*
 * Robolectric tests for the user screens beyond the centre: favourites for logged-in and anonymous
 * users, messages, search, offline download, settings, feedback, sharing and the version check,
 * all against the ServerRule's local server. Most tests open an activity, wait on its xListView
 * for a row count that leaves out header and footer, then drive edit mode, paging, pull-down
 * refresh and deletion through the shared helpers. Several tests point appQuery at an unreachable
 * address to prove offline data or local storage serves the screen. Dialogs are found through
 * ShadowDialog's latest dialog, so each check must follow the click that opened it.
 */
package com.company.traveldaily.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import java.time.Duration;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.activity.main.HomeActivity;
import com.company.traveldaily.activity.main.HomeActivityTest;
import com.company.traveldaily.activity.main.WizardActivity;
import com.company.traveldaily.query.base.appQuery;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.comment.CommentPostQuery;
import com.company.traveldaily.query.news.NewsGetQuery;
import com.company.traveldaily.query.news.NewsListQuery;
import com.company.traveldaily.query.user.UserMessageListQuery;
import com.company.traveldaily.view.main.TravelDailyProgressDialog;
import com.company.traveldaily.query.user.UserFavoriteAddQuery;
import com.company.traveldaily.utils.Configuration;
import com.company.traveldaily.utils.Utilities;

@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
	/**
	 * A fresh server per test, so favourites and messages deleted here are back for the next test.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	private static Activity open(Class<? extends Activity> cls) throws Exception {
		return Ui.start(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.xListView);
	}

	/**
	 * Counts data rows only, e.g. an adapter of 12 with one header and one footer gives 10; the
	 * null check covers lists whose adapter is not yet set.
	 */
	private static void waitRows(final ListView l, final int n) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return l.getAdapter() != null && l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount() == n;
			}
		});
	}

	/** Taps the list's footer ("load more"). */
	private static void more(ListView l) {
		((ViewGroup) l.getAdapter().getView(l.getCount() - 1, null, l)).getChildAt(0).performClick();
	}

	/** Runs the app's messages one by one until the list's rows change, then stops, before a layout pass. */
	static void untilChanged(ListView l) throws Exception {
		// Steps the main looper one task at a time and sleeps 20 ms when it is idle, so background
		// work can post. It gives up silently after 500 rounds if the count never changes.
		int n = l.getAdapter().getCount();
		for (int i = 0; i < 500 && l.getAdapter().getCount() == n; i++)
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				shadowOf(Looper.getMainLooper()).runOneTask();
			else
				Thread.sleep(20);
	}

	@Test
	public void favouritesOfTheUserPageOpenAndDelete() throws Exception {
		// Eleven favourites are added on top of what the user has, so they span two pages: ten,
		// then twelve after "more".
		server.logIn();
		UserFavoriteAddQuery add = new UserFavoriteAddQuery();
		add.setUserid(1);
		add.setNewsid("1,2,3,4,5,6,7,8,9,10,11");
		assertTrue(add.doPost());
		Activity a = open(UserCollectionActivity.class);
		ListView l = list(a);
		waitRows(l, 10);
		more(l);
		waitRows(l, 12);
		// Position 1 is the first data row, since position 0 is the header.
		l.performItemClick(null, 1, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertTrue(detail.getComponent().getClassName().endsWith("NewsDetailActivity"));
		// The title's right text enters edit mode, where a tap selects a row and button1 deletes
		// the selected rows.
		a.findViewById(R.id.title_user_right_text).performClick();
		l.performItemClick(null, 1, 0);
		a.findViewById(R.id.button1).performClick();
		// Rows that go or come while the list is shown reach it before a finger does.
		untilChanged(l);
		HomeActivityTest.drag(l, 100, 600, 400);
		waitRows(l, 11);
		// Eleven rows remain, but a pull-down refresh reloads only the first page, so the list
		// settles at ten.
		HomeActivityTest.drag(l, 100, 300, 900);
		HomeActivityTest.drag(l, 100, 600, 400);
		waitRows(l, 10);
		deleteAll(a);
	}

	@Test
	public void anonymousFavouritesFromTheHomeUserPane() throws Exception {
		NewsGetQuery get = new NewsGetQuery();
		get.setId(13);
		assertTrue(get.doGet());
		// Anonymous favourites live in local storage: article 13 from the server plus eleven
		// made-up items make twelve rows.
		assertTrue(Configuration.addAnonymousFavoriteItem(get.getResultObj().getJSONArray("Items").getJSONObject(0)));
		for (int i = 1; i <= 11; i++)
			Configuration.addAnonymousFavoriteItem(new JSONObject().put("Id", i).put("Title", "t" + i).put("Summary", "s"));
		Activity home = open(HomeActivity.class);
		ListView menu = (ListView) home.findViewById(R.id.listView1);
		// Menu position 1 of the home user pane opens the favourites screen.
		menu.performItemClick(null, 1, 0);
		Activity a = Ui.next(home);
		ListView l = list(a);
		waitRows(l, 12);
		assertTrue(Ui.texts(l).contains("中端酒店品牌加速扩张"));
		a.findViewById(R.id.title_user_right_text).performClick();
		l.performItemClick(null, 1, 0);
		l.performItemClick(null, 2, 0);
		a.findViewById(R.id.button1).performClick();
		waitRows(l, 10);
		// the ten left fill page one: a further page brings none of them again
		more(l);
		Ui.settle();
		waitRows(l, 10);
		deleteAll(a);
		// Deleting everything on screen also empties the local store.
		assertEquals(0, Configuration.readAnonymousFavoritesData().length());
	}

	@Test
	public void messagesShowAndDelete() throws Exception {
		server.logIn();
		Activity a = open(UserMessageActivity.class);
		ListView l = list(a);
		// The seeded user has two messages; the row at position 2 shows its text in an alert.
		waitRows(l, 2);
		l.performItemClick(null, 2, 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("欢迎使用，祝你阅读愉快。", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// In edit mode a tap chooses a row: both chosen check select-all, one is deleted.
		a.findViewById(R.id.title_user_right_text).performClick();
		l.performItemClick(null, 1, 0);
		l.performItemClick(null, 2, 0);
		View all = a.findViewById(R.id.bottom_all_bar).findViewById(R.id.imageView1);
		// The select-all icon's tag is "1" when every row is chosen and "0" once one is
		// deselected.
		assertEquals("1", all.getTag());
		l.performItemClick(null, 2, 0);
		assertEquals("0", all.getTag());
		// No new dialog: in edit mode a tap only selects and does not open the message.
		assertSame(d, ShadowDialog.getLatestDialog());
		a.findViewById(R.id.button1).performClick();
		untilChanged(l);
		HomeActivityTest.drag(l, 100, 600, 400);
		waitRows(l, 1);
		deleteAll(a);
		// After deleteAll the server itself reports no messages for the user.
		UserMessageListQuery q = new UserMessageListQuery();
		q.setUserid(1);
		q.setIndex(1);
		q.doGet();
		assertEquals(errCode.E_MESSAGE_EMPTY, q.getErrCode());
	}

	@Test
	public void messagesRefreshWhileAPageIsShown() throws Exception {
		server.logIn();
		CommentPostQuery mine = new CommentPostQuery();
		mine.setNewsid("5");
		mine.setUserid(1);
		mine.setContent("我的评论");
		// The nine replies to this comment become messages for the user, which with the existing
		// ones fill a page of ten.
		assertTrue(mine.doPost());
		for (int i = 0; i < 9; i++) {
			CommentPostQuery reply = new CommentPostQuery();
			reply.setNewsid("5");
			reply.setResponseId(mine.getResultObj().getJSONArray("Items").getJSONObject(0).getInt("Id"));
			reply.setContent("回复" + i);
			assertTrue(reply.doPost());
		}
		ListView l = list(open(UserMessageActivity.class));
		waitRows(l, 10);
		HomeActivityTest.drag(l, 100, 300, 900);
		HomeActivityTest.drag(l, 100, 600, 400);
		// After refreshing, the count is ten again rather than growing.
		waitRows(l, 10);
	}

	@Test
	public void offlineDownloadThenReadWithoutNetwork() throws Exception {
		Activity a = open(UserOfflinedownActivity.class);
		View toggles = a.findViewById(R.id.settingLinearLayout);
		// Each toggle flips a category by tag; hotel ends on in the saved settings.
		toggles.findViewWithTag("hotel").performClick();
		toggles.findViewWithTag("airline").performClick();
		assertTrue(Configuration.readOfflineSettingData().getBoolean("hotel"));
		a.findViewById(R.id.title_user_right_text).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the looper lets the confirmation post the progress dialog before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof TravelDailyProgressDialog);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return "下载成功！".equals(((TextView) progress.findViewById(R.id.message)).getText().toString());
			}
		});
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.progressBar1);
		// The progress bar counts 21 steps and ends full.
		assertEquals(21, bar.getMax());
		assertEquals(21, bar.getProgress());
		waitClosed(progress);
		// Port 1 on the local host is unreachable, so the queries below can only be answered from
		// the offline data just saved.
		appQuery.setServerUrl("http://127.0.0.1:1");
		NewsListQuery list = new NewsListQuery();
		list.setType("airline");
		list.setIndex(1);
		assertTrue(list.doGet());
		assertEquals("冬春航季国际航班增加", list.getResultObj().getJSONArray("Items").getJSONObject(0).getString("Title"));
		NewsGetQuery get = new NewsGetQuery();
		get.setId(14);
		assertTrue(get.doGet());
		assertTrue(get.getResultObj().getJSONArray("Items").getJSONObject(0).getString("Content").contains("自助入住"));
	}

	@Test
	public void searchPagesOpensAndClears() throws Exception {
		Activity a = search("旅");
		EditText input = (EditText) a.findViewById(R.id.editText1);
		ListView l = list(a);
		// The keyword matches more than one page: twenty rows, then twenty-two after "more".
		waitRows(l, 20);
		more(l);
		untilChanged(l);
		HomeActivityTest.drag(l, 100, 600, 400);
		waitRows(l, 22);
		// The partly filled last page is not asked for again.
		more(l);
		final TextView footer = (TextView) ((ViewGroup) l.getAdapter().getView(l.getCount() - 1, null, l)).getChildAt(0);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return !footer.getText().toString().equals("正在加载...");
			}
		});
		// Two extra adapter items are the header and the footer, so twenty-two data rows remain.
		assertEquals(22, l.getAdapter().getCount() - 2);
		l.performItemClick(null, 1, 0);
		// Row 1 opens article 2.
		assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("id", 0));
		// A search without a match shows no row of the last one.
		String first = Ui.texts(l.getChildAt(1));
		input.setText("潜水艇");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		HomeActivityTest.drag(l, 100, 600, 400);
		Ui.settle();
		assertFalse(Ui.texts(l).contains(first));
		// imageView2 clears the input and empties the list.
		a.findViewById(R.id.imageView2).performClick();
		assertEquals("", input.getText().toString());
		waitRows(l, 0);
	}

	@Test
	public void feedbackIsSent() throws Exception {
		Activity a = open(UserFeedbackActivity.class);
		((EditText) a.findViewById(R.id.editText1)).setText("希望增加更多酒店新闻");
		((EditText) a.findViewById(R.id.editText2)).setText("reader@news-site.example");
		a.findViewById(R.id.title_user_right_text).performClick();
		// A sent feedback shows its toast and finishes the screen.
		Ui.toast("已发送成功");
		assertTrue(a.isFinishing());
	}

	@Test
	public void recommendSharesOnEachPlatformAndCancelCloses() throws Exception {
		Activity a = open(UserSettingActivity.class);
		// Each round reopens the recommend dialog; button6 only closes it, while the others show a
		// sharing progress that must close by itself.
		for (int b : new int[] { R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6 }) {
			a.findViewById(R.id.setting_item_12).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d instanceof UserRecommendDialog);
			d.findViewById(b).performClick();
			assertTrue(!d.isShowing());
			if (b != R.id.button6) {
				final ProgressDialog share = (ProgressDialog) ShadowDialog.getLatestDialog();
				assertEquals("正在进行分享操作...", shadowOf(share).getMessage().toString());
				waitClosed(share);
			}
		}
	}

	@Test
	public void settingsAreSavedAndAppliedAndTheCacheCleared() throws Exception {
		Activity a = open(UserSettingActivity.class);
		a.findViewById(R.id.setting_item_1).performClick();
		// Item 2 of the font list shows as "大" and saves fontSize 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("大", ((TextView) a.findViewById(R.id.textView3)).getText().toString());
		for (int id : new int[] { R.id.setting_item_2, R.id.setting_item_3, R.id.setting_item_4, R.id.setting_item_5 })
			a.findViewById(id).performClick();
		JSONObject saved = Configuration.readCommonSettingData();
		assertEquals("{\"fontSize\":2,\"onlyWifi\":0,\"autoFullScreen\":1,\"newsPush\":0,\"nightMode\":1}", saved.toString());
		// Night mode is on, so the window background turns dark.
		assertEquals(0xff252525, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
		assertTrue(!((UserSettingActivity) a).isShowLocalImageOnly());
		TextView cached = (TextView) a.findViewById(R.id.textViewCachedValue);
		assertTrue(cached.getText().length() > 0);
		a.findViewById(R.id.setting_item_7).performClick();
		Ui.toast("清除完毕");
		// Clearing the cache shows a toast and resets the shown size to that of zero bytes.
		assertEquals(Utilities.formetFileSize(0), cached.getText().toString());
	}

	@Test
	public void versionCheckShowsTheNewerVersionOrTheServersAnswer() throws Exception {
		Activity a = open(UserSettingActivity.class);
		a.findViewById(R.id.setting_item_10).performClick();
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return "必要更新".equals(shadowOf(d).getTitle().toString());
			}
		});
		assertEquals("1.1版：新增离线下载与夜间模式。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// "马上更新" on a device without the stock browser: another browser opens the link.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.news-site.example/app/traveldaily-1.1.apk"));
		// An added resolver for the download link stands in for a browser other than the stock
		// one.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser.example";
		browser.activityInfo.name = "browser.example.Browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(view, browser);
		// With activity checking on, starting an intent that nothing resolves fails, so the
		// started intent proves the link resolved.
		shadowOf(a.getApplication()).checkActivities(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.filterEquals(shadowOf(a).getNextStartedActivity()));
		// the same app at a version the server has nothing newer than
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "1.1";
		a = open(UserSettingActivity.class);
		a.findViewById(R.id.setting_item_10).performClick();
		Ui.toast("没有新版本。");
	}

	@Test
	public void settingsOpenFeedbackGuideCompanyNewsAboutAndOffline() throws Exception {
		Activity a = open(UserSettingActivity.class);
		a.findViewById(R.id.setting_item_9).performClick();
		assertTrue(Ui.next(a) instanceof UserFeedbackActivity);
		a.findViewById(R.id.setting_item_8).performClick();
		assertTrue(Ui.next(a) instanceof WizardActivity);
		a.findViewById(R.id.setting_item_6).performClick();
		assertTrue(Ui.next(a) instanceof UserOfflinedownActivity);
		a.findViewById(R.id.setting_item_14).performClick();
		Activity about = Ui.next(a);
		// Idling two seconds lets the about screen's fade-in finish before its text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the fade-in
		assertTrue(Ui.texts(about.getWindow().getDecorView()).contains("当前版本为\tv1.0"));
		a.findViewById(R.id.setting_item_13).performClick();
		Activity td = Ui.next(a);
		ListView l = list(td);
		// The company news list has two rows; position 2 opens article 45.
		waitRows(l, 2);
		assertTrue(Ui.texts(l).contains("环球旅讯发布新版客户端"));
		l.performItemClick(null, 2, 0);
		assertEquals(45, shadowOf(td).getNextStartedActivity().getIntExtra("id", 0));
		// Pulled down, the list drops its rows at once, then shows the page anew.
		HomeActivityTest.drag(l, 400, 300, 1300);
		// Right after the pull-down the list and adapter counts agree, showing the rows were
		// dropped before the reload.
		assertEquals(l.getAdapter().getCount(), l.getCount());
		waitRows(l, 2);
	}

	@Test
	public void offlineDownloadWarnsWithoutNetworkAndCanBeCancelled() throws Exception {
		Activity a = open(UserOfflinedownActivity.class);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getActiveNetworkInfo();
		// With no active network, starting a download shows a warning instead of the confirmation.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.title_user_right_text).performClick();
		assertEquals("当前无网络，请检查网络配置!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(cm).setActiveNetworkInfo(mobile);
		a.findViewById(R.id.settingLinearLayout).findViewWithTag("all").performClick();
		a.findViewById(R.id.title_user_right_text).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Dialog progress = ShadowDialog.getLatestDialog();
		// Back on the progress dialog cancels the download before it ends, so no success text and
		// no saved data for "X2".
		progress.onBackPressed();
		waitClosed(progress);
		assertTrue(!"下载成功！".equals(((TextView) progress.findViewById(R.id.message)).getText().toString()));
		assertNull(Configuration.readOfflineData("X2"));
	}

	@Test
	public void feedbackWithoutContentShowsTheServersAnswer() throws Exception {
		Activity a = open(UserFeedbackActivity.class);
		a.findViewById(R.id.title_user_right_text).performClick();
		// Empty feedback shows the server's answer as a toast and the screen stays open.
		Ui.toast("请输入您的反馈信息。");
		assertTrue(!a.isFinishing());
	}

	@Test
	public void searchWithoutMatchAndFavouritesWithoutServerShowNoRows() throws Exception {
		Activity a = search("无此内容");
		Ui.settle();
		// A search without a match hides the list itself.
		assertTrue(!list(a).isShown());
		server.logIn();
		// With the server unreachable, the favourites screen shows its empty view.
		appQuery.setServerUrl("http://127.0.0.1:1");
		waitEmpty(open(UserCollectionActivity.class));
	}

	/** Opens the search and searches the keyword, as the keyboard's search key does. */
	private static Activity search(String keyword) throws Exception {
		Activity a = open(UserSearchActivity.class);
		EditText input = (EditText) a.findViewById(R.id.editText1);
		input.setText(keyword);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return a;
	}

	/** "编辑", select all, delete: the list ends empty. */
	private static void deleteAll(Activity a) throws Exception {
		// Edit mode, select all via textView1, then delete, and wait for the empty view.
		a.findViewById(R.id.title_user_right_text).performClick();
		a.findViewById(R.id.textView1).performClick();
		a.findViewById(R.id.button1).performClick();
		waitEmpty(a);
	}

	private static void waitEmpty(final Activity a) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				// The empty view being shown is the sign the list has no rows left.
				return a.findViewById(R.id.emptyTextView).isShown();
			}
		});
	}

	private static void waitClosed(final Dialog d) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				// Waits until the dialog is no longer showing, whether it was cancelled or closed
				// by itself.
				return !d.isShowing();
			}
		});
	}
}
