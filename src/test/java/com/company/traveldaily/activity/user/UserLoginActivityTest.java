/*
 * Drives the login screen and the screens it opens under Robolectric against the ServerRule
 * server. It covers form checks and server errors, sign-in through the ShareSDK class,
 * registration with its terms page, password reset, and failures that must leave nobody logged in.
 * The static helpers type into fields, submit a form, and wait through Ui.until for a screen to
 * finish or a view to show. Tests hand each activity's result to its caller themselves with
 * receiveResult before checking that caller.
 */
package com.company.traveldaily.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.activity.main.HomeActivity;
import com.company.traveldaily.query.base.appQuery;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.user.UserFavoriteListQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {
	/**
	 * JUnit makes a new test-class instance, and so a new rule, for every test method.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * The cast is unchecked, so id must name an EditText on a's layout; an id that is not found
	 * gives null from findViewById and then a NullPointerException on setText.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills in mail and password and presses the screen's button. */
	static void submit(Activity a, String mail, String password, int button) {
		type(a, R.id.editText1, mail);
		type(a, R.id.editText2, password);
		// Both fields are set before the click, so the button's handler reads the new mail and
		// password.
		a.findViewById(button).performClick();
	}

	/**
	 * isFinishing turns true as soon as the activity calls finish(), before it is destroyed, so
	 * Ui.until is given a condition that holds from that call on.
	 */
	static void waitFinished(final Activity a) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return a.isFinishing();
			}
		});
	}

	/**
	 * Starts UserLoginActivity on its own with no calling activity, for tests that don't go
	 * through the home screen.
	 */
	static Activity loginScreen() throws Exception {
		return Ui.start(new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class));
	}

	@Test
	public void logsInFromHomeAndUploadsAnonymousFavourites() throws Exception {
		// An anonymous favourite with Id 3 is stored before login, so the end of the test can show
		// it moved to the server: the local list is empty and the user's server favourites contain
		// NewsId 3.
		Configuration.addAnonymousFavoriteItem(new JSONObject().put("Id", 3).put("Title", "t").put("Summary", "s"));
		Activity home = Ui.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		View pane = home.findViewById(R.id.btn_user_login);
		// Before login the pane is VISIBLE; once home gets the login result it must be INVISIBLE.
		assertEquals(View.VISIBLE, pane.getVisibility());
		pane.performClick();
		Activity login = Ui.next(home);

		// The four submissions step through the checks in order: "reader" is not a mail address
		// and gets the mail toast ("Please enter a correct email address!"), "td123" has five
		// characters and gets the length toast ("Password length can't be under 6 characters!"),
		// "td654321" passes both and is refused by the server, and only "td123456" finishes the
		// screen.
		submit(login, "reader", "td123456", R.id.button2);
		assertEquals("请输入正确的邮箱地址！", ShadowToast.getTextOfLatestToast());
		submit(login, "reader@news-site.example", "td123", R.id.button2);
		assertEquals("密码长度不能小于6个字符！", ShadowToast.getTextOfLatestToast());
		submit(login, "reader@news-site.example", "td654321", R.id.button2);
		Ui.toast(errCode.ErrMsg1(errCode.E_LOGIN_WRONG_PASSWORD));
		submit(login, "reader@news-site.example", "td123456", R.id.button2);
		waitFinished(login);

		// receiveResult finds the request by the intent home started, which is login.getIntent();
		// the result data is null, so home gets only the result code.
		shadowOf(home).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		Ui.settle();
		assertEquals(View.INVISIBLE, pane.getVisibility());
		// The name is looked up in the pane's parent; 旅讯读者 is the name the server gives the seed
		// user's comments in ServerQueriesTest.
		assertEquals("旅讯读者", ((TextView) ((View) pane.getParent()).findViewById(R.id.textView1)).getText().toString());
		assertEquals("", Configuration.readAnonymousFavoritesString());
		UserFavoriteListQuery q = new UserFavoriteListQuery();
		q.setUserid(State.getInstance().getUser().getId());
		assertTrue(q.doGet());
		// The serialized text is searched, so this holds whatever the order or other fields of the
		// list are.
		assertTrue(q.getResultObj().toString().contains("\"NewsId\":3"));
	}

	@Test
	public void logsInThroughWeiboAndQQ() throws Exception {
		// Button i is clicked right after account i is set, so each button logs in the account set
		// for its own pass.
		int[] buttons = { R.id.imageButton1, R.id.imageButton2 };
		for (int i = 0; i < 2; i++) {
			// The third argument becomes the nickname checked below; each pass starts a fresh
			// login screen.
			ShareSDK.setAccount("uid" + i, "user" + i, "旅人" + i, "");
			Activity login = loginScreen();
			login.findViewById(buttons[i]).performClick();
			waitFinished(login);
			// The expected code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK, which is -1.
			assertEquals(1, shadowOf(login).getResultCode());
			assertEquals("旅人" + i, State.getInstance().getUser().getNickname());
		}
	}

	@Test
	public void registersThenLogsInByItself() throws Exception {
		Activity login = loginScreen();
		login.findViewById(R.id.button3).performClick();
		Activity reg = Ui.next(login);
		// Backing out of registration must not close the login screen: its result is handed to
		// login, and login stays open.
		reg.onBackPressed();
		shadowOf(login).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertFalse(login.isFinishing());

		login.findViewById(R.id.button3).performClick();
		reg = Ui.next(login);
		// textView1 on the registration screen opens a page whose WebView loads the terms from the
		// app's assets.
		reg.findViewById(R.id.textView1).performClick();
		WebView terms = (WebView) Ui.next(reg).findViewById(R.id.webView1);
		assertEquals("file:///android_asset/serviceitem.html", shadowOf(terms).getLastLoadedUrl());
		// The seed user's mail is refused as already registered, and the screen stays open for the
		// next try.
		submit(reg, "reader@news-site.example", "secret12", R.id.button1);
		Ui.toast(errCode.ErrMsg1(errCode.E_REGISTER_MAIL_EXISTS));
		submit(reg, "new@news-site.example", "secret12", R.id.button1);
		waitFinished(reg);
		// A successful registration result passed to login is enough for login to finish too, with
		// the new account as the current user.
		shadowOf(login).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		waitFinished(login);
		assertEquals("new@news-site.example", State.getInstance().getUser().getMail());
	}

	@Test
	public void resetsThePassword() throws Exception {
		String[] mails = { "reader@news-site.example", "nobody@news-site.example" };
		Activity[] pages = new Activity[2];
		for (int i = 0; i < 2; i++) {
			Activity login = loginScreen();
			// Pass 0 uses the seed mail and ends on sendemail_success; pass 1 uses an unknown mail
			// and ends on op_fail, with the server's message in TextView02.
			login.findViewById(R.id.button1).performClick();
			pages[i] = Ui.next(login);
			type(pages[i], R.id.editText1, mails[i]);
			pages[i].findViewById(R.id.button1).performClick();
			waitShown(pages[i].findViewById(i == 0 ? R.id.sendemail_success : R.id.op_fail));
		}
		assertEquals(errCode.ErrMsg1(errCode.E_FORGETPWD_MAIL_NOT_EXITS), ((TextView) pages[1].findViewById(R.id.TextView02)).getText().toString());
		// The back key on the failure view returns to the mail input instead of closing the page.
		pages[1].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, pages[1].findViewById(R.id.input_email).getVisibility());
		assertFalse(pages[1].isFinishing());
	}

	/**
	 * Waits until v is VISIBLE; both GONE and INVISIBLE keep it waiting.
	 */
	static void waitShown(final View v) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return v.getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void failedSignInsLeaveTheUserLoggedOut() throws Exception {
		// With every account field null the sign-in can't succeed; a dialog must have been opened
		// and closed again by the time Ui.settle returns, since a null from getLatestDialog would
		// throw here.
		ShareSDK.setAccount(null, null, null, null);
		Activity login = loginScreen();
		login.findViewById(R.id.imageButton1).performClick();
		Ui.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Port 9 on loopback is the discard port, which nothing usually serves, so the login fails
		// as a network error and nobody is logged in.
		appQuery.setServerUrl("http://127.0.0.1:9");
		submit(login, "reader@news-site.example", "td123456", R.id.button2);
		Ui.toast(errCode.ErrMsg1(errCode.E_SYSTEM_NETWORK));
		assertFalse(login.isFinishing());
		assertFalse(State.getInstance().isLogin());
	}
}
