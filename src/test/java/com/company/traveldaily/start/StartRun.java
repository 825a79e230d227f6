package com.company.traveldaily.start;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.company.traveldaily.R;
import com.company.traveldaily.ServerRule;
import com.company.traveldaily.Ui;

/**
 * Launches the app through the manifest's launcher against the server replacement: the guide on
 * a first start, then the home screen. Prints the texts of each screen and saves a screenshot of
 * each under target/screens. Named so that surefire does not pick it up; Start runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
	@Rule
	public ServerRule server = new ServerRule();

	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		Activity guide = show(launch, "guide");
		guide.findViewById(R.id.button1).performClick();
		show(shadowOf(guide).getNextStartedActivity(), "home");
	}

	private static Activity show(Intent intent, String name) throws Exception {
		Activity a = Ui.start(intent);
		Ui.settle();
		View root = a.getWindow().getDecorView();
		System.out.println("== " + name + ": " + a.getClass().getSimpleName());
		System.out.print(Ui.texts(root));
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return a;
	}
}
