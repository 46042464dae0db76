package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: launches the manifest's MAIN/LAUNCHER Activity as a launcher does, lets its
 * start-up run, then prints the texts the screen shows and writes the window to target/start.png.
 * The host settings point at the host stand-in (stubs/hoststandin), started on a free port of this machine, so no
 * server of the app's maker is contacted. Run with the README's start command (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {
	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		hoststandin.HostStandIn host = hoststandin.HostStandIn.start(0);
		write(context, "hostlist.txt", host.address());
		write(context, "recentHttp.txt", "http");
		write(context, "nextserver.txt", "0");
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The manifest's launch intent names the launcher Activity, as a home screen would start
		// it.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Set with -Dstart.seconds; 10 by default.
		long seconds = Long.getLong("start.seconds", 10);
		// The loop runs on wall-clock time. Each round advances the main looper 100 ms and sleeps
		// 100 ms, so background start-up work can finish.
		for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// the package check (BusDataClient.fetchDownloadParameters) cleared the route data when the config was fetched:
		// load the installed data set again, as WaitForDBInitialTask does
		com.calretro.busquery.dbinfo.ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), "Zh_tw");
		// Initialisation finishes in the background. This waits at most 100 × 20 ms = 2 s and goes
		// on even if it is still not done.
		for (int i = 0; i < 100 && !com.calretro.busquery.dbinfo.ReadBusInfoDB.isInitialized(); i++)
			Thread.sleep(20);
		System.out.println("== host stand-in on " + host.address() + "; route data loaded again: "
				+ com.calretro.busquery.dbinfo.ReadBusInfoDB.allRouteIdList.size() + " routes");
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getName() + ": " + activity.getTitle());
		printTexts(root);
		// The window must be laid out by now. A zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target/ has to exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== window drawn to target/start.png");
	}

	static void write(android.content.Context context, String name, String line) throws java.io.IOException {
		try (FileOutputStream out = new FileOutputStream(new java.io.File(context.getFilesDir(), name))) {
			// One line with a trailing newline, in UTF-8.
			out.write((line + "\n").getBytes("UTF-8"));
		}
	}

	/**
	 * isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
	 * skipped.
	 */
	private static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
