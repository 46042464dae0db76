package com.calretro.busquerysystematl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// J13 "download DB": a downloaded data set is copied in only when its line counts equal its routecount.txt
@RunWith(RobolectricTestRunner.class)
public class DownloadedDBCheckTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadedDataSetMustMatchItsRouteCount() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		String downloaded = tmp.newFolder("download").getCanonicalPath();
		// The shipped set unpacked as it is, whose line counts match its routecount.txt.
		DBResource.extractZipFile(context, "bustaipeidb", downloaded);
		// Only a data set marked new on the server is checked, so this marking makes the check
		// run.
		Config.updateDBStatus(new JSONArray("[\"bustaipeidb\"]"), "1");
		try {
			assertTrue(SettingActivity.isValidDownloadedDB(downloaded));

			// one stop line more than the count the server wrote
			Files.write(new File(downloaded, "bustaipeidb/stop").toPath(), "1,9,tpe10723,tpe1009_107231,tpe1009\n".getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.APPEND);
			assertFalse(SettingActivity.isValidDownloadedDB(downloaded));

			// a data set the server did not mark as new is not checked
			Config.clearDBStatus();
			assertTrue(SettingActivity.isValidDownloadedDB(downloaded));
		} finally {
			// The status is static; clearing it here keeps other tests from seeing bustaipeidb
			// marked.
			Config.clearDBStatus();
		}
	}
}
