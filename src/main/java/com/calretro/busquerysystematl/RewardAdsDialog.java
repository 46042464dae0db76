package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquerysystematl.recentinfo.RecentRewardAds;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Offers a rewarded ad video in exchange for an ad-free period. If the ads or
 * ShowEventAndMotcSourceType are not ready yet, it waits in a background task before showing the
 * offer.
 */
public class RewardAdsDialog {
	Context context;
	Activity activity;
	String mLanguage;
	public static boolean enableRewardAds;
	AlertDialog dialogHint;
	ProgressDialog barProgressDialog;
	AdView mAdView;
	boolean bInitialLoaded;
	static boolean rewardAdsLoaded;
	boolean isRewardAdLoading = false;
	int mType = 0;
	
	public RewardAdsDialog(Context context, Activity activity, String Language, AdView mAd) {
        this.context = context;
        this.activity = activity;
        this.mLanguage = Language;
        this.mAdView = mAd;        
        bInitialLoaded = false;
        // rewardAdsLoaded is static, so creating any instance resets the loaded flag for every
        // instance.
        rewardAdsLoaded = false;
    }
	
	/**
	 * Fast path shows the offer at once. Otherwise it polls for up to about 5 seconds (100 × 50
	 * ms) behind a spinner, then tries again through showRewardAdsAlertMessageInside.
	 */
	public void showRewardAdsAlertMessage(int type, DialogInterface.OnDismissListener dismissListener) {
		if(this.isLoaded() && ShowEventAndMotcSourceType.bInitialized) {
			showRewardAdsAlertMessageInside(type, dismissListener);
			return;
		}
		
		WaitRewardAdsLoadedTask waitRewardAdsLoadadedTask = new WaitRewardAdsLoadedTask(type, dismissListener);		
		waitRewardAdsLoadadedTask.execute();		
	}
	
