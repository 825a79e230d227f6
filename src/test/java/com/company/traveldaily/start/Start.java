package com.company.traveldaily.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs StartRun, which launches the app under Robolectric, its host, as a user would.
 * Run with `mvn -q test-compile exec:java`.
 */
public class Start {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(StartRun.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		// Robolectric's main-thread pool never ends by itself.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
