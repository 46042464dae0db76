package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Entry point from the home-screen widget. It shows a spinner while the DB is checked in the
 * background, optionally shows a one-time hint, then forwards selected extras to
 * RouteStopActivity.
 */
public class WidgetByPassActivity extends Activity {

	boolean onCreateFlag=true;
	Dialog dialogHint;
	
	Intent mIntent;
	Context mContext;
	Activity mActivity;
	String mLanguage;
	String sShowAlertMessage;
	ImageView imageViewRotate;
	String specificAnimationType="";
	ProgressDialog barProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widgetbypass);
		// rootPath must be set before setWidgetImagePath, and the animation path before
		// addWidgetAnimationType reads it.
		File mMainDir=getFilesDir();
		Config.rootPath=mMainDir.getAbsolutePath();
		
		this.setWidgetImagePath(Config.rootPath);
		try{
			RecentFilterNearStopHint.resetfile();
			// Slot 64 names one animation JSON file, or "*" for all of them. It stays empty if
			// reading throws.
			specificAnimationType=RecentFilterNearStopHint.readRecentMode(64);
		}catch(Exception e){
		}

		this.getActionBar().hide();
		mIntent=getIntent();
		
		onCreateFlag = true;
		mContext=this;
		mActivity=this;
		mLanguage=mIntent.getStringExtra("Language");
	
		if(mLanguage==null){
			mLanguage="Zh_tw";
		}
		sShowAlertMessage=mIntent.getStringExtra("ShowWidgetAlert");

		((TextView)findViewById(R.id.tvAppName)).setText(DBResource.getAppName(this, mLanguage));
		
		imageViewRotate=(ImageView)findViewById(R.id.imgRotate);
		
		ViewPropertyAnimator animator=imageViewRotate.animate();
				
		ArrayList<JSONObject> alJsonAnimation=addWidgetAnimationType();
		int bysetrnd=0;
		// Range is 0 to size+3. Values below 4 use a built-in animation, and 4 and up pick JSON
		// entry type_random-4. Example: with 2 files the range is 0–5, and 4 or 5 select entry 0
		// or 1.
		int type_random = (int)(Math.random()*999) % (alJsonAnimation.size() +4);
		
		// A specific file name leaves at most one JSON loaded, so it is always index 0.
		if(specificAnimationType!=null && !specificAnimationType.equals("*") && alJsonAnimation.size()>0){
			type_random=4;		
		}
		
		if(type_random>=4){
			bysetrnd=1;
			
			try{
				// Keys are an optional background file in the animation folder, width and height
				// (applied only when both are non-zero), and the required degree, duration and
				// rotatetype (0 absolute rotation, 1 by X, 2 by Y). A missing key or a failed
				// scale throws and falls back to a built-in animation.
				JSONObject jsonBypass=alJsonAnimation.get(type_random-4);
				
				if(jsonBypass.has("background")){
					
					Bitmap bitmapAnimation=BitmapFactory.decodeFile(Config.rootWidgetAnimationImagePath+"/"+jsonBypass.getString("background"));
				
					int width=0,height=0;
					if(jsonBypass.has("width") && jsonBypass.has("height")){
						width=jsonBypass.getInt("width");
						height=jsonBypass.getInt("height");						
					}
				
					if(width!=0 && height!=0){
						bitmapAnimation= Bitmap.createScaledBitmap(bitmapAnimation,width,height,true);
					}
					imageViewRotate.setImageBitmap(bitmapAnimation);
				}
				
				int degree=jsonBypass.getInt("degree");
				int duration=jsonBypass.getInt("duration");
				int rotatetype=jsonBypass.getInt("rotatetype");
				
				if(rotatetype==0){
					animator.rotation(degree).setDuration(duration).start();						
				}else if(rotatetype==1){
					animator.rotationXBy(degree).setDuration(duration).start();
				}else if(rotatetype==2){
					animator.rotationYBy(degree).setDuration(duration).start();
				}

			}catch(Exception e){
				bysetrnd=0;
			}
		}
		
		if(bysetrnd==0){
			// In the built-in fallback, 1, 2 and 3 pick specific images and 0 picks the default.
			int randomtype=(int)(Math.random()*999) % 4;
			
			if(randomtype==1){
				imageViewRotate.setImageResource(R.drawable.flat256);
				animator.rotationXBy(8000).setDuration(10000).start();
			}else if(randomtype==2){
				imageViewRotate.setImageResource(R.drawable.loadingcircle2);
			
				animator.rotation(3600).setDuration(10000).start();				
			}else if(randomtype==3){
				imageViewRotate.setImageResource(R.drawable.circle2562);
			
				animator.rotation(3600).setDuration(10000).start();
			}else{
				// default
				imageViewRotate.setImageResource(R.drawable.loading64);
				animator.rotation(3600).setDuration(10000).start();
			}
		}

		new initialTask(mContext,mActivity,mIntent,mLanguage).execute();
	}

	
	/**
	 * Only the first resume after onCreate is kept. Any later resume finishes the activity, so
	 * coming back to this screen closes it.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(onCreateFlag){
			onCreateFlag=false;
		}else{
			finish();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		ShowEventAndMotcSourceType.logoutWidget();
	}

	public static void setWidgetImagePath(String mRootPath){
		Config.rootWidgetImagePath=mRootPath+"/WidgetImage";
		Config.rootWidgetAnimationImagePath=mRootPath+"/WidgetAnimationImage";
	}
	
	public void copyIntentStringContent(Intent SourceIntent,Intent DestIntent,String strKey){
		String strValue=SourceIntent.getStringExtra(strKey);
		if(strValue!=null)
			DestIntent.putExtra(strKey, strValue);
	}
	
	/**
	 * -1 is the not-present marker, so a real -1 is never forwarded. The same holds for the double
	 * copy.
	 */
	public void copyIntentIntegerContent(Intent SourceIntent,Intent DestIntent,String strKey){
		int iValue=SourceIntent.getIntExtra(strKey,-1);
		if(iValue!=-1)
			DestIntent.putExtra(strKey, iValue);
	}
	
	public void copyIntentDoubleContent(Intent SourceIntent,Intent DestIntent,String strKey){
		double valueDouble=SourceIntent.getDoubleExtra(strKey,-1);
		if(valueDouble!=-1)
			DestIntent.putExtra(strKey, valueDouble);
	}
	
	public void processActivity(Context mContext,Intent mIntent){
		String acitvity_type=mIntent.getStringExtra("WIDGETACTIVITYTYPE");

		// WIDGETACTIVITYTYPE must be present, since equals is called on it. Types other than 1, 2
		// and 4 launch only when SHOWAPPFUNCTION is set.
		if(acitvity_type.equals("1"))
		{
			Intent startIntent=new Intent(mContext, RouteStopActivity.class);
			String key_sets[]=new String[]{
					"RouteID",
					"BusLocation",
					"StopID",
					"LocationIcon",
					"Language",
					"noconvertctbkmb"
			};
			for(String strKey:key_sets){
				copyIntentStringContent(mIntent, startIntent, strKey);	
			}
			key_sets=new String[]{
					"GoBack"
			};
			for(String strKey:key_sets){
				copyIntentIntegerContent(mIntent, startIntent, strKey);	
			}
			
			mContext.startActivity(startIntent);
		}else if(acitvity_type.equals("2")){
			Intent startIntent=new Intent(mContext, RouteStopActivity.class);
			String key_sets[]=new String[]{
					"StopName",
					"RouteID",
					"Language"
			};
			for(String strKey:key_sets){
				copyIntentStringContent(mIntent, startIntent, strKey);	
			}
			key_sets=new String[]{
					"Lagitude","Logitude"
			};
			for(String strKey:key_sets){
				copyIntentDoubleContent(mIntent, startIntent, strKey);	
			}
			
			mContext.startActivity(startIntent);
		}else if(acitvity_type.equals("4")){
			Intent startIntent=new Intent(mContext, RouteStopActivity.class);
			String key_sets[]=new String[]{
					"SHOWTRAINSTRING",
					"Language"
			};
			for(String strKey:key_sets){
				copyIntentStringContent(mIntent, startIntent, strKey);	
			}
			mContext.startActivity(startIntent);
		}else{
			String showappfunction = mIntent.getStringExtra("SHOWAPPFUNCTION");

			if (showappfunction!=null)
			{
				Intent startIntent=new Intent(mContext, RouteStopActivity.class);
				String key_sets[]=new String[]
				{
					"SHOWAPPFUNCTION",
					"Language"
				};
				for(String strKey:key_sets){
					copyIntentStringContent(mIntent, startIntent, strKey);	
				}

				// Format is "key:value:key:value", with "^" in a value standing for ";". Example:
				// "A:1^2:B:x" puts A="1;2" and B="x". The token count must be even, or indexing
				// the last value throws.
				String paramString=mIntent.getStringExtra("APPEXTRAPARAMETER");
				if(paramString!=null){
					String zsplit[]=paramString.split(":");

					for(int index=0;index<zsplit.length;index=index+2)
					{
						String val=zsplit[index+1].replace("^", ";");
						startIntent.putExtra(zsplit[index], val);
					}
				}
				
				mContext.startActivity(startIntent);
				
			}

		}
	}
		
	private class initialTask extends AsyncTask<Void,Void,Boolean>
	{
		Context context;
		Activity activity;
		Intent intent;
		String mLanguage;

		public initialTask(Context mContext,Activity mActivity,Intent mintent,String mLanguage)
		{
			context=mContext;
			this.activity=mActivity;
			this.mLanguage=mLanguage;
			this.intent=mintent;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	      @Override
	    protected Boolean doInBackground(Void... params) {
	        
	    	  // The DB is reloaded only when DB status holds and downloadDBSync succeeds, and then
	    	  // only if the merged-diff flag for the first city id is missing or "1". The task
	    	  // always reports true, and exceptions are swallowed.
	    	  ShowDetailInfo.checkDBStatusAndLoad(activity, context, mLanguage);
	    	  
 	    	boolean zipDBMode = false;
    		
    		try
    		{
	    		if(Config.getDBStatus())
	    		{
		    		if(SettingActivity.downloadDBSync())
		    		{
		    			zipDBMode=true;
		    		}
					if(zipDBMode)
					{
						String default_city_id="";
						try{
							// Stays empty when no city id is configured.
							default_city_id=Config.cityId.get(0);
						}catch(Exception e)
						{
							
						}
						String use_dif_flag=null;
						try{
							use_dif_flag=(SettingActivity.useMergedDiffZipDB.get(default_city_id));
						}catch(Exception e)
						{
							
						}
						if(use_dif_flag!=null)
						{
							if(use_dif_flag.equals("1"))
							{
								MainActivity.reloadDB(mLanguage);
							}
						}
						else
						{
							MainActivity.reloadDB(mLanguage);
						}
					}
	    		}
    		}catch(Exception e)
    		{
    			
    		}
	    	  
	  		

	        return true;
	    }
		
	   @Override
		    protected void onPostExecute(Boolean result) {
		    	imageViewRotate.setVisibility(View.GONE);
		    	// true means no dialog was shown, so it forwards now. Otherwise the dialog's
		    	// button forwards.
		    	if(showAlertMessage(context, activity, mLanguage)){
		    		processActivity(context,intent);
		    	}
		    }
	}

	/**
	 * Reads every .json file in the animation folder, limited to the slot 64 name unless that is
	 * null or "*". Empty or unreadable files are skipped, and any exception returns what was
	 * collected so far.
	 */
	public ArrayList<JSONObject> addWidgetAnimationType(){
		ArrayList<JSONObject> arrJson=new ArrayList<JSONObject>();
		try{
			
			File dir=new File(Config.rootWidgetAnimationImagePath);
			File files[]=dir.listFiles();
			for(int index=0;index<files.length;index++){
				String strName=files[index].getName();
				
				if(strName.contains(".json")){
					if(specificAnimationType!=null && !specificAnimationType.equals("*") && !specificAnimationType.equals(strName)){
						continue;
					}
					String content=FileUtil.read(Config.rootWidgetAnimationImagePath+"/"+strName,"UTF-8");
					if(content==null || content.isEmpty()){
						continue;
					}
					arrJson.add(new JSONObject(content));
				}
			}
		}catch(Exception e){
		}
		return arrJson;
	}
	
	/**
	 * Returns true to forward at once when ShowWidgetAlert is "0" or slot 65 shows the hint was
	 * already given. Otherwise it shows the hint and returns false, including when building the
	 * dialog throws.
	 */
	public boolean showAlertMessage(final Context context,Activity activity,String Language){
		try{
			if(sShowAlertMessage!=null && sShowAlertMessage.equals("0") ){
				return true;
			}
			
			String situation=RecentFilterNearStopHint.readRecentMode(65);		
			if(situation!=null){
				return true;
			}else{
				// Written before the dialog is built, so the hint is offered at most once even if
				// showing it fails.
				RecentFilterNearStopHint.writeRecentMode("1",65);
			}
			
			String context_string=Translation.translation(Language,"桌面捷徑工具提供的功能,請參考以下範例","The widget tool provides many App functions as shown in the following example.");
		  
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    LayoutInflater inflater = activity.getLayoutInflater();
		    // Not cancelable, so the button is the only way on to processActivity.
		    builder.setCancelable(false);
		    View dialog_view=inflater.inflate(R.layout.adaptor_confirmdialog, null);
		    builder.setView(dialog_view);
		     
		     TextView tvTitle=(TextView)dialog_view.findViewById(R.id.tvAdaptorConfirmText);
		     tvTitle.setText(Html.fromHtml(context_string));
	  
		     CheckBox cb=(CheckBox)dialog_view.findViewById(R.id.cbAdaptorConfigm);
		     cb.setVisibility(View.GONE);
		     
		     Button btn=(Button)dialog_view.findViewById(R.id.btnAdaptorConfirm);
		     btn.setText(Translation.translation(Language,"知道了","OK"));
		     btn.setOnClickListener(new View.OnClickListener(){

		    	 @Override
				  public void onClick(View v) {
					  if(dialogHint!=null)
						  dialogHint.dismiss();
					  processActivity(mContext,mIntent);
				  } 
		     });
		     // Has its own try so that a failure with the picture still leaves the text dialog.
		     try{
		    	 Button btnAdaptorAction=(Button)dialog_view.findViewById(R.id.btnAdaptorAction);
		    	 btnAdaptorAction.setVisibility(View.GONE);
		  	     String filepath=PrepareDataFacade.getNotificationHintPicPath("widgetfunction.jpg", Language);
		    	 
		   	     if (filepath!=null){
		   	    	 LinearLayout llConfirmDialog=(LinearLayout)dialog_view.findViewById(R.id.llConfirmDialogWebView);
		   	    	 llConfirmDialog.setVisibility(View.VISIBLE);
		   	    	 ShowDetailInfo.showWebView((WebView)dialog_view.findViewById(R.id.wvConfirmDialog), filepath);
		   	     }
		    	 
		     }catch(Exception e1){
		    	 
		     }
		    
		     View view=activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main,null);

		     TextView textView=(TextView)view.findViewById(R.id.tvCustomDialogTitleMain);
		     textView.setText(Translation.translation(Language,"提示-桌面捷徑工具功能","Hint-Widget Functions"));
		     textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow,0,0,0);
		     builder.setCustomTitle(view);
		     dialogHint=builder.show();
		}catch(Exception e){
			
		}
		
		return false;
	}
}
