/*
 * Robolectric tests of app launch through the package's launcher intent. The first launch shows
 * WizardActivity, and its button leads to HomeActivity. A second launch finishes at once and
 * forwards to HomeActivity without showing the guide. The first test fetches the expected headline
 * and the first "today" title from the rule's server with the same queries, then polls until both
 * texts appear on the home screen.
 */
package com.company.traveldaily.activity.main;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;
import com.company.traveldaily.query.news.NewsListQuery;
import com.company.traveldaily.query.news.NewsListTopQuery;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Launches the manifest's launcher entry, so each test follows the real start path.
	 */
	private static Activity launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return Ui.start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
	}

	/**
	 * Returns the title of the first element in the result's Items array; this throws when Items
	 * is empty.
	 */
	private static String firstTitle(JSONObject result) throws Exception {
		return result.getJSONArray("Items").getJSONObject(0).getString("Title");
	}

	@Test
	public void firstStartShowsTheGuideThenHomeWithTheServersNews() throws Exception {
		NewsListTopQuery top = new NewsListTopQuery();
		top.setType("headline");
		top.setIndex(1);
		top.setSize(1);
		assertTrue(top.doGet());
		final String headline = firstTitle(top.getResultObj());

		Activity guide = launch();
		assertTrue(guide instanceof WizardActivity);
		guide.findViewById(R.id.button1).performClick();
		final Activity home = Ui.next(guide);
		assertTrue(home instanceof HomeActivity);

		NewsListQuery today = new NewsListQuery();
		today.setType("today");
		today.setIndex(1);
		today.setSize(20);
		// The headline's Id is passed as the mask id, so the expected first title comes from the
		// same query the home list is compared with.
		today.setMaskid(top.getResultObj().getJSONArray("Items").getJSONObject(0).getString("Id"));
		assertTrue(today.doGet());
		final String first = firstTitle(today.getResultObj());
		Ui.until(new Ui.Condition() {
			public boolean holds() {
				String shown = Ui.texts(home.getWindow().getDecorView());
				return shown.contains(headline) && shown.contains(first);
			}
		});
	}

	@Test
	public void aSecondStartSkipsTheGuide() throws Exception {
		// Clicking the guide's button on the first launch is what lets the second launch skip the
		// guide.
		launch().findViewById(R.id.button1).performClick();

		Activity again = launch();
		assertTrue(again.isFinishing());
		// button1 is missing, which shows the second launch never showed the guide's layout.
		assertNull(again.findViewById(R.id.button1));
		Intent next = shadowOf(again).getNextStartedActivity();
		assertTrue(next.getComponent().getClassName().endsWith("HomeActivity"));
	}
}
