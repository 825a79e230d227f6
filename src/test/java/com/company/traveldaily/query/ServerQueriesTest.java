/*
 * Calls the app's query classes directly against the ServerRule server, checking each success path
 * and the numeric error codes for bad input. Queries are built with setters, sent with doGet or
 * doPost, and then read through getErrCode and the Items array of getResultObj. Several tests rely
 * on the seed data: user 1 with one favourite (news 17), two messages, and a hotel list whose
 * later pages run out. The last test reads a download back offline after pointing appQuery at a
 * port that doesn't answer.
 */
package com.company.traveldaily.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.company.traveldaily.ServerRule;
import com.company.traveldaily.query.base.appQuery;
import com.company.traveldaily.query.base.baseQuery;
import com.company.traveldaily.query.base.staticQuery;
import com.company.traveldaily.query.comment.CommentGetQuery;
import com.company.traveldaily.query.comment.CommentPostQuery;
import com.company.traveldaily.query.news.NewsDownloadQuery;
import com.company.traveldaily.query.news.NewsGetQuery;
import com.company.traveldaily.query.news.NewsListQuery;
import com.company.traveldaily.query.news.NewsSearchQuery;
import com.company.traveldaily.query.newstype.NewstypeGetQuery;
import com.company.traveldaily.query.newstype.NewstypeListQuery;
import com.company.traveldaily.query.service.ServiceFeedbackQuery;
import com.company.traveldaily.query.service.ServicePwdresetQuery;
import com.company.traveldaily.query.service.ServiceVercheckQuery;
import com.company.traveldaily.query.user.UserCommentListQuery;
import com.company.traveldaily.query.user.UserFavoriteAddQuery;
import com.company.traveldaily.query.user.UserFavoriteDeleteQuery;
import com.company.traveldaily.query.user.UserFavoriteListQuery;
import com.company.traveldaily.query.user.UserLoginQuery;
import com.company.traveldaily.query.user.UserMessageDeleteQuery;
import com.company.traveldaily.query.user.UserMessageListQuery;
import com.company.traveldaily.query.user.UserProfileUpdateQuery;
import com.company.traveldaily.query.user.UserRegisterQuery;
import com.company.traveldaily.utils.Configuration;

/** The query classes against the server replacement (seed user 1: reader@news-site.example / td123456). */
@RunWith(RobolectricTestRunner.class)
public class ServerQueriesTest {
	/**
	 * The seed user's mail, used wherever an already registered address is needed.
	 */
	static final String MAIL = "reader@news-site.example";

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Every successful query here carries its records in the result's Items array; getJSONArray
	 * throws when that array is missing.
	 */
	private static JSONArray items(baseQuery q) throws Exception {
		return q.getResultObj().getJSONArray("Items");
	}

	/**
	 * Callers pass null as maskid when no item is to be masked.
	 */
	private static NewsListQuery list(String type, int index, int size, String maskid) {
		NewsListQuery q = new NewsListQuery();
		q.setType(type);
		q.setIndex(index);
		q.setSize(size);
		q.setMaskid(maskid);
		return q;
	}

	private static UserLoginQuery login(String mail, String password) {
		UserLoginQuery q = new UserLoginQuery();
		q.setMail(mail);
		q.setPassword(password);
		return q;
	}

	@Test
	public void categoriesComeFromTheAsset() throws Exception {
		NewstypeListQuery t = new NewstypeListQuery();
		assertTrue(t.loadFromResource(RuntimeEnvironment.getApplication()));
		assertEquals(0, t.getErrCode());
		JSONObject home = items(t).getJSONObject(0);
		assertEquals("today", home.getString("SearchName"));
		assertEquals(21, items(t).length());
		// A one-element array lets the anonymous subclass store the URL it built, since it can
		// only refer to final locals.
		final String[] asked = new String[1];
		NewstypeGetQuery one = new NewstypeGetQuery() {
			@Override
			protected String createUrl(String prefix) {
				// Overriding createUrl captures the URL without depending on the server's answer;
				// the result of doGet is not checked.
				return asked[0] = super.createUrl(prefix);
			}
		};
		one.setId(7);
		one.doGet();
		// The URL is also the failure message, so a mismatch prints the whole URL.
		assertTrue(asked[0], asked[0].endsWith("/newstype/get/?id=7"));
	}

