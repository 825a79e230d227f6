package com.company.traveldaily;

import org.junit.rules.ExternalResource;

import com.company.traveldaily.query.base.appQuery;
import com.company.traveldaily.query.user.UserLoginQuery;
import com.company.traveldaily.state.State;
import com.company.traveldaily.stubserver.StubServer;

/**
 * Test support: for each test, a fresh process state (Fresh) and the server replacement with its
 * seed data, started in-process on a free loopback port; the app's server setting points at it.
 * Use: {@code @Rule public ServerRule server = new ServerRule();}
 */
public class ServerRule extends ExternalResource {
	private StubServer server;
	private int port;

	@Override
	protected void before() throws Throwable {
		Fresh.process();
		server = new StubServer();
		port = server.start(0);
		appQuery.setServerUrl(url());
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Logs the seed account in. */
	public void logIn() throws Exception {
		logIn("reader@news-site.example", "td123456");
	}

	/**
	 * Logs in through UserLoginQuery and keeps the user as UserLoginActivity does, with the password
	 * that profile updates send.
	 */
	public void logIn(String mail, String password) throws Exception {
		UserLoginQuery q = new UserLoginQuery();
		q.setMail(mail);
		q.setPassword(password);
		if (!q.doPost() || !State.getInstance().onUserLogin(q.getResultObj().getJSONArray("Items").getJSONObject(0).put("Password", password)))
			throw new AssertionError("login failed: " + q.getErrCode());
		State.getInstance().getUser().setPassword(password);
	}

	public String url() {
		return "http://127.0.0.1:" + port;
	}
}
