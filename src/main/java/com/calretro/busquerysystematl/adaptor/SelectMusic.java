package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentMusic;

import java.io.File;

/**
 * Dialog that shows the alarm music of a ring type (0 bus arrival, 1 car tracking, 2 train) and lets the user pick
 * another audio file. The host gets the pick in onActivityResult(107), stores its path with RecentMusic and calls
 * fillMusicFileName().
 */
public class SelectMusic {
	Activity mActivity;
	Context mContext;
	String mLanguage;
	int mRingType;
	AlertDialog mDialog;

	public void selectMusic(Activity activity, Context context, String lang, int ringType) {
		mActivity = activity;
		mContext = context;
		mLanguage = lang;
		mRingType = ringType;

		String title;
		// Any ring type other than 1 or 2 gets the bus arrival title.
		if (ringType == 1)
			title = Translation.translation(mLanguage, "車輛追蹤提醒音樂", "Car Tracking Alarm Music");
		else if (ringType == 2)
			title = Translation.translation(mLanguage, "火車提醒音樂", "Train Alarm Music");
		else
			title = Translation.translation(mLanguage, "到站提醒音樂", "Bus Arrival Alarm Music");

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		View customTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
		((LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
		((TextView) customTitle.findViewById(R.id.tvCustomTitle)).setText(title);
		builder.setCustomTitle(customTitle);
		builder.setMessage(getMusicFileName());
		// The listener is left null here and set on the button after show(). A builder listener
		// would close the dialog on every click.
		builder.setPositiveButton(Translation.translation(mLanguage, "選擇音樂", "Choose Music"), null);
		builder.setNegativeButton(Translation.translation(mLanguage, "關閉", "Close"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// getButton returns a button only once the dialog is showing, so this must stay after
		// show().
		mDialog = builder.show();
		// keep the dialog open while the picker runs, so that it can show the new file name
		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// Request code 107 must match the host's onActivityResult check.
				mActivity.startActivityForResult(Intent.createChooser(intent,
						Translation.translation(mLanguage, "選擇音樂", "Choose Music")), 107);
			}
		});
	}

	/**
	 * A null or empty stored path means the system default sound.
	 */
	String getMusicFileName() {
		String path = RecentMusic.readRecentLanguage(mRingType);
		if (path == null || path.isEmpty())
			return Translation.translation(mLanguage, "目前音樂: 系統預設", "Current music: system default");
		// Only the file name is shown: "/sdcard/Music/a.mp3" shows as "a.mp3".
		return Translation.translation(mLanguage, "目前音樂: ", "Current music: ") + new File(path).getName();
	}

	/**
	 * Does nothing once the dialog has been closed.
	 */
	public void fillMusicFileName() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.setMessage(getMusicFileName());
	}

	// file path of a picked content or file Uri, null when it has none
	public static String getPath(Context context, Uri uri) {
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String authority = uri.getAuthority();
			// An external storage id such as "primary:Music/a.mp3" maps to the external storage
			// directory plus "/Music/a.mp3". Other volumes return null.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(authority)) {
				if (split.length > 1 && "primary".equalsIgnoreCase(split[0]))
					return Environment.getExternalStorageDirectory() + "/" + split[1];
			} else if ("com.android.providers.media.documents".equals(authority)) {
				if (split.length > 1)
					return getDataColumn(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{split[1]});
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * Returns null when there is no row, the column is missing, or the query throws. The cursor is
	 * always closed.
	 */
	static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
