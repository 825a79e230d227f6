/* The replacement of the app's JSON server (stubs/server): own code, for tests and for running the app here. */
package com.company.traveldaily.stubserver;

import com.company.traveldaily.query.base.errCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replacement of the app's JSON server, for tests and for running the app here. It answers
 * every path the query classes call with the {Code, Message, Count, Items} envelope (a bare
 * array for /news/download/), working from the seed data in stubserver/data.json and from the
 * requests; what requests create (users, favourites, comments, uploads) lives in memory for the
 * run. Images are served from stubserver/img/ and uploaded photos from /upload/. It binds to
 * 127.0.0.1 only. Run it alone with main (port argument, default 8080).
 */
public class StubServer implements HttpHandler {

	/** The app's lists test 10134 for "no more items"; errCode has no constant for it. */
	static final int E_NO_MORE = 10134;
	/** Article links of this form open the app's own detail page (TimelineFragment). */
	static final String ARTICLE_URL = "http://www.news-site.example/article/";

	private HttpServer http;
	private ExecutorService pool;
	private String base;
	private Map<String, Object> version;
	private List<Map<String, Object>> news, users, messages, favorites, comments, interests;
	private final List<Map<String, Object>> feedbacks = new ArrayList<Map<String, Object>>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer s = new StubServer();
		port = s.start(port);
		System.out.println("StubServer: http://127.0.0.1:" + port + "/");
		Thread.currentThread().join();
	}

	/** Starts on 127.0.0.1 at port (0 = a free port) and returns the port. */
	public int start(int port) throws IOException {
		load();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.start();
		port = http.getAddress().getPort();
		base = "http://127.0.0.1:" + port;
		return port;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	@SuppressWarnings("unchecked")
	private void load() throws IOException {
		Map<String, Object> d = (Map<String, Object>) Json.parse(new String(resource("data.json"), "UTF-8"));
		version = (Map<String, Object>) d.get("Version");
		news = (List<Map<String, Object>>) d.get("News");
		users = (List<Map<String, Object>>) d.get("Users");
		messages = (List<Map<String, Object>>) d.get("Messages");
		favorites = (List<Map<String, Object>>) d.get("Favorites");
		comments = (List<Map<String, Object>>) d.get("Comments");
		interests = (List<Map<String, Object>>) d.get("Interests");
		sortDesc(news, "PublishTime");
		for (Map<String, Object> a : news) {
			if (!a.containsKey("TitleImage"))
				a.put("TitleImage", "/img/news.png");
			if (!a.containsKey("Source"))
				a.put("Source", "环球旅讯");
			if ("timeline".equals(a.get("Type"))) {
				a.put("PublishDate", a.get("PublishTime"));
				if (!a.containsKey("Url"))
					a.put("Url", ARTICLE_URL + a.get("Id") + ".html");
			}
		}
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name);
		if (in == null)
			return null;
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/img/") || path.startsWith("/upload/")) {
				byte[] data;
				synchronized (this) {
					data = path.startsWith("/img/") ? resource(path.substring(1)) : uploads.get(path);
				}
				if (data == null)
					send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
				else
					send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", data);
				return;
			}
			Map<String, String> p = params(ex);
			Object res;
			synchronized (this) {
				res = route(path.endsWith("/") ? path : path + "/", p);
			}
			if (res == null)
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			else
				send(ex, 200, "application/json; charset=utf-8", Json.write(res).getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Query string and form body, both UTF-8 url-encoded. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parseForm(p, ex.getRequestURI().getRawQuery());
		if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
			parseForm(p, new String(readAll(ex.getRequestBody()), "UTF-8"));
		return p;
	}

	private static void parseForm(Map<String, String> p, String s) throws IOException {
		if (s == null || s.length() == 0)
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private Object route(String path, Map<String, String> p) {
		switch (path) {
		case "/news/list/": return newsList(p, false);
		case "/news/listupdate/": return newsList(p, true);
		case "/news/listtop/": return listTop(p);
		case "/news/summit/": return page(listItems(masked(typeItems("summit"), p)), p, 15, E_NO_MORE);
		case "/news/get/": return newsGet(p);
		case "/news/search/": return search(p);
		case "/news/download/": return download(p);
		case "/user/register/": return register(p);
		case "/user/login/": return login(p);
		case "/user/otherlogin/": return otherLogin(p);
		case "/user/logout/": return find(users, num(p, "id")) == null ? err(errCode.E_GLOBAL_BAD_PARAM) : env(0, null, new ArrayList<Object>());
		case "/user/profile/update/": return profileUpdate(p);
		case "/user/favorite/add/": return favoriteAdd(p);
		case "/user/favorite/list/": return favoriteList(p);
		case "/user/favorite/delete/": return delete(favorites, p, "favids", errCode.E_FAVORITE_DELETE_FAIL);
		case "/user/comment/list/": return commentList(p);
		case "/user/message/list/": return messageList(p);
		case "/user/message/delete/": return delete(messages, p, "msgids", errCode.E_MESSAGE_NOT_EXISTS);
		case "/comment/post/": return commentPost(p);
		case "/comment/get/": return commentGet(p);
		case "/author/get/": return authorGet(p);
		case "/interest/list/": return interestList(p);
		case "/interest/go/": return interestGo(p);
		case "/timeline/list/": return page(listItems(typeItems("timeline")), p, 10, errCode.E_NEWS_NO_CONTENT);
		case "/service/feedback/": return feedback(p);
		case "/service/pwdreset/": return pwdReset(p);
		case "/service/vercheck/": return verCheck(p);
		default: return null;
		}
	}

	// ---- helpers ----

	private static Map<String, Object> env(int code, String msg, List<?> items) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Code", code);
		m.put("Message", msg != null ? msg : code == 0 ? "OK" : code == E_NO_MORE ? "没有更多内容" : errCode.ErrMsg(code));
		m.put("Count", items.size());
		m.put("Items", items);
		return m;
	}

	private static Map<String, Object> err(int code) {
		return env(code, null, new ArrayList<Object>());
	}

	private static Map<String, Object> one(Map<String, Object> item) {
		return env(0, null, Collections.singletonList(item));
	}

	/** A parameter's text; absent and "null" (a null the app added) give "". */
	private static String str(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null || v.equals("null") ? "" : v.trim();
	}

	private static int num(Map<String, String> p, String k) {
		return toInt(str(p, k), 0);
	}

	private static int toInt(Object o, int def) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		try {
			return Integer.parseInt(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Set<Integer> ids(String csv) {
		Set<Integer> s = new HashSet<Integer>();
		for (String t : csv.split(",")) {
			int v = toInt(t, 0);
			if (v != 0)
				s.add(v);
		}
		return s;
	}

	private static int id(Map<String, Object> o) {
		return toInt(o.get("Id"), 0);
	}

	private static Map<String, Object> find(List<Map<String, Object>> l, int id) {
		for (Map<String, Object> o : l)
			if (id(o) == id)
				return o;
		return null;
	}

	private static List<Map<String, Object>> where(List<Map<String, Object>> l, String key, Object v) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> o : l)
			if (String.valueOf(v).equals(String.valueOf(o.get(key))))
				r.add(o);
		return r;
	}

	private static int nextId(List<Map<String, Object>> l) {
		int m = 0;
		for (Map<String, Object> o : l)
			m = Math.max(m, id(o));
		return m + 1;
	}

	private static void sortDesc(List<Map<String, Object>> l, final String key) {
		Collections.sort(l, new java.util.Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return String.valueOf(b.get(key)).compareTo(String.valueOf(a.get(key)));
			}
		});
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** A deep copy in which the server's own paths (/img/, /upload/) become absolute URLs. */
	@SuppressWarnings("unchecked")
	private Object abs(Object v) {
		if (v instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
				m.put(e.getKey(), abs(e.getValue()));
			return m;
		}
		if (v instanceof List) {
			List<Object> l = new ArrayList<Object>();
			for (Object o : (List<Object>) v)
				l.add(abs(o));
			return l;
		}
		if (v instanceof String && (((String) v).startsWith("/img/") || ((String) v).startsWith("/upload/")))
			return base + v;
		return v;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> copy(Map<String, Object> o) {
		return (Map<String, Object>) abs(o);
	}

	/** One page: index counts from 1; an empty page is emptyCode on page 1, else 10134. */
	private Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> p, int defSize, int emptyCode) {
		int index = Math.max(1, num(p, "index"));
		int size = num(p, "size") > 0 ? num(p, "size") : defSize;
		List<Map<String, Object>> sel = new ArrayList<Map<String, Object>>();
		for (int i = (index - 1) * size; i < all.size() && sel.size() < size; i++)
			sel.add(all.get(i));
		if (sel.isEmpty())
			return err(index > 1 ? E_NO_MORE : emptyCode);
		return env(0, null, sel);
	}

	// ---- news ----

	/** The articles of a type, newest first: "today" is every article, "headline" the top ones; null for an unknown type. */
	private List<Map<String, Object>> typeItems(String type) {
		if (type.equals("today"))
			return new ArrayList<Map<String, Object>>(news);
		if (type.equals("headline"))
			return where(news, "Top", 1);
		List<Map<String, Object>> r = where(news, "Type", type);
		return r.isEmpty() ? null : r;
	}

	private List<Map<String, Object>> masked(List<Map<String, Object>> l, Map<String, String> p) {
		Set<Integer> mask = ids(str(p, "maskid"));
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : l)
			if (!mask.contains(id(a)))
				r.add(a);
		return r;
	}

	private List<Map<String, Object>> listItems(List<Map<String, Object>> l) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : l) {
			Map<String, Object> o = copy(a);
			o.remove("Content");
			o.remove("Related");
			r.add(o);
		}
		return r;
	}

	/** An article with everything /news/get/ gives: body, the user's FavoriteId, comments, related articles. */
	private Map<String, Object> fullItem(Map<String, Object> a, int userid) {
		Map<String, Object> o = copy(a);
		o.remove("Related");
		int fav = 0;
		for (Map<String, Object> f : where(favorites, "NewsId", id(a)))
			if (userid > 0 && toInt(f.get("UserId"), 0) == userid)
				fav = id(f);
		o.put("FavoriteId", fav);
		List<Map<String, Object>> cl = where(comments, "NewsId", id(a));
		sortDesc(cl, "PostTime");
		List<Object> cs = new ArrayList<Object>();
		for (Map<String, Object> c : cl)
			cs.add(commentItem(c));
		o.put("CommentList", cs);
		List<Map<String, Object>> rel = new ArrayList<Map<String, Object>>();
		if (a.get("Related") instanceof List) {
			for (Object r : (List<?>) a.get("Related"))
				if (find(news, toInt(r, 0)) != null)
					rel.add(find(news, toInt(r, 0)));
		} else {
			for (Map<String, Object> r : where(news, "Type", a.get("Type")))
				if (r != a && rel.size() < 3)
					rel.add(r);
		}
		List<Object> rl = new ArrayList<Object>();
		for (Map<String, Object> r : rel) {
			Map<String, Object> x = new LinkedHashMap<String, Object>();
			x.put("Id", id(r));
			x.put("Name", r.get("Title"));
			rl.add(x);
		}
		o.put("RelationalList", rl);
		return o;
	}

	private Map<String, Object> newsList(Map<String, String> p, boolean update) {
		List<Map<String, Object>> l = typeItems(str(p, "type"));
		if (l == null)
			return err(errCode.E_NEWS_TYPE_NOT_FOUND);
		if (update) {
			// listupdate: only what was published after lastUpdate (milliseconds)
			long ms = 0;
			try {
				ms = Long.parseLong(str(p, "lastUpdate"));
			} catch (NumberFormatException e) {
			}
			String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
			List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : l)
				if (String.valueOf(a.get("PublishTime")).compareTo(since) > 0)
					r.add(a);
			l = r;
		}
		return page(listItems(masked(l, p)), p, 15, errCode.E_NEWS_NO_CONTENT);
	}

	private Map<String, Object> listTop(Map<String, String> p) {
		List<Map<String, Object>> l = typeItems(str(p, "type"));
		if (l == null)
			return err(errCode.E_NEWS_TYPE_NOT_FOUND);
		return page(listItems(masked(where(l, "Top", 1), p)), p, 5, errCode.E_NEWS_NO_CONTENT);
	}

	private Map<String, Object> newsGet(Map<String, String> p) {
		Map<String, Object> a = find(news, num(p, "id"));
		if (a == null)
			return err(errCode.E_NEWS_NOT_FOUND);
		return one(fullItem(a, num(p, "userid")));
	}

	private Map<String, Object> search(Map<String, String> p) {
		String k = str(p, "keyword").toLowerCase();
		if (k.length() == 0)
			return err(errCode.E_NEWS_NO_KEYWORD);
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : news)
			if (String.valueOf(a.get("Title")).toLowerCase().contains(k) || String.valueOf(a.get("Summary")).toLowerCase().contains(k))
				r.add(a);
		return page(listItems(r), p, 20, errCode.E_NEWS_NO_CONTENT);
	}

	/** A bare array, one [type, top items, full items of the page] per type of typelist. */
	private List<Object> download(Map<String, String> p) {
		List<Object> r = new ArrayList<Object>();
		for (String t : str(p, "typelist").split(",")) {
			List<Map<String, Object>> l = t.length() == 0 ? null : typeItems(t);
			if (l == null)
				l = new ArrayList<Map<String, Object>>();
			List<Object> full = new ArrayList<Object>();
			for (Object a : (List<?>) page(masked(l, p), p, 15, 0).get("Items"))
				full.add(fullItem((Map<String, Object>) a, 0));
			List<Object> entry = new ArrayList<Object>();
			entry.add(t);
			entry.add(listItems(where(l, "Top", 1)));
			entry.add(full);
			r.add(entry);
		}
		return r;
	}

	// ---- users ----

	private Map<String, Object> userItem(Map<String, Object> u) {
		Map<String, Object> o = copy(u);
		o.remove("Password");
		o.remove("Platform");
		o.remove("Uuid");
		int uid = id(u);
		List<Map<String, Object>> msgs = where(messages, "UserId", uid);
		o.put("CommentCount", where(comments, "UserId", uid).size());
		o.put("MessageCount", msgs.size());
		o.put("MessageNewCount", msgs.size() - where(msgs, "Read", true).size());
		o.put("FavoriteCount", where(favorites, "UserId", uid).size());
		return o;
	}

	private Map<String, Object> userByMail(String mail) {
		for (Map<String, Object> u : users)
			if (mail.length() > 0 && mail.equalsIgnoreCase(String.valueOf(u.get("Mail"))))
				return u;
		return null;
	}

	private Map<String, Object> register(Map<String, String> p) {
		String mail = str(p, "mail");
		if (mail.length() == 0)
			return err(errCode.E_REGISTER_NO_MAIL);
		if (mail.indexOf('@') <= 0)
			return err(errCode.E_REGISTER_BAD_MAIL);
		if (userByMail(mail) != null)
			return err(errCode.E_REGISTER_MAIL_EXISTS);
		if (str(p, "password").length() == 0)
			return err(errCode.E_GLOBAL_BAD_PARAM);
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("Id", nextId(users));
		u.put("Mail", mail);
		u.put("Password", str(p, "password"));
		u.put("Nickname", mail.substring(0, mail.indexOf('@')));
		users.add(u);
		return one(userItem(u));
	}

	private Map<String, Object> login(Map<String, String> p) {
		String mail = str(p, "mail");
		if (mail.length() == 0)
			return err(errCode.E_LOGIN_NO_MAIL);
		Map<String, Object> u = userByMail(mail);
		if (u == null)
			return err(errCode.E_LOGIN_MAIL_NOT_FOUND);
		if (!str(p, "password").equalsIgnoreCase(String.valueOf(u.get("Password"))))
			return err(errCode.E_LOGIN_WRONG_PASSWORD);
		return one(userItem(u));
	}

	/** Third-party login: the account of (platform, uuid), made on the first login. */
	private Map<String, Object> otherLogin(Map<String, String> p) {
		int platform = num(p, "platform");
		String uuid = str(p, "uuid");
		if (platform <= 0 || uuid.length() == 0)
			return err(errCode.E_LOGIN_BAD_INFO);
		for (Map<String, Object> u : where(users, "Uuid", uuid))
			if (toInt(u.get("Platform"), 0) == platform)
				return one(userItem(u));
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("Id", nextId(users));
		u.put("Mail", "");
		u.put("Platform", platform);
		u.put("Uuid", uuid);
		u.put("Name", str(p, "username"));
		u.put("Nickname", str(p, "nickname"));
		u.put("Intro", str(p, "intro"));
		if (str(p, "photo").length() > 0)
			u.put("Photo", str(p, "photo"));
		users.add(u);
		return one(userItem(u));
	}

	/** Nickname, intro and the photo (its bytes Base64-encoded in the photo field). */
	private Map<String, Object> profileUpdate(Map<String, String> p) {
		Map<String, Object> u = find(users, num(p, "userid"));
		if (u == null)
			return err(errCode.E_USER_QUERY_FAIL);
		if (u.containsKey("Password") && !str(p, "password").equalsIgnoreCase(String.valueOf(u.get("Password"))))
			return err(errCode.E_USER_UPDATE_FAIL);
		if (p.containsKey("nickname"))
			u.put("Nickname", str(p, "nickname"));
		if (p.containsKey("intro"))
			u.put("Intro", str(p, "intro"));
		if (str(p, "photo").length() > 0) {
			byte[] img;
			try {
				img = Base64.getMimeDecoder().decode(str(p, "photo"));
			} catch (IllegalArgumentException e) {
				return err(errCode.E_USER_UPLOAD_PHOTO);
			}
			if (img.length == 0)
				return err(errCode.E_USER_UPLOAD_PHOTO);
			boolean png = img.length > 3 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
			String path = "/upload/" + (uploads.size() + 1) + (png ? ".png" : ".jpg");
			uploads.put(path, img);
			u.put("Photo", path);
		}
		return one(userItem(u));
	}

	private Map<String, Object> favItem(Map<String, Object> f) {
		Map<String, Object> a = find(news, toInt(f.get("NewsId"), 0));
		Map<String, Object> o = copy(f);
		o.put("Title", a.get("Title"));
		o.put("Summary", a.get("Summary"));
		o.put("PublishTime", a.get("PublishTime"));
		o.put("TitleImage", abs(a.get("TitleImage")));
		return o;
	}

	/** newsid may be a comma list; 10301 when all were there already, with those favourites (the article page keeps their Id). */
	private Map<String, Object> favoriteAdd(Map<String, String> p) {
		int uid = num(p, "userid");
		if (find(users, uid) == null)
			return err(errCode.E_GLOBAL_BAD_PARAM);
		List<Map<String, Object>> mine = where(favorites, "UserId", uid);
		List<Object> added = new ArrayList<Object>();
		List<Object> existing = new ArrayList<Object>();
		for (int nid : ids(str(p, "newsid"))) {
			if (find(news, nid) == null)
				continue;
			if (!where(mine, "NewsId", nid).isEmpty()) {
				existing.add(favItem(where(mine, "NewsId", nid).get(0)));
				continue;
			}
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("Id", nextId(favorites));
			f.put("UserId", uid);
			f.put("NewsId", nid);
			f.put("CreateTime", now());
			favorites.add(f);
			added.add(favItem(f));
		}
		if (added.isEmpty())
			return existing.isEmpty() ? err(errCode.E_FAVORITE_DOC_NOT_EXISTS) : env(errCode.E_FAVORITE_EXISTS, null, existing);
		return env(0, null, added);
	}

	private Map<String, Object> favoriteList(Map<String, String> p) {
		List<Map<String, Object>> l = where(favorites, "UserId", num(p, "userid"));
		sortDesc(l, "CreateTime");
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : l)
			r.add(favItem(f));
		return page(r, p, 10, errCode.E_FAVORITE_EMPTY);
	}

	/** Deletes the user's entries whose Id is in the comma list p[key]; noneCode when none was found. */
	private Map<String, Object> delete(List<Map<String, Object>> l, Map<String, String> p, String key, int noneCode) {
		int uid = num(p, "userid");
		Set<Integer> del = ids(str(p, key));
		List<Map<String, Object>> gone = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> o : l)
			if (toInt(o.get("UserId"), 0) == uid && del.contains(id(o)))
				gone.add(o);
		if (gone.isEmpty())
			return err(noneCode);
		l.removeAll(gone);
		return env(0, null, new ArrayList<Object>());
	}

	private Map<String, Object> messageList(Map<String, String> p) {
		List<Map<String, Object>> l = where(messages, "UserId", num(p, "userid"));
		if (num(p, "folder") > 0)
			l = where(l, "Folder", num(p, "folder"));
		sortDesc(l, "SendTime");
		Map<String, Object> r = page(l, p, 10, errCode.E_MESSAGE_EMPTY);
		List<Object> out = new ArrayList<Object>();
		for (Object m : (List<?>) r.get("Items")) {
			((Map<String, Object>) m).put("Read", true);
			out.add(copy((Map<String, Object>) m));
		}
		r.put("Items", out);
		return r;
	}

	// ---- comments, authors ----

	/** A comment with the poster's photo (User) and, for a reply, the comment answered (RespondItem). */
	private Map<String, Object> commentItem(Map<String, Object> c) {
		Map<String, Object> o = copy(c);
		Map<String, Object> u = find(users, toInt(c.get("UserId"), 0));
		if (u != null) {
			Map<String, Object> x = new LinkedHashMap<String, Object>();
			x.put("Id", id(u));
			x.put("Nickname", u.get("Nickname"));
			x.put("Photo", abs(u.get("Photo")));
			o.put("User", x);
		}
		Map<String, Object> r = find(comments, toInt(c.get("RespondId"), 0));
		if (r != null)
			o.put("RespondItem", copy(r));
		return o;
	}

	private Map<String, Object> commentList(Map<String, String> p) {
		List<Map<String, Object>> l = where(comments, "UserId", num(p, "userid"));
		sortDesc(l, "PostTime");
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : l) {
			Map<String, Object> o = commentItem(c);
			Map<String, Object> a = find(news, toInt(c.get("NewsId"), 0));
			o.put("NewsTitle", a == null ? "" : a.get("Title"));
			r.add(o);
		}
		return page(r, p, 10, errCode.E_NEWS_NO_CONTENT);
	}

	/** A comment or, with responseId, a reply; the author of the comment answered gets a message. */
	private Map<String, Object> commentPost(Map<String, String> p) {
		Map<String, Object> a = find(news, num(p, "newsid"));
		if (a == null)
			return err(errCode.E_NEWS_NOT_FOUND);
		String content = str(p, "content");
		if (content.length() == 0)
			return err(errCode.E_COMMENT_NO_CONTENT);
		if (content.length() < 2)
			return err(errCode.E_COMMENT_SHORT_CONTENT);
		if (content.length() > 2000)
			return err(errCode.E_COMMENT_LONG_CONTENT);
		int uid = num(p, "userid");
		Map<String, Object> u = find(users, uid);
		int rid = num(p, "responseId");
		Map<String, Object> answered = find(comments, rid);
		if ((uid != 0 && u == null) || (rid != 0 && answered == null))
			return err(errCode.E_GLOBAL_BAD_PARAM);
		String name = str(p, "name");
		if (name.length() == 0)
			name = u != null ? String.valueOf(u.get("Nickname")) : "网友";
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("Id", nextId(comments));
		c.put("NewsId", id(a));
		c.put("UserId", uid);
		c.put("UserName", name);
		c.put("Content", content);
		c.put("PostTime", now());
		c.put("RespondId", rid);
		comments.add(c);
		int to = answered == null ? 0 : toInt(answered.get("UserId"), 0);
		if (to > 0 && to != uid) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("Id", nextId(messages));
			m.put("UserId", to);
			m.put("Folder", 1);
			m.put("Title", "评论有了回复");
			m.put("Content", name + " 回复了你的评论：" + content);
			m.put("SendTime", c.get("PostTime"));
			messages.add(m);
		}
		return one(commentItem(c));
	}

	private Map<String, Object> commentGet(Map<String, String> p) {
		Map<String, Object> c = find(comments, num(p, "id"));
		return c == null ? err(errCode.E_GLOBAL_BAD_PARAM) : one(commentItem(c));
	}

	/** The author of an article (id is the article's id); the app reads the name as "name". */
	private Map<String, Object> authorGet(Map<String, String> p) {
		Map<String, Object> a = find(news, num(p, "id"));
		if (a == null || !(a.get("Author") instanceof Map))
			return err(errCode.E_AUTHOR_NOT_FOUND);
		Map<String, Object> o = copy((Map<String, Object>) a.get("Author"));
		o.put("name", o.get("Name"));
		return one(o);
	}

	// ---- interests, services ----

	private Map<String, Object> interestList(Map<String, String> p) {
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> i : where(interests, "ClassName", str(p, "classname")))
			r.add(copy(i));
		return page(r, p, 5, errCode.E_NEWS_NO_CONTENT);
	}

	/** Counts the visit and gives the interest's Link. */
	private Map<String, Object> interestGo(Map<String, String> p) {
		Map<String, Object> i = find(interests, num(p, "id"));
		if (i == null)
			return err(errCode.E_GLOBAL_BAD_PARAM);
		i.put("Visits", toInt(i.get("Visits"), 0) + 1);
		return one(copy(i));
	}

	private Map<String, Object> feedback(Map<String, String> p) {
		String content = str(p, "content");
		String mail = str(p, "mail");
		if (content.length() == 0)
			return err(errCode.E_FEEDBACK_NO_CONTENT);
		if (content.length() < 2)
			return err(errCode.E_FEEDBACK_SHORT_CONTENT);
		if (content.length() > 2000)
			return err(errCode.E_FEEDBACK_LONG_CONTENT);
		if (mail.length() > 0 && mail.indexOf('@') <= 0)
			return err(errCode.E_FEEDBACK_BAD_MAIL);
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("Id", nextId(feedbacks));
		f.put("Mail", mail);
		f.put("Phone", str(p, "phone"));
		f.put("Content", content);
		f.put("PostTime", now());
		feedbacks.add(f);
		return env(0, "感谢您的反馈", Collections.singletonList(f));
	}

	private Map<String, Object> pwdReset(Map<String, String> p) {
		Map<String, Object> u = userByMail(str(p, "mail"));
		if (u == null || !u.containsKey("Password"))
			return err(errCode.E_FORGETPWD_MAIL_NOT_EXITS);
		return env(0, "重置密码的邮件已发送到 " + u.get("Mail"), new ArrayList<Object>());
	}

	/** Code 0 with the newer version's Content and Link when ver is older than the data's Ver. */
	private Map<String, Object> verCheck(Map<String, String> p) {
		String ver = str(p, "ver");
		if (ver.length() == 0)
			return err(errCode.E_VERCHECK_NO_CURRENT_VER);
		String[] a = String.valueOf(version.get("Ver")).split("\\.");
		String[] b = ver.split("\\.");
		int cmp = 0;
		for (int i = 0; cmp == 0 && i < Math.max(a.length, b.length); i++)
			cmp = Integer.compare(i < a.length ? toInt(a[i], 0) : 0, i < b.length ? toInt(b[i], 0) : 0);
		if (cmp <= 0)
			return err(errCode.E_VERCHECK_NO_NEWER_VER);
		return one(copy(version));
	}
}
