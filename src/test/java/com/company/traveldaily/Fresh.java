package com.company.traveldaily;

import java.lang.reflect.Field;

import com.company.traveldaily.state.State;
import com.company.traveldaily.utils.Configuration;

/**
 * Test support: forgets the process-wide state that the app keeps in statics (the storage root,
 * which Robolectric gives anew to each test, and the State singleton), as a new process would.
 */
public class Fresh {
	public static void process() {
		set(Configuration.class, "appRoot");
		set(State.class, "state");
	}

	private static void set(Class<?> cls, String name) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
