package com.calretro.busquerysystematl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

// The route-search keyboard: 其它 switches to the second key set, whose 回饋 key shows the feedback notice and,
// once accepted, opens FeedbackActivity
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RouteInputKeyboardTest {
	static Button find(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				Button b = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	public void otherKeySwitchesSetsAndFeedbackKeyOpensFeedback() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NearStopQueryTest.loadTaipei(context);
		RouteInputActivity activity = Robolectric.buildActivity(RouteInputActivity.class,
				new Intent(context, RouteInputActivity.class).putExtra("Language", "Zh_tw")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View set1 = activity.findViewById(R.id.LinearLayout2), set2 = activity.findViewById(R.id.LinearLayoutKeyboard2);
		assertEquals(View.GONE, set2.getVisibility());

		find(set1, "其它").performClick();
		assertEquals(View.GONE, set1.getVisibility());
		assertEquals(View.VISIBLE, set2.getVisibility());

		find(set2, "回饋").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorConfirm).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
