package com.company.traveldaily.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.query.news.NewsGetQuery;
import com.company.traveldaily.query.user.UserFavoriteAddQuery;
import com.company.traveldaily.query.user.UserLoginQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;

@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
	@Rule
	public ServerRule server = new ServerRule();

	private static void login() throws Exception {
		UserLoginQuery q = new UserLoginQuery();
		q.setMail("reader@news-site.example");
		q.setPassword("td123456");
		assertTrue(q.doPost());
		assertTrue(State.getInstance().onUserLogin(q.getResultObj().getJSONArray("Items").getJSONObject(0)));
	}

	private static Activity open(Class<? extends Activity> cls) throws Exception {
		return Ui.start(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.xListView);
	}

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

	@Test
	public void favouritesOfTheUserPageOpenAndDelete() throws Exception {
		login();
		UserFavoriteAddQuery add = new UserFavoriteAddQuery();
		add.setUserid(1);
		add.setNewsid("1,2,3,4,5,6,7,8,9,10,11");
		assertTrue(add.doPost());
		final Activity a = open(UserCollectionActivity.class);
		final ListView l = list(a);
		waitRows(l, 10);
		more(l);
		waitRows(l, 12);
		l.performItemClick(null, 1, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertTrue(detail.getComponent().getClassName().endsWith("NewsDetailActivity"));
		a.findViewById(R.id.title_user_right_text).performClick();
		l.performItemClick(null, 1, 0);
		a.findViewById(R.id.button1).performClick();
		waitRows(l, 11);
		a.findViewById(R.id.title_user_right_text).performClick();
		a.findViewById(R.id.textView1).performClick();
		a.findViewById(R.id.button1).performClick();
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				return a.findViewById(R.id.emptyTextView).isShown();
			}
		});
	}
}
