package com.company.traveldaily;

import org.junit.rules.ExternalResource;

import com.company.traveldaily.query.base.appQuery;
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

	public String url() {
		return "http://127.0.0.1:" + port;
	}
}
