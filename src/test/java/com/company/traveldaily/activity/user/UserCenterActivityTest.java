/*
 * Robolectric tests that drive the user centre end to end against the local server held by the
 * ServerRule. Each test logs in or registers, seeds comments through query objects, reaches the
 * centre from the home pane's avatar or starts it directly, and checks the list's rows, the
 * activity a row starts and the result handed back. Shared helpers post comments, wait for text,
 * click views by label and write a red JPEG. The static picked field feeds the Media provider, so
 * it must be set before a gallery result is delivered. Finished activities' result codes are
 * passed on by hand with receiveResult, and home is then paused and resumed before its pane is
 * checked.
 */
package com.company.traveldaily.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.Collections;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.activity.main.HomeActivity;
import com.company.traveldaily.activity.main.HomeActivityTest;
import com.company.traveldaily.activity.news.NewsDetailActivity;
import com.company.traveldaily.query.comment.CommentPostQuery;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.user.UserLoginQuery;
import com.company.traveldaily.query.user.UserRegisterQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;

/**
 * The tall screen qualifier gives the list room to lay out many rows at once, so getChildAt and
 * Ui.texts can reach them without scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1800dp")
public class UserCenterActivityTest {
	/**
	 * A fresh server per test, so comments and profile edits made here do not leak into other
	 * tests.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/** On WiFi (images load), logs the seed reader in as the login screen's worker does. */
	private void logIn() throws Exception {
		logIn("reader@news-site.example", "td123456");
	}

	private void logIn(String mail, String password) throws Exception {
		Ui.wifi();
		server.logIn(mail, password);
	}

	/**
	 * Posts as user 1; respondTo is the id of the comment answered, and 0 makes a plain comment. A
	 * refused post fails the test at once.
	 */
	static void comment(int newsId, int respondTo, String text) {
		CommentPostQuery q = new CommentPostQuery();
		q.setNewsid(String.valueOf(newsId));
		q.setUserid(1);
		q.setResponseId(respondTo);
		q.setContent(text);
		assertTrue(q.doPost());
	}

	/**
	 * Ui.texts yields one string, so the match is a substring test, e.g. "爱旅行" matches the
	 * header's "旅讯读者\n爱旅行，爱读新闻。".
	 */
	static void waitText(final View v, final String text) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return Ui.texts(v).contains(text);
			}
		});
	}

	/** Clicks the shown view below root whose text is text. */
	static void click(View root, String text) {
		// Every matching TextView is clicked, Buttons included, and the search goes on below other
		// branches after a match.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			root.performClick();
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				click(((ViewGroup) root).getChildAt(i), text);
	}

	@Test
	public void showsMyCommentsPagesOpensAnArticleAndLogsOut() throws Exception {
		logIn();
		// One reply to comment 2 under article 13, and with the loop ten new comments in all;
		// these fill the first page, so the older "好文章" comment only shows after "加载更多".
		comment(13, 2, "回复网友的评论");
		for (int i = 0; i < 9; i++)
			comment(5, 0, "第" + i + "条评论");
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
		HomeActivity home = c.get();
		Ui.settle();
		View login = home.findViewById(R.id.btn_user_login);
		((View) login.getParent()).findViewById(R.id.imageView1).performClick();
		Activity centre = Ui.next(home);
		final ListView list = (ListView) centre.findViewById(R.id.xListView);
		waitText(list, "旅讯读者 回复了 网友");
		assertTrue(Ui.texts(list).contains("旅讯读者\n爱旅行，爱读新闻。"));
		// Identity, not equality: the header must show the very bitmap held by the logged-in user
		// in State.
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				Drawable d = ((ImageView) list.findViewById(R.id.imageView2Top)).getDrawable();
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == State.getInstance().getUser().getPhotoBmp();
			}
		});

		// Row 0 is the header, so the scan starts at 1 and stops at the first row whose text holds
		// "回复了".
		int reply = 1;
		while (!Ui.texts(list.getChildAt(reply)).contains("回复了"))
			reply++;
		// The reply row opens the article it was written under, so the intent carries id 13.
		list.performItemClick(list.getChildAt(reply), reply, 0);
		Intent article = shadowOf(centre).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(13, article.getIntExtra("id", 0));

		assertFalse(Ui.texts(list).contains("好文章，值得一读。"));
		click(list, "加载更多");
		waitText(list, "好文章，值得一读。");
		// A drag down then a drag up refresh the list, after which the first page, reply row
		// included, is shown again.
		HomeActivityTest.drag(list, 100, 300, 900);
		HomeActivityTest.drag(list, 100, 600, 400);
		waitText(list, "旅讯读者 回复了 网友");

		click(centre.getWindow().getDecorView(), "退出");
		// Logging out finishes the centre and clears the login in State.
		UserLoginActivityTest.waitFinished(centre);
		assertFalse(State.getInstance().isLogin());
		// Home gets the centre's result code, and the pause and resume that follow bring the login
		// button back.
		shadowOf(home).receiveResult(centre.getIntent(), shadowOf(centre).getResultCode(), null);
		c.pause().resume();
		assertEquals(View.VISIBLE, login.getVisibility());
	}

	/** A picture file as a camera or the gallery leaves it. */
	static String picture(String path) throws Exception {
		// A 400 by 300 bitmap filled red and written as JPEG at quality 90, enough for the screens
		// to decode as a photo.
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(path);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return path;
	}

	/**
	 * Path the Media provider returns for any query; null makes its cursor empty.
	 */
	static String picked;

	/** The media provider: the gallery gives the path of the picked picture. */
	public static class Media extends ContentProvider {
		/**
		 * Any uri gets a cursor with the asked columns and at most one row, whose single value is
		 * picked.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			if (picked != null)
				c.addRow(new Object[] { picked });
			return c;
		}
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void editsTheProfileWithAGalleryPhoto() throws Exception {
		logIn();
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
		HomeActivity home = c.get();
		Ui.settle();
		View pane = (View) home.findViewById(R.id.btn_user_login).getParent();
		pane.findViewById(R.id.imageView1).performClick();
		Activity centre = Ui.next(home);
		ListView list = (ListView) centre.findViewById(R.id.xListView);
		waitText(list, "爱旅行");
		// Tapping the header avatar opens the profile editor.
		list.findViewById(R.id.imageView2Top).performClick();
		Activity profile = Ui.next(centre);
		((EditText) profile.findViewById(R.id.editText1)).setText("新昵称");
		((EditText) profile.findViewById(R.id.editText2)).setText("新简介");
		// textView3 opens the photo choice and button1 takes the gallery, which must start an
		// ACTION_PICK for a result.
		profile.findViewById(R.id.textView3).performClick();
		profile.findViewById(R.id.button1).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// a picture the provider has no row for is no pick
		picked = null;
		// Registered under the authority "media", which is the one in the uri delivered below.
		Robolectric.setupContentProvider(Media.class, "media");
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		picked = picture(Configuration.cacheDir() + "/picked.jpg");
		// The second delivery has a row pointing at a real file, so this one sets the preview.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		Ui.settle();
		// Kept to prove below that the centre and the home pane show this same bitmap object.
		final Bitmap preview = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
		click(profile.getWindow().getDecorView(), "完成");
		UserLoginActivityTest.waitFinished(profile);

		// The centre must refresh its header from the profile's result alone: new nickname, intro
		// and the same bitmap.
		shadowOf(centre).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
		Ui.settle();
		assertTrue(Ui.texts(list).contains("新昵称\n新简介"));
		assertSame(preview, ((BitmapDrawable) ((ImageView) list.findViewById(R.id.imageView2Top)).getDrawable()).getBitmap());
		centre.findViewById(R.id.title_user_back_button).performClick();
		shadowOf(home).receiveResult(centre.getIntent(), shadowOf(centre).getResultCode(), null);
		c.pause().resume();
		Ui.settle();
		assertEquals("新昵称", ((TextView) pane.findViewById(R.id.textView1)).getText().toString());
		assertSame(preview, ((BitmapDrawable) ((ImageView) pane.findViewById(R.id.imageView1)).getDrawable()).getBitmap());

		// A fresh login reads the profile back from the server, proving the intro and an uploaded
		// photo path were saved there.
		UserLoginQuery q = new UserLoginQuery();
		q.setMail("reader@news-site.example");
		q.setPassword("td123456");
		assertTrue(q.doPost());
		JSONObject u = q.getResultObj().getJSONArray("Items").getJSONObject(0);
		assertEquals("新简介", u.getString("Intro"));
		assertTrue(u.getString("Photo").contains("/upload/"));
	}

	@Test
	public void showsNoCommentsWhenTheServerGivesAnEmptyPage() throws Exception {
		// Logs in without the WiFi step, as this test only checks text.
		server.logIn();
		// A proxy answers the comment list path with an empty page; it is stopped in finally so
		// its port is freed even when the wait fails.
		HttpServer p = HomeActivityTest.proxy(server, Collections.singletonMap("/user/comment/list/", "{\"Code\":0,\"Count\":0,\"Items\":[]}"));
		try {
			Activity centre = Ui.start(new Intent(RuntimeEnvironment.getApplication(), UserCenterActivity.class));
			waitText(centre.findViewById(R.id.xListView), "暂无评论");
		} finally {
			p.stop(0);
		}
	}

	@Test
	public void showsNoCommentsAndRefusesAProfileUpdateWithACameraPhoto() throws Exception {
		// A newly registered account has no comments, so the list shows its empty text.
		UserRegisterQuery r = new UserRegisterQuery();
		r.setMail("new@news-site.example");
		r.setPassword("secret12");
		assertTrue(r.doPost());
		logIn("new@news-site.example", "secret12");
		Activity centre = Ui.start(new Intent(RuntimeEnvironment.getApplication(), UserCenterActivity.class));
		ListView list = (ListView) centre.findViewById(R.id.xListView);
		waitText(list, "暂无评论");

		// The stored password no longer matches the server's, which makes the profile update fail
		// below.
		State.getInstance().getUser().setPassword("changed elsewhere");
		list.findViewById(R.id.imageView2Top).performClick();
		Activity profile = Ui.next(centre);
		ImageView photo = (ImageView) profile.findViewById(R.id.imageView1);
		Bitmap before = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		profile.findViewById(R.id.textView3).performClick();
		profile.findViewById(R.id.button2).performClick();
		Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
		// The camera writes to the path given in EXTRA_OUTPUT, so the test writes the picture
		// there and returns no data intent.
		picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Ui.settle();
		// The preview changes at once, even though the save that follows is refused.
		assertNotSame(before, ((BitmapDrawable) photo.getDrawable()).getBitmap());
		click(profile.getWindow().getDecorView(), "完成");
		// The update error comes up as a toast and the editor stays open.
		Ui.toast(errCode.ErrMsg(errCode.E_USER_UPDATE_FAIL));
		assertFalse(profile.isFinishing());
	}
}