	public void showRewardAdsAlertMessageInside(int type, DialogInterface.OnDismissListener dismissListener) {
		
		// The readiness check is repeated here because the wait task also ends up here after a
		// timeout. In that case the user gets a toast instead of the dialog.
		if(!this.isLoaded() || !ShowEventAndMotcSourceType.bInitialized) {
			ToastCompat.makeText(context, Translation.translation(mLanguage, "廣告影片準備中，請過幾秒鐘後再試" , "Ads is preparing, please try again later."), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!Config.bShowRewardAds) {
            ToastCompat.makeText(context, Translation.translation(mLanguage, "本功能暫時停止使用!" , "This function is temporary suspended."), Toast.LENGTH_SHORT).show();			
			return;
		}							
	
		int goodForHours = RecentRewardAds.getRewardDurationInHours();
		String strNextNoAdsTimeText = "";
		String strLatestNoAdsTimeText = "";
		
				
		String latestNoAdsTime = RecentRewardAds.getLatestNoAdsTime();
		// The end time of the current reward is appended only when one exists. With null, both
		// strings stay empty and the message has no trailing block.
		if(latestNoAdsTime != null) {
			strLatestNoAdsTimeText =  "<br><font color=\"#0000ff\">" + latestNoAdsTime + "</font>";
			
			strNextNoAdsTimeText = "<br><font color=\"#0000dd\">" + Translation.translation(mLanguage, "已獲得獎勵以下時間前不播廣告:" , "Rewarded no ADs ending time:") + "</font>" +
					strLatestNoAdsTimeText;
		}
		
		String strMessage = Translation.translation(mLanguage, 
				"您可以選擇觀看一段<font color=\"#ff0000\">廣告影片</font>，觀看完畢您可獲得獎勵，<font color=\"#ff0000\">"+
				"從現在起" + goodForHours + "小時內</font>，使用本App就不會再播放任何廣告，請問您是否要觀看此段影片？"
				,
				"You can select to watch an advertisement video. After that, we will not broadcast any advertisement in " + goodForHours +  " hours." )
				+ strNextNoAdsTimeText;
		
		showRewardAdsAlertMessage(strMessage, type, dismissListener);		
	}
	
	/**
	 * mType is kept in a field because the button listeners read it only when clicked. A second
	 * call before the click changes what the first dialog's buttons record.
	 */
	public void showRewardAdsAlertMessage(String message, int type, DialogInterface.OnDismissListener dismissListener) {
		try {
			mType = type;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();
			builder.setCancelable(false);
			
			View alertDialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			 
			builder.setView(alertDialogView);
			 
			TextView textViewAdaptorConfirmText = (TextView) alertDialogView.findViewById(R.id.tvAdaptorConfirmText);
			textViewAdaptorConfirmText.setText(Html.fromHtml(message));
		
			CheckBox cbDontAskItem = (CheckBox) alertDialogView.findViewById(R.id.cbAdaptorConfigm);
			cbDontAskItem.setText(Translation.translation(mLanguage, "下次不再顯示", "Don't show again"));		
			
			Button btnOk = (Button) alertDialogView.findViewById(R.id.btnAdaptorConfirm);	
			btnOk.setText(Translation.translation(mLanguage, "下次再說", "Next Time"));
			// Both buttons carry the checkbox as their tag, so each listener reads the checkbox
			// state from the clicked view.
			btnOk.setTag(cbDontAskItem);
									
			Button btnAction = (Button) alertDialogView.findViewById(R.id.btnAdaptorAction);
			btnAction.setText( Translation.translation(mLanguage, "觀看廣告影片", "Watch Ads" ));
			btnAction.setVisibility(View.VISIBLE);
			btnAction.setTag(cbDontAskItem);
			btnAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialogHint != null){
						dialogHint.dismiss();
					}
					
					CheckBox cbbDontAskItem = (CheckBox)((Button)v).getTag();
					
					// Only type 0 records the choice: -9999 when "don't show again" is checked,
					// otherwise -1.
					if(mType == 0) {							
						if(cbbDontAskItem.isChecked()) {
							RecentRewardAds.addWatchRecord(-9999);
						}
						else {						
							RecentRewardAds.addWatchRecord(-1);
						}
					}	
					
					showRewardedAds();
					

				}
			});		
			 				 
			cbDontAskItem.setChecked(false);
			
			// For type 1 the checkbox is hidden. Only type 0 reads it anyway.
			if(mType == 1) {
		    	cbDontAskItem.setVisibility(View.GONE);   				
			}
			
			btnOk.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	CheckBox cbbDontAskItem = (CheckBox)((Button)v).getTag();
						
		            	if(mType == 0) {
							if(cbbDontAskItem.isChecked()) {
								RecentRewardAds.addWatchRecord(-9999);
							}
							else {						
								RecentRewardAds.addWatchRecord(-1);
							}
		            	}	

						
						if(dialogHint != null){
							dialogHint.dismiss();
						}
							
		            }
		            
		    });
			LayoutInflater factory = activity.getLayoutInflater();
			
			final View convertView = (View) factory.inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitleMain = (TextView)convertView.findViewById(R.id.tvCustomDialogTitleMain);
			tvTitleMain.setText(Translation.translation(mLanguage, "去除廣告", "No Advertisement"));
			tvTitleMain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow,0,0,0);
			builder.setCustomTitle(convertView);
		
			// dialogHint always holds the most recently shown dialog, and both buttons dismiss
			// that one.
			dialogHint = builder.show();
			
			if(dismissListener != null) {
				// Both buttons dismiss the dialog, so this listener fires whichever button is
				// pressed.
				dialogHint.setOnDismissListener(dismissListener);
			}

						
		}
		catch(Exception ex) {
		}
	}
		
    /**
     * The initialization result is ignored and any exception is swallowed.
     */
    public static void initialAds(Context context) {
		try {
			MobileAds.initialize(context,new OnInitializationCompleteListener() {
				  @Override
				  public void onInitializationComplete(InitializationStatus initializationStatus) {
				
					}
			});	
		}
		catch(Exception ex) {
			
		}		
	}
	
	public boolean isLoaded() {
		return false;		
	}
	
	private class WaitRewardAdsLoadedTask extends AsyncTask<Void, Void, Boolean> {
		  public int type;
		  DialogInterface.OnDismissListener onDismissListener;
		  
		  public WaitRewardAdsLoadedTask(int iType, DialogInterface.OnDismissListener dismissListener){
			  this.type = iType;
			  onDismissListener= dismissListener;
			}
		  //Before running code in separate thread
		  @Override
		  protected void onPreExecute()
		  {  
			 barProgressDialog = ProgressDialog.show(context,null,null,true);
			 barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			 barProgressDialog.setContentView(R.layout.progress_bar); 
		  }
		  //The code to be executed in a background thread.
		  @Override
		  protected Boolean doInBackground(Void... params)
		  {
			  try {
				   int maxloop = 100;
				   // Stops early once both flags are set; otherwise it gives up after 100 rounds
				   // of 50 ms. The result is true either way, so onPostExecute cannot tell success
				   // from timeout.
				   for(int i = 0; i < maxloop; i++) {
					   if(rewardAdsLoaded && ShowEventAndMotcSourceType.bInitialized) {
						   break;
					   }
					   
					   try {
							Thread.sleep(50);
						} catch (Exception ex) {				
						}				
				   }
				   
	    		   return true;
				 
			  }
		      catch(Exception ex) {
		    	  return true;
		      }
		  }
		  //after executing the code in the thread
		  @Override
		  protected void onPostExecute(Boolean result)
		  {
			  try {
					// close the progress dialog
					if (barProgressDialog!=null && barProgressDialog.isShowing()) { 
						barProgressDialog.dismiss();
					}
					// Readiness is checked again inside this call, so a timeout ends in a toast
					// rather than the dialog.
					showRewardAdsAlertMessageInside(type, onDismissListener);
		 		}
		 		catch(Exception ex) {		 	
		 		}	
		  }
		}
	
	 public void showRewardedAds() {
    }
	
	
}
