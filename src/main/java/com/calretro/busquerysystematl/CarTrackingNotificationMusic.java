package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calretro.busquerysystematl.service.CarTrackingNotification;

/**
 * Opened with a STOPMUSIC extra to stop the tracking sound and close at once. Without it the
 * activity stays open.
 */
public class CarTrackingNotificationMusic extends Activity {
	@Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  Intent intent = getIntent();
  try
  {
  String note = intent.getStringExtra("STOPMUSIC");
  if(note != null)
  {
	  CarTrackingNotification.stopMusic();
	  finish();
  }
  }catch(Exception ex)
  {
	  
  }
 }
}