	@Test
	public void listPagesAndMasks() throws Exception {
		// With news 13 masked, page 1 of size 2 holds Ids 14 and 15 and page 2 holds one more
		// item, so the hotel list has at most four items; page 3 of size 2 starts at the fifth and
		// is past the end (10134) even with no mask.
		NewsListQuery q = list("hotel", 1, 2, "13");
		assertTrue(q.doGet());
		assertEquals(14, items(q).getJSONObject(0).getInt("Id"));
		assertEquals(15, items(q).getJSONObject(1).getInt("Id"));
		q = list("hotel", 2, 2, "13");
		assertTrue(q.doGet());
		assertEquals(1, items(q).length());
		q = list("hotel", 3, 2, null);
		assertFalse(q.doGet());
		assertEquals(10134, q.getErrCode());
		// An unknown type fails with 10131 instead of giving an empty page.
		q = list("nosuchtype", 1, 2, null);
		assertFalse(q.doGet());
		assertEquals(10131, q.getErrCode());
	}

	@Test
	public void getGivesCommentsRepliesAndFavourite() throws Exception {
		NewsGetQuery q = new NewsGetQuery();
		q.setId(13);
		q.setUserid(1);
		assertTrue(q.doGet());
		JSONObject item = items(q).getJSONObject(0);
		// The first comment on news 13 is a reply: RespondId 1 points at comment 1, and
		// RespondItem embeds that comment with its author's name.
		JSONObject reply = item.getJSONArray("CommentList").getJSONObject(0);
		assertEquals(1, reply.getInt("RespondId"));
		assertEquals("旅讯读者", reply.getJSONObject("RespondItem").getString("UserName"));
		assertEquals(3, item.getJSONArray("RelationalList").length());
		// FavoriteId is user 1's favourite id for the news, 0 when it isn't a favourite: 13 isn't
		// one, 17 is favourite 1.
		assertEquals(0, item.getInt("FavoriteId"));
		q = new NewsGetQuery();
		q.setId(17);
		q.setUserid(1);
		assertTrue(q.doGet());
		assertEquals(1, items(q).getJSONObject(0).getInt("FavoriteId"));
		q = new NewsGetQuery();
		q.setId(999);
		// No user id is set here; news that doesn't exist fails with 10130.
		assertFalse(q.doGet());
		assertEquals(10130, q.getErrCode());
	}

	@Test
	public void searchNeedsAKeyword() throws Exception {
		NewsSearchQuery q = new NewsSearchQuery();
		// An empty keyword fails with 10132; a keyword with no match fails with 10133 rather than
		// giving an empty list.
		q.setKeyword("");
		assertFalse(q.doGet());
		assertEquals(10132, q.getErrCode());
		q = new NewsSearchQuery();
		q.setKeyword("邮轮");
		assertTrue(q.doGet());
		assertEquals(2, items(q).length());
		q = new NewsSearchQuery();
		q.setKeyword("nothing like this");
		assertFalse(q.doGet());
		assertEquals(10133, q.getErrCode());
	}

	@Test
	public void registerThenLogin() throws Exception {
		UserRegisterQuery r = new UserRegisterQuery();
		r.setMail("new@news-site.example");
		r.setPassword("secret1");
		assertTrue(r.doPost());
		r = new UserRegisterQuery();
		r.setMail(MAIL);
		r.setPassword("x");
		assertFalse(r.doPost());
		// The existing mail is refused with 10102 even though the password is a single character.
		assertEquals(10102, r.getErrCode());
		// Login codes: a wrong password for a known mail gives 10117, an unknown mail 10113.
		UserLoginQuery q = login("new@news-site.example", "secret2");
		assertFalse(q.doPost());
		assertEquals(10117, q.getErrCode());
		q = login("nobody@news-site.example", "secret1");
		assertFalse(q.doPost());
		assertEquals(10113, q.getErrCode());
		q = login("new@news-site.example", "secret1");
		assertTrue(q.doPost());
		assertEquals("new@news-site.example", items(q).getJSONObject(0).getString("Mail"));
		// After login the query still returns the password it was sent with.
		assertEquals("secret1", q.getPassword());
	}

