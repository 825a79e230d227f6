/*
 * Robolectric tests of NewsDetailActivity's actions on article 13, opened and awaited with
 * NewsDetailActivityTest's open and loaded against the rule's server. They cover comments and
 * replies and the refusal of empty or one-character comments, and favourites kept on the server
 * for a logged-in user or locally for an anonymous one. They also cover sharing through each icon
 * of NewsDetailShareDialog and the pages opened from images, links and the interest line. Results
 * are read from toasts via Ui.toast and ShadowToast, from the item's FavoriteId and from started
 * activities via Ui.next. serverDown stands in for a server that cannot be reached.
 */
package com.company.traveldaily.activity.news;

import static com.company.traveldaily.activity.news.NewsDetailActivityTest.loaded;
import static com.company.traveldaily.activity.news.NewsDetailActivityTest.open;
import static com.company.traveldaily.activity.news.NewsDetailActivityTest.serverDown;
import static com.company.traveldaily.activity.news.NewsDetailActivityTest.shown;
import static com.company.traveldaily.activity.news.NewsDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.activity.main.GeneralWebActivity;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.user.UserFavoriteAddQuery;
import com.company.traveldaily.state.State;

/** What the article page does: comments, favourites, sharing, images and links (jobs 2 to 5). */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailActionsTest {
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * The container holds one child view per comment, with the newest at index 0.
	 */
	private static LinearLayout comments(Activity a) {
		return (LinearLayout) a.findViewById(R.id.comments);
	}

	/**
	 * The first child of each comment row is its avatar ImageView; its Bitmap is returned so tests
	 * can compare instances.
	 */
	private static Object photo(View row) {
		return ((BitmapDrawable) ((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable()).getBitmap();
	}

	@Test
	public void commentsShowAndACommentAndAReplyArePosted() throws Exception {
		// onlyWifi is cleared before the article opens, which the avatar checks below need.
		State.getInstance().setCommonSettingItemValue("onlyWifi", 0);
		NewsDetailActivity a = open(13);
		loaded(a);
		LinearLayout list = comments(a);
		// Ui.texts joins a row's lines as name, body and time; child 0 is a reply to child 1's
		// author.
		assertEquals("网友 回复了 旅讯读者\n同意楼上的观点。\n11-29 10:00\n", Ui.texts(list.getChildAt(0)));
		assertEquals("旅讯读者\n好文章，值得一读。\n11-29 09:00\n", Ui.texts(list.getChildAt(1)));
		assertNotNull(photo(list.getChildAt(1)));
		// The two authors' avatars are distinct Bitmap instances.
		assertNotSame(photo(list.getChildAt(0)), photo(list.getChildAt(1)));

		a.findViewById(R.id.buttonComment).performClick();
		assertTrue(shown(a, R.id.commentLayout));
		((EditText) a.findViewById(R.id.editTextComment)).setText("值得关注");
		a.findViewById(R.id.buttonCommentOK).performClick();
		Ui.toast("发表评论成功！");
		// The new comment goes in at index 0, the count rises from 2 to 3, and the input panel
		// closes.
		assertEquals(3, list.getChildCount());
		assertTrue(Ui.texts(list.getChildAt(0)).startsWith("网友\n值得关注\n"));
		assertFalse(shown(a, R.id.commentLayout));

		// The original comment is now at index 2; clicking it opens the reply panel with its
		// author in the hint, and the IME send action posts the reply, which then appears at the
		// top.
		list.getChildAt(2).performClick();
		EditText reply = (EditText) a.findViewById(R.id.replyEditText);
		assertTrue(shown(a, R.id.replyLayout));
		assertEquals("回复：旅讯读者", reply.getHint().toString());
		reply.setText("说得对");
		reply.onEditorAction(EditorInfo.IME_ACTION_SEND);
		Ui.toast("发表评论成功！");
		assertTrue(Ui.texts(list.getChildAt(0)).startsWith("网友 回复了 旅讯读者\n说得对\n"));
	}

	@Test
	public void emptyAndShortCommentsAreRefused() throws Exception {
		NewsDetailActivity a = open(13);
		loaded(a);
		a.findViewById(R.id.buttonComment).performClick();
		// Three refusals in turn, for an empty field, a single space and a single character, each
		// with the toast text taken from errCode.
		a.findViewById(R.id.buttonCommentOK).performClick();
		Ui.toast("请输入评论内容");
		((EditText) a.findViewById(R.id.editTextComment)).setText(" ");
		a.findViewById(R.id.buttonCommentOK).performClick();
		Ui.toast(errCode.ErrMsgEx1(errCode.E_COMMENT_NO_CONTENT, null));
		((EditText) a.findViewById(R.id.editTextComment)).setText("好");
		a.findViewById(R.id.buttonCommentOK).performClick();
		Ui.toast(errCode.ErrMsgEx1(errCode.E_COMMENT_SHORT_CONTENT, null));
		// None of the three was posted, so the count stays 2 and the input panel stays open.
		assertEquals(2, comments(a).getChildCount());
		assertTrue(shown(a, R.id.commentLayout));
	}

	@Test
	public void loggedInFavouriteIsAddedAndRemovedOnTheServer() throws Exception {
		server.logIn();
		NewsDetailActivity a = open(13);
		loaded(a);
		View fav = a.findViewById(R.id.imageViewFavorite);
		fav.performClick();
		Ui.toast("收藏成功！");
		// FavoriteId is positive while the article is a favourite on the server, and goes back to
		// 0 after removal.
		assertTrue(a.item.getInt("FavoriteId") > 0);
		fav.performClick();
		Ui.toast("取消收藏成功！");
		assertEquals(0, a.item.getInt("FavoriteId"));

		// added meanwhile elsewhere: "already a favourite" counts as added, and removes again
		UserFavoriteAddQuery q = new UserFavoriteAddQuery();
		q.setUserid(1);
		q.setNewsid(13);
		assertTrue(q.doPost());
		fav.performClick();
		Ui.toast("收藏成功！");
		fav.performClick();
		Ui.toast("取消收藏成功！");
	}

	@Test
	public void anonymousFavouriteIsKeptLocallyAndOpensWithoutTheServer() throws Exception {
		NewsDetailActivity a = open(13);
		loaded(a);
		a.findViewById(R.id.imageViewFavorite).performClick();
		// The anonymous toast has no trailing full-width exclamation mark, unlike the logged-in
		// one.
		Ui.toast("收藏成功");
		// With the server down, the second open still reads the article from the local favourite,
		// where FavoriteId is -1.
		serverDown();
		NewsDetailActivity b = open(13);
		loaded(b);
		assertEquals("中端酒店品牌加速扩张", text(b, R.id.textView1));
		assertEquals(-1, b.item.getInt("FavoriteId"));
		b.findViewById(R.id.imageViewFavorite).performClick();
		Ui.toast("取消收藏成功");
		// Once the local favourite is removed, a third open has neither local data nor a server,
		// so the network error layout appears.
		final NewsDetailActivity c = open(13);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return shown(c, R.id.networkErrorLayout);
			}
		});
	}

	@Test
	public void sharesToEachPlatform() throws Exception {
		NewsDetailActivity a = open(13);
		loaded(a);
		int[] icons = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView6,
				R.id.imageView7, R.id.imageView8 };
		// tips[i] pairs with icons[i]: three icons leave no toast, and four show the share success
		// toast.
		String[] tips = { null, null, "分享成功！", "分享成功！", "分享成功！", "分享成功！", null };
		for (int i = 0; i < icons.length; i++) {
			a.findViewById(R.id.imageViewShare).performClick();
			// Each round reopens the dialog; the click closes it, and by the time the toast is
			// checked the progress dialog is already dismissed.
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d instanceof NewsDetailShareDialog && d.isShowing());
			d.findViewById(icons[i]).performClick();
			Ui.settle();
			assertFalse(d.isShowing());
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(tips[i], ShadowToast.getTextOfLatestToast());
			// The reset makes a null expectation check only the current round's toast.
			ShadowToast.reset();
		}
	}

	@Test
	public void imageLinkAndInterestOpenTheirPages() throws Exception {
		State.getInstance().setCommonSettingItemValue("onlyWifi", 0);
		NewsDetailActivity a = open(13);
		loaded(a);
		WebView web = (WebView) a.findViewById(R.id.textView3);
		// The page's script interface registered as "imagelistner" is called directly, and the
		// viewer it starts loads the image asynchronously.
		String img = server.url() + "/img/news.png";
		((NewsDetailActivity.JavascriptInterface) shadowOf(web).getJavascriptInterface("imagelistner")).openImage(img);
		final Activity viewer = Ui.next(a);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return ((ImageView) viewer.findViewById(R.id.imageView1)).getDrawable() != null;
			}
		});

		String link = "http://www.news-site.example/report/merger.html";
		// Returning true means the app handles the link itself by opening GeneralWebActivity on
		// that URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		Activity page = Ui.next(a);
		assertTrue(page instanceof GeneralWebActivity);
		assertEquals(link, shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());

		assertEquals("城市周末短途游", text(a, R.id.textView4));
		// textView4 shows the interest title, and clicking it opens InterestDetailActivity, which
		// loads the interest page's URL.
		a.findViewById(R.id.textView4).performClick();
		final Activity interest = Ui.next(a);
		assertTrue(interest instanceof InterestDetailActivity);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return "http://www.news-site.example/interest/3.html"
						.equals(shadowOf((WebView) interest.findViewById(R.id.webView1)).getLastLoadedUrl());
			}
		});
	}

	@Test
	public void failedFavouriteAndInterestTellTheUser() throws Exception {
		server.logIn();
		NewsDetailActivity a = open(13);
		loaded(a);
		Intent i = new Intent(a, InterestDetailActivity.class);
		// Id 99 makes the interest page load HTML whose body is the errCode bad-parameter message.
		i.putExtra("id", 99);
		final Activity interest = Ui.start(i);
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return shadowOf((WebView) interest.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL() != null;
			}
		});
		String page = shadowOf((WebView) interest.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<body>" + errCode.ErrMsg(errCode.E_GLOBAL_BAD_PARAM) + "</body>"));

		// With the server down, the favourite click ends in some toast other than success, and
		// FavoriteId stays 0.
		serverDown();
		a.findViewById(R.id.imageViewFavorite).performClick();
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertFalse(ShadowToast.getTextOfLatestToast().startsWith("收藏成功"));
		assertEquals(0, a.item.getInt("FavoriteId"));
	}
}
