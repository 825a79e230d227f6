package com.company.traveldaily;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void runs() throws Exception {
		assertEquals(1, new JSONObject("{\"a\":1}").getInt("a"));
		assertEquals("环球旅讯", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
