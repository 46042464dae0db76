package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Has no screen: it copies the STOPNAME extra to the clipboard, shows a toast and closes at once.
 */
public class CopyToClipboard extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	Intent intent = getIntent();
    	String stopName = intent.getStringExtra("STOPNAME");
		String Language = intent.getStringExtra("LANGUAGE");
		
    	if (stopName!=null) {
    		copyTextToClipboard("", stopName);
			ToastCompat.makeText(this, 
					Translation.translation(Language, "站牌資訊已複製至剪貼簿", "Stop information is copied to clipboard."),1).show();    		
    	}
    	
    	// Finishes even when no stop name was passed.
    	finish();
	}
	

    private void copyTextToClipboard(String strLabel, String strText)
    {
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip =
                ClipData.newPlainText(strLabel, strText);
        clipboard.setPrimaryClip(clip);
    }


}