	@Test
	public void profilePhotoIsUploadedAndServed() throws Exception {
		File f = new File(Configuration.cacheDir(), "me.png");
		FileOutputStream out = new FileOutputStream(f);
		// Seven bytes are written, so the copy served back below must also be seven bytes long.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		out.close();
		UserProfileUpdateQuery q = new UserProfileUpdateQuery();
		q.setUserid(1);
		q.setPassword("td123456");
		q.setNickname("新昵称");
		q.setPhoto(f.getPath());
		assertTrue(q.doPost());
		String photo = items(q).getJSONObject(0).getString("Photo");
		// The server answers with a URL on its own base, which staticQuery then downloads into its
		// cache.
		assertTrue(photo.startsWith(server.url()) && photo.endsWith(".png"));
		staticQuery s = new staticQuery(false, false);
		s.setUrl(photo);
		assertTrue(s.doGet());
		assertEquals(7, new File(s.getFullCachedPath()).length());
		// A download cut off in its body leaves no file that a forceCache query would take as whole.
		final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					Socket c = cut.accept();
					// The header promises 9999 body bytes but only four follow, so the client
					// never gets a whole body.
					c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9999\r\n\r\n0123".getBytes());
					Thread.sleep(500);
					// Linger on with a zero timeout makes close() reset the connection instead of
					// ending it normally, so the client's read fails with an error.
					c.setSoLinger(true, 0);
					c.close();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}.start();
		s = new staticQuery(true);
		s.setUrl("http://127.0.0.1:" + cut.getLocalPort() + "/img/cut.png");
		// The short download must fail and leave no file at the cache path.
		assertFalse(s.doGet());
		assertFalse(new File(s.getFullCachedPath()).exists());
		// The listening socket is closed only after the query, because the thread accepts on it.
		cut.close();
		q = new UserProfileUpdateQuery();
		q.setUserid(1);
		q.setPassword("wrong");
		assertFalse(q.doPost());
		// A wrong password refuses the profile update with 10312.
		assertEquals(10312, q.getErrCode());
	}

	@Test
	public void favouritesAddListDelete() throws Exception {
		UserFavoriteAddQuery a = new UserFavoriteAddQuery();
		a.setUserid(1);
		// Two ids in one comma-separated string add two favourites; their Ids come back in order
		// and are joined the same way for the delete below.
		a.setNewsid("13,14");
		assertTrue(a.doPost());
		String ids = items(a).getJSONObject(0).getInt("Id") + "," + items(a).getJSONObject(1).getInt("Id");
		a = new UserFavoriteAddQuery();
		a.setUserid(1);
		// Adding news 13 again, this time through the int setter, fails with 10301.
		a.setNewsid(13);
		assertFalse(a.doPost());
		assertEquals(10301, a.getErrCode());
		UserFavoriteListQuery l = new UserFavoriteListQuery();
		l.setUserid(1);
		assertTrue(l.doGet());
		// Three favourites: the seed one for news 17 plus the two just added.
		assertEquals(3, items(l).length());
		UserFavoriteDeleteQuery d = new UserFavoriteDeleteQuery();
		d.setUserid(1);
		d.setFavids(ids);
		assertTrue(d.doPost());
		d = new UserFavoriteDeleteQuery();
		d.setUserid(1);
		d.setFavids(ids);
		// Deleting the same ids a second time fails with 10304, which shows the first delete
		// removed them.
		assertFalse(d.doPost());
		assertEquals(10304, d.getErrCode());
		l = new UserFavoriteListQuery();
		l.setUserid(1);
		assertTrue(l.doGet());
		// Only the seed favourite for news 17 is left.
		assertEquals(17, items(l).getJSONObject(0).getInt("NewsId"));
	}

	private static CommentPostQuery comment(int userid, int responseId, String content) {
		CommentPostQuery q = new CommentPostQuery();
		q.setNewsid("14");
		q.setUserid(userid);
		// An empty name is sent; for user 0 the server puts its own default name on the comment,
		// as the reply check below shows.
		q.setName("");
		q.setResponseId(responseId);
		q.setContent(content);
		return q;
	}

	@Test
	public void commentPostAndReply() throws Exception {
		// Empty content fails with 10120 and one-character content with 10121, both before user or
		// reply are looked at.
		CommentPostQuery q = comment(0, 0, "");
		assertFalse(q.doPost());
		assertEquals(10120, q.getErrCode());
		q = comment(0, 0, "好");
		assertFalse(q.doPost());
		assertEquals(10121, q.getErrCode());
		q = comment(1, 0, "第一条评论");
		assertTrue(q.doPost());
		int first = items(q).getJSONObject(0).getInt("Id");
		// User 0 replies to the new comment; the reply shows 网友 as its author and embeds the
		// replied comment with user 1's name 旅讯读者.
		q = comment(0, first, "回复一下");
		assertTrue(q.doPost());
		JSONObject reply = items(q).getJSONObject(0);
		assertEquals("网友", reply.getString("UserName"));
		assertEquals("旅讯读者", reply.getJSONObject("RespondItem").getString("UserName"));
		CommentGetQuery g = new CommentGetQuery();
		g.setId(first);
		assertTrue(g.doGet());
		assertEquals("第一条评论", items(g).getJSONObject(0).getString("Content"));
		UserCommentListQuery l = new UserCommentListQuery();
		l.setUserid(1);
		assertTrue(l.doGet());
		assertEquals("酒店数字化改造进入深水区", items(l).getJSONObject(0).getString("NewsTitle"));
	}

	@Test
	public void messagesListAndDelete() throws Exception {
		UserMessageListQuery l = new UserMessageListQuery();
		l.setUserid(1);
		assertTrue(l.doGet());
		// The seed user has two messages; deleting message 1 twice makes the second delete fail
		// with 10321.
		assertEquals(2, items(l).length());
		UserMessageDeleteQuery d = new UserMessageDeleteQuery();
		d.setUserid(1);
		d.setMsgids("1");
		assertTrue(d.doPost());
		d = new UserMessageDeleteQuery();
		d.setUserid(1);
		d.setMsgids("1");
		assertFalse(d.doPost());
		assertEquals(10321, d.getErrCode());
		l = new UserMessageListQuery();
		l.setUserid(1);
		// Page 2 at the default page size is past the end and fails with 10134, the same code as a
		// news page past its end.
		l.setIndex(2);
		assertFalse(l.doGet());
		assertEquals(10134, l.getErrCode());
	}

	@Test
	public void feedbackPwdresetVercheck() throws Exception {
		ServiceFeedbackQuery f = new ServiceFeedbackQuery();
		// A feedback with neither mail nor content fails with 10143.
		assertFalse(f.doPost());
		assertEquals(10143, f.getErrCode());
		f = new ServiceFeedbackQuery();
		f.setMail(MAIL);
		f.setContent("很好用");
		assertTrue(f.doPost());
		ServicePwdresetQuery p = new ServicePwdresetQuery();
		p.setMail("nobody@news-site.example");
		assertFalse(p.doPost());
		assertEquals(10155, p.getErrCode());
		p = new ServicePwdresetQuery();
		p.setMail(MAIL);
		assertTrue(p.doPost());
		ServiceVercheckQuery v = new ServiceVercheckQuery();
		// Version 1.0 gets a result with a non-empty Link, while 1.1 fails with 10151.
		v.setVer("1.0");
		assertTrue(v.doPost());
		assertTrue(items(v).getJSONObject(0).getString("Link").length() > 0);
		v = new ServiceVercheckQuery();
		v.setVer("1.1");
		assertFalse(v.doPost());
		assertEquals(10151, v.getErrCode());
	}

	@Test
	public void downloadIsReadBackOffline() throws Exception {
		NewsDownloadQuery d = new NewsDownloadQuery();
		d.setTypelist("hotel");
		d.setIndex(1);
		d.setSize(10);
		assertTrue(d.doGet());
		assertEquals(0, d.getErrCode());
		// The downloaded result is stored as the offline data for hotel before the server is cut
		// off.
		Configuration.writeOfflineData("hotel", d.getResultObj());
		// Nothing answers on loopback port 9, so the list below must come from the offline copy,
		// which getRespMessage reports as "from offline".
		appQuery.setServerUrl("http://127.0.0.1:9");
		// Page 2 of size 3 starts at the fourth offline item, Id 16, and list items come without
		// their Content field.
		NewsListQuery q = list("hotel", 2, 3, null);
		assertTrue(q.doGet());
		assertEquals("from offline", q.getRespMessage());
		assertEquals(16, items(q).getJSONObject(0).getInt("Id"));
		assertFalse(items(q).getJSONObject(0).has("Content"));
		// NewsGet for 14 also reads the offline copy and keeps the full Content.
		NewsGetQuery g = new NewsGetQuery();
		g.setId(14);
		assertTrue(g.doGet());
		assertTrue(items(g).getJSONObject(0).getString("Content").startsWith("<p>"));
	}
}
