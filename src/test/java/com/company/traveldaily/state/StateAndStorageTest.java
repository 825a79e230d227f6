/*
 * Checks the parts of State and Configuration that live in local storage without a server: offline
 * news pages, anonymous favourites, the saved login and the common settings. Before each test
 * Fresh.process() runs and appQuery is pointed at a loopback port nothing answers, so queries can
 * only fall back on local data. Tests call Fresh.process() again partway through and reread
 * through State.getInstance() to check what storage kept.
 */
package com.company.traveldaily.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.company.traveldaily.Fresh;
import com.company.traveldaily.query.base.appQuery;
import com.company.traveldaily.query.base.errCode;
import com.company.traveldaily.query.news.NewsListQuery;
import com.company.traveldaily.utils.Configuration;

@RunWith(RobolectricTestRunner.class)
public class StateAndStorageTest {

	@Before
	public void setUp() {
		Fresh.process();
		appQuery.setServerUrl("http://127.0.0.1:9");
	}

	/**
	 * Each item has a Content field, so the tests can see it stripped from list pages.
	 */
	private static JSONObject item(int id) throws Exception {
		return new JSONObject().put("Id", id).put("Title", "t" + id).put("Summary", "s").put("Content", "<p>c</p>");
	}

	@Test
	public void newsListFallsBackToOfflinePages() throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < 25; i++)
			list.put(item(i));
		// Offline data nest the list: Items holds one array, and the third element of that array
		// is the list of 25 items.
		JSONObject saved = new JSONObject().put("Code", 0).put("Items", new JSONArray().put(new JSONArray().put("x").put(new JSONArray()).put(list)));
		Configuration.writeOfflineData("today", saved);

		NewsListQuery q = new NewsListQuery();
		q.setType("today");
		// Page 2 of size 10 covers items 10 to 19, so its first Id is 10; page 3 holds the
		// remaining five, 20 to 24.
		q.setIndex(2);
		q.setSize(10);
		assertTrue(q.doGet());
		assertEquals(0, q.getErrCode());
		JSONArray items = q.getResultObj().getJSONArray("Items");
		assertEquals(10, items.length());
		assertEquals(10, items.getJSONObject(0).getInt("Id"));
		assertFalse(items.getJSONObject(0).has("Content"));

		q = new NewsListQuery();
		q.setType("today");
		q.setIndex(3);
		q.setSize(10);
		assertTrue(q.doGet());
		assertEquals(5, q.getResultObj().getJSONArray("Items").length());
	}

	@Test
	public void newsListWithoutServerOrOfflineDataFailsAsNetworkError() {
		NewsListQuery q = new NewsListQuery();
		// Nothing was saved offline for review, so with no server the query fails as a network
		// error and keeps no result.
		q.setType("review");
		assertFalse(q.doGet());
		assertEquals(errCode.E_SYSTEM_NETWORK, q.getErrCode());
		assertNull(q.getResultObj());
	}

	@Test
	public void anonymousFavourites() throws Exception {
		assertTrue(Configuration.addAnonymousFavoriteItem(item(3)));
		assertTrue(Configuration.addAnonymousFavoriteItem(item(17)));
		// Adding 3 again still returns true but adds no second entry, while an item without an Id
		// is refused.
		assertTrue(Configuration.addAnonymousFavoriteItem(item(3)));
		assertFalse(Configuration.addAnonymousFavoriteItem(new JSONObject()));
		assertEquals("3,17", Configuration.readAnonymousFavoritesString());
		// The stored detail carries the item's Id as NewsId.
		assertEquals(3, Configuration.readAnonymousFavoriteItemDetail(3).getInt("NewsId"));

		// The unparsable x in the list doesn't stop 3 from being deleted.
		Configuration.deleteAnonymousFavoriteItems("3,x");
		assertEquals("17", Configuration.readAnonymousFavoritesString());
		assertNull(Configuration.readAnonymousFavoriteItemDetail(3));

		assertTrue(Configuration.cleanAnonymousFavorites());
		assertEquals("", Configuration.readAnonymousFavoritesString());
		assertNull(Configuration.readAnonymousFavoriteItemDetail(17));
	}

	@Test
	public void loginIsSavedRestoredAndLoggedOut() throws Exception {
		State state = State.getInstance();
		// An object with only an Id is refused and leaves nobody logged in.
		assertFalse(state.onUserLogin(new JSONObject().put("Id", 5)));
		assertFalse(state.isLogin());

		JSONObject u = new JSONObject().put("Id", 5).put("Mail", "a@example.com").put("Nickname", "nick").put("Intro", "hi").put("CommentCount", 2).put("Password", "secret");
		assertTrue(state.onUserLogin(u));
		assertEquals(5, state.getUser().getId());

		Fresh.process();
		State restored = State.getInstance();
		restored.checkLoginStatus();
		assertTrue(restored.isLogin());
		assertEquals("a@example.com", restored.getUser().getMail());
		assertEquals("hi", restored.getUser().getIntroduction());
		assertEquals(2, restored.getUser().getCommentCount());
		assertEquals("secret", restored.getUser().getPassword());
		// The current user's storage root ends in the user's Id, here 5.
		assertTrue(Configuration.currentUserRoot().endsWith("/5"));
		// The saving string round-trips through parseSavingString, and a user saved without a
		// photo comes back with a null one.
		User back = User.parseSavingString(restored.getUser().getSavingString());
		assertEquals("a@example.com", back.getMail());
		assertNull(back.getPhoto());

		// Logging out clears the saved login, so after Fresh.process() checkLoginStatus finds
		// nobody.
		restored.onUserLogout();
		assertNull(restored.loadLoginUserInfo());
		Fresh.process();
		State.getInstance().checkLoginStatus();
		assertFalse(State.getInstance().isLogin());
	}

	@Test
	public void settingsDefaultAndWriteBack() {
		State state = State.getInstance();
		// The defaults are fontSize 1 and nightMode 0, and a name that isn't a setting reads as 0.
		assertEquals(1, state.getCommonSettingItemValue("fontSize"));
		assertEquals(0, state.getCommonSettingItemValue("nightMode"));
		assertEquals(0, state.getCommonSettingItemValue("noSuchSetting"));
		state.setCommonSettingItemValue("nightMode", 1);

		// After Fresh.process() the written nightMode is read back, and fontSize keeps its
		// default.
		Fresh.process();
		assertEquals(1, State.getInstance().getCommonSettingItemValue("nightMode"));
		assertEquals(1, State.getInstance().getCommonSettingItemValue("fontSize"));
	}
}
