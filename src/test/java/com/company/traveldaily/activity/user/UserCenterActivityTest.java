package com.company.traveldaily.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.activity.main.HomeActivity;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.comment.CommentPostQuery;
import com.company.traveldaily.query.user.UserLoginQuery;
import com.company.traveldaily.state.State;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1800dp")
public class UserCenterActivityTest {
	@Rule
	public ServerRule server = new ServerRule();

	/** On WiFi (images load), logs the seed reader in as the login screen's worker does. */
	static void logIn() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		UserLoginQuery q = new UserLoginQuery();
		q.setMail("reader@news-site.example");
		q.setPassword("td123456");
		assertTrue(q.doPost());
		State.getInstance().onUserLogin(q.getResultObj().getJSONArray("Items").getJSONObject(0).put("Password", "td123456"));
		State.getInstance().getUser().setPassword("td123456");
	}

	static void comment(int newsId, int respondTo, String text) {
		CommentPostQuery q = new CommentPostQuery();
		q.setNewsid(String.valueOf(newsId));
		q.setUserid(1);
		q.setResponseId(respondTo);
		q.setContent(text);
		assertTrue(q.doPost());
	}

	static void waitText(final View v, final String text) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return Ui.texts(v).contains(text);
			}
		});
	}

	/** Clicks the shown view below root whose text is text. */
	static void click(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			root.performClick();
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				click(((ViewGroup) root).getChildAt(i), text);
	}

	@Test
	public void showsMyCommentsPagesOpensAnArticleAndLogsOut() throws Exception {
		logIn();
		comment(13, 2, "回复网友的评论");
		for (int i = 0; i < 9; i++)
			comment(5, 0, "第" + i + "条评论");
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
		HomeActivity home = c.get();
		Ui.settle();
		View login = home.findViewById(R.id.btn_user_login);
		((View) login.getParent()).findViewById(R.id.imageView1).performClick();
		final Activity centre = Ui.next(home);
		final ListView list = (ListView) centre.findViewById(R.id.xListView);
		waitText(list, "旅讯读者 回复了 网友");
		assertTrue(Ui.texts(list).contains("旅讯读者\n爱旅行，爱读新闻。"));
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				Drawable d = ((ImageView) list.findViewById(R.id.imageView2Top)).getDrawable();
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == State.getInstance().getUser().getPhotoBmp();
			}
		});

		int reply = 1;
		while (!Ui.texts(list.getChildAt(reply)).contains("回复了"))
			reply++;
		list.performItemClick(list.getChildAt(reply), reply, 0);
		Intent article = shadowOf(centre).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(13, article.getIntExtra("id", 0));

		assertFalse(Ui.texts(list).contains("好文章，值得一读。"));
		click(list, "加载更多");
		waitText(list, "好文章，值得一读。");

		click(centre.getWindow().getDecorView(), "退出");
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return centre.isFinishing();
			}
		});
		assertFalse(State.getInstance().isLogin());
		shadowOf(home).receiveResult(centre.getIntent(), shadowOf(centre).getResultCode(), null);
		c.pause().resume();
		assertEquals(View.VISIBLE, login.getVisibility());
	}
}
