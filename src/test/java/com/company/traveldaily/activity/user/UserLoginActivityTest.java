package com.company.traveldaily.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.activity.main.HomeActivity;
import com.company.traveldaily.query.user.UserFavoriteListQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {
	@Rule
	public ServerRule server = new ServerRule();

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void waitFinished(final Activity a) throws Exception {
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return a.isFinishing();
			}
		});
	}

	@Test
	public void logsInFromHomeAndUploadsAnonymousFavourites() throws Exception {
		Configuration.addAnonymousFavoriteItem(new JSONObject().put("Id", 3).put("Title", "t").put("Summary", "s"));
		Activity home = Ui.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		View pane = home.findViewById(R.id.btn_user_login);
		assertEquals(View.VISIBLE, pane.getVisibility());
		pane.performClick();
		Activity login = Ui.next(home);

		type(login, R.id.editText1, "reader");
		type(login, R.id.editText2, "td123456");
		login.findViewById(R.id.button2).performClick();
		assertEquals("请输入正确的邮箱地址！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.editText1, "reader@news-site.example");
		type(login, R.id.editText2, "td123");
		login.findViewById(R.id.button2).performClick();
		assertEquals("密码长度不能小于6个字符！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.editText2, "td123456");
		login.findViewById(R.id.button2).performClick();
		waitFinished(login);

		shadowOf(home).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		Ui.settle();
		assertEquals(View.INVISIBLE, pane.getVisibility());
		assertEquals("旅讯读者", ((TextView) ((View) pane.getParent()).findViewById(R.id.textView1)).getText().toString());
		assertEquals("", Configuration.readAnonymousFavoritesString());
		UserFavoriteListQuery q = new UserFavoriteListQuery();
		q.setUserid(State.getInstance().getUser().getId());
		assertTrue(q.doGet());
		assertTrue(q.getResultObj().toString().contains("\"NewsId\":3"));
	}
}
