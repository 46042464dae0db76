package com.calretro.busquerysystematl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Every method returns true when nothing needs asking and false once a request has started. The
 * outcome then arrives asynchronously with the request code, so the codes must stay distinct.
 */
public class GetPermission {
	private Context mContext;
	private Activity mActivity;
	private Dialog dialogConfirm;
	final public static int PERMISSIONS_REQUEST_CODE_LOCATION = 101;
	final public static int PERMISSIONS_POST_NOTIFICATION = 107;
	final public static int PERMISSIONS_POST_NOTIFICATION_CARTRACKING = 110;
	final public static int PERMISSIONS_POST_NOTIFICATION_BUSARRIVAL = 112;
	final public static int PERMISSIONS_REQUEST_WRITE_STORAGE = 105;
	private final int PERMISSIONS_REQUEST_CODE_WAKEUP = 102;
	
	/**
	 * Only fine location is checked. An exception is printed and reported as granted.
	 */
	public boolean checkPermission(Context context, Activity activity) {
    	try{
        	int sdkInt = Build.VERSION.SDK_INT;

        	if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
        
        		
            	// From API 31, fine location must be requested together with coarse, and the user
            	// may then grant only approximate location.
            	if(sdkInt>30) {
                    ActivityCompat.requestPermissions(activity,
                        new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        PERMISSIONS_REQUEST_CODE_LOCATION);
                    return false;
            	}else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION
                            },
                            PERMISSIONS_REQUEST_CODE_LOCATION);
                     return false;
            	}
        	}
        	
	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return true;
    }

	//fileType=1 -> read media audio
	public boolean requestWriteExternalStorage(Context context, Activity activity, Integer permissionCode, int fileType){
		try{
			String permissionType = "android.permission.WRITE_EXTERNAL_STORAGE";
			if(fileType==1) {
				permissionType =  "android.permission.READ_MEDIA_AUDIO";
			}
			
    		if (ContextCompat.checkSelfPermission(context,
    				permissionType)
    				!= PackageManager.PERMISSION_GRANTED) {
    			// A null code falls back to PERMISSIONS_REQUEST_WRITE_STORAGE.
    			if(permissionCode==null) {
    				permissionCode = PERMISSIONS_REQUEST_WRITE_STORAGE;
    			}
    			ActivityCompat.requestPermissions(activity,
    					new String[]{
    							permissionType
    					},
    					permissionCode);
    			return false;
    		}
		}catch(Exception e){
			
		}
		return true;
	}
	
	public boolean requestDisplayOverOthersPermission(Activity activity, Context context, int requestCode){
		try{
		
			// Overlay access is granted from a system settings screen rather than a runtime
			// dialog, so the result returns through onActivityResult. Below API 23 this is always
			// true.
			if(Build.VERSION.SDK_INT>=23){
				if(!Settings.canDrawOverlays(context)){
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ShowEventAndMotcSourceType.getPackageName(context)));
		            activity.startActivityForResult(intent, requestCode);
		            return false;	
				}
			}
	
		}catch(Exception e){
			
		}
		return true;
	}
	
	/**
	 * The dialog is not cancelable, so the OK button is the only way on to the settings screen.
	 * dialogConfirm is set by builder.show before any click can reach the listener.
	 */
	public boolean showDisplayOverOtherAppAlertMessage(Context context, Activity activity, String language, final int requestCode){
		try{
			// Kept in fields so the click listener can pass them to
			// requestDisplayOverOthersPermission.
			this.mContext = context;
			this.mActivity = activity;
			if(Build.VERSION.SDK_INT>=23){
				if(!Settings.canDrawOverlays(this.mContext)){
					//對話框建構工具
					AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
					LayoutInflater inflater = activity.getLayoutInflater();
					builder.setCancelable(false);
			    	AlertDialog alertDialog = builder.create();
					

			    	View view = inflater.inflate(R.layout.adaptor_confirmdialog,null);
			    	((TextView)view.findViewById(R.id.tvAdaptorConfirmText)).setText(Translation.translation(language,"請開啟允許顯示在其它應用程式上層權限 否則無法使用本功能,開啟後若無法正常動作 ,請重開App,然後再執行原先想要的功能即可","Please turn on the permission to display over other Apps. Otherwise the function will not work. After turn on permission, please restart this App."));
			    	
			    	
			    	((CheckBox)view.findViewById(R.id.cbAdaptorConfigm)).setText(Translation.translation(language,"下次不再顯示","Never show again"));
			    	

			    	((CheckBox)view.findViewById(R.id.cbAdaptorConfigm)).setVisibility(View.GONE);

			    	Button btnOK = (Button)view.findViewById(R.id.btnAdaptorConfirm);
			    	btnOK.setText(Translation.translation(language,"我瞭解了","I understand that"));
			    	btnOK.setTag((CheckBox)view.findViewById(R.id.cbAdaptorConfigm));
			    	btnOK.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CheckBox cb = (CheckBox)v.getTag();
							dialogConfirm.dismiss();

							requestDisplayOverOthersPermission(mActivity, mContext,  requestCode);

						}
					});
			    	
			    	View viewtitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			    	TextView tvtitle = (TextView) viewtitle.findViewById(R.id.tvCustomDialogTitleMain);
					tvtitle.setText(Translation.translation(language, "注意", "Notice"));

			    	builder.setCustomTitle(viewtitle);
			    	builder.setView(view);
			    	
					dialogConfirm = builder.show();
			    	return false;
				}
			}
		}catch(Exception e){
		}
		
		return true;
	}
	
	public boolean requestPostNotification(Context context, Activity activity, Integer permissionCode){
		//android 13才開始要動態取得權限
		try{
			Integer target = ShowDetailInfo.getTargetSdkVersion(context);
			if(target!=null) {
				// Asks only when both targetSdk and the device are API 33 or above. A null target
				// returns true without asking.
				if(target>=33) {
	        		if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
	        				"android.permission.POST_NOTIFICATIONS")
	            			!= PackageManager.PERMISSION_GRANTED) {
	        			// permissionCode is unboxed here, so a null throws and the method returns
	        			// true.
	        			ActivityCompat.requestPermissions(activity,
	                			new String[]{
	                					"android.permission.POST_NOTIFICATIONS"
	                			},
	                			permissionCode);
	        			return false;
	            	}
				}
			}
		}catch(Exception e){
			
		}
		return true;
	}
}
