package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquerysystematl.adaptor.AdaptorCarLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

import hoststandin.BusTimetable;
import hoststandin.HostStandIn;

// J8 driving log: yesterday's log of a bus of route 307 (a whole day, whatever the hour) lists each time it passed
// the stop, under the plate and "yesterday's driving log"; "other buses" lists the route's buses with their trips'
// departures that day. Expected values come from the host stand-in's timetable.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShowCarInfoLogTest {
	/**
	 * Returns the latest dialog once it holds the view listId. After 100 rounds it returns
	 * whatever was latest, which may be null or still the progress dialog.
	 */
	static AlertDialog waitForDialog(int listId) throws Exception {
		AlertDialog dialog = null;
		// the latest dialog is the progress dialog until the answer arrives
		for (int i = 0; i < 100 && (dialog == null || dialog.findViewById(listId) == null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		return dialog;
	}

	@Test
	public void yesterdaysDrivingLogOfPlateAndTheRoutesOtherBuses() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DBResource.readConfig(context, true);
		HostStandIn host = HostStandIn.start(0);
		try {
			NearStopQueryTest.loadTaipei(context, host.address());
			// The fourth stop (index 3) of route tpe10723.
			StopInfo stop = (StopInfo) ReadStopInfo.getStopInfoByRouteId("tpe10723").get(3);
			BusTimetable.Run run = host.bus.run("tpe10723", stop.goBack);
			// The log is asked for the bus of trip 0, so every trip this plate drove is expected
			// in it.
			String plate = run.plate(0);
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			ShowCarInfoLog log = new ShowCarInfoLog(activity, activity, "Zh_tw");
			log.setPlateNum(plate);
			log.showCarLog(stop, 1, null);
			AlertDialog dialog = waitForDialog(R.id.lvStopScheduleArrivalTimeList);

			assertEquals(plate + "\n昨天行車記錄", ((TextView) dialog.findViewById(R.id.tvCarInfoDialogTitle)).getText().toString());
			ListView list = (ListView) dialog.findViewById(R.id.lvStopScheduleArrivalTimeList);
			String rows = "";
			for (int p = 0; p < list.getAdapter().getCount(); p++) {
				CarInfo info = (CarInfo) list.getAdapter().getItem(p);
				rows += info.stopName + " " + info.arrivalName + "|";
			}
			ArrayList<String> departures = new ArrayList<String>();
			for (int k = 0; k < run.trips(); k++)
				if (run.plate(k).equals(plate)) {
					// sequenceNo counts from 1 and the timetable's stop columns from 0. Sequence 4
					// reads column 3, and column 0 is the departure.
					assertTrue(rows, rows.contains(stop.name() + " " + BusTimetable.hhmm(run.arrival(k, stop.sequenceNo - 1)) + "|"));
					departures.add(BusTimetable.hhmm(run.arrival(k, 0)));
				}

			dialog.findViewById(R.id.btnCarInfoDialogPlateNumTop).performClick();
			ListView buses = (ListView) waitForDialog(R.id.lvCarLogPlateNumList).findViewById(R.id.lvCarLogPlateNumList);
			AdaptorCarLog.CarLog bus = null;
			for (int p = 0; p < buses.getAdapter().getCount(); p++)
				if (((AdaptorCarLog.CarLog) buses.getAdapter().getItem(p)).plateNum.equals(plate))
					bus = (AdaptorCarLog.CarLog) buses.getAdapter().getItem(p);
			// Departures are compared in trip order, the order of k.
			assertEquals(departures, bus.dir0List);
		} finally {
			host.stop();
		}
	}
}
