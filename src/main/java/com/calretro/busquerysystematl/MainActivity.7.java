package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback{
    static ArrayList<ConfigGroup> configGroups;
    static int ConfigGroupItemStartId=8888;
	static Activity activity;
	private String mLanguage="Zh_tw";
	static Context context;
	static Dialog dialogHint;
	public boolean bResetForm;
	Dialog dialogArrivalTimeList;
	boolean mAdsShowed=false;
	int[] nearbyFuncIndex;
	int[] nearbyIcon;
	AdapterView.OnItemClickListener clickSelectedAttraction;

	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        renderer.ordinal();
	}

    public static void showColorThemeAlertMessage(Context context,Activity activity, String mLanguage,boolean bShowInstallWidgetHint){
		try {
			String msg=null;
			int iCount= 0;
            if (bShowInstallWidgetHint){
                msg= Translation.translation(mLanguage,"您的<font color=red>手機桌面</font>現在已新增了一個<font color=red>桌面捷徑工具</font>,您可以進一步設定桌面捷徑工具<font color=blue>背景樣式</font>," +
                        "從<font color=red>主畫面</font>右上角選單選設定->再選桌面捷徑工具背景","A <font color=red>widget tool</font> is created on your <font color=red>home screen</font> now. "+
                        "You can further change the <font color=blue>widget background</font> style by selecting the Setting-> Widget Background from the main menu on top-right of the screen.");
            }
            else {
                //顯示Dialog 訊息
                iCount = RecentStyle.readHintCount();
                RecentStyle.writeHintCount("" + (iCount + 1));
                if (!(configGroups!=null && iCount == 3) && iCount != 6 && iCount != 10) {
                    return;
                }
                if (iCount == 10 && FavoriteStop.getFavoriteStopWidgetExist(context)) {
                    return ;
                }
                msg = Translation.translation(mLanguage, "您可以隨喜好<font color=red>更換背景顏色主題</font>,從右上角選單選設定->再選主題顏色進行設定,您也可以從選單上選<font color=red>App功能與使用方法</font>來瞭解本App的操作方式",
                        "You can change the <font color=red>backgound color theme</font> by selecting the Setting-> Color Theme from the main menu on top-right of the screen. You can also choose <font color=red>App funcs and usage</font> from the menu.");
                if (iCount == 10){
					msg=Translation.translation(mLanguage,"APP提供桌面捷徑工具,讓您按一鍵就可以立即得知常用站牌的到站時間,您可以從右上角選單選擇設定桌面捷徑工具",
							"App provides widget tool in device Home Screen. "+
									"You can get arrival time of favorite stop by a single click. "+
									"You can setup the widget tool from the upper left menu item");
				}
				if (iCount==3){
					String msgCity=getCityGroupHint(mLanguage);
					String msgTraslation=Translation.translation(mLanguage,"App支援以下城市的公車資訊<font color=#ff0000>" + msgCity + "</font>",
							"This App supports for <font color=#ff0000>" + msgCity + "</font> bus route data. ");
					msgTraslation+=Translation.translation(mLanguage,"您可以從畫面上方選單切換您所需要查詢的城市的公車資料",
							"You can change the bus route data to different city from the main menu.");
					msg=Translation.translation(mLanguage,msgTraslation,msgTraslation);
				}
			}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				LayoutInflater inflater = activity.getLayoutInflater();
				builder.setCancelable(false);
				View textEntryView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
				builder.setView(textEntryView);
				TextView tvText = (TextView)textEntryView.findViewById(R.id.tvAdaptorConfirmText);
				tvText.setText(Html.fromHtml(msg));
				CheckBox cb = (CheckBox)textEntryView.findViewById(R.id.cbAdaptorConfigm);
				cb.setText(Translation.translation(mLanguage, "現在沒空看 下次再提醒我", "I'm busy now. Remind me later."));
				Button btn=(Button)textEntryView.findViewById(R.id.btnAdaptorConfirm);
				btn.setText(Translation.translation(mLanguage,"知道了","OK"));
				btn.setTag(cb);
				try {
					Button btnAdaptorAction = (Button) textEntryView.findViewById(R.id.btnAdaptorAction);
					btnAdaptorAction.setText(Translation.translation(mLanguage, "去設定看看", "Try it"));
					btnAdaptorAction.setVisibility(View.VISIBLE);
					if (bShowInstallWidgetHint || iCount == 3) {
						btnAdaptorAction.setVisibility(View.GONE);
					} else if (iCount == 10) {
                        btnAdaptorAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialogHint != null) {
                                    dialogHint.dismiss();
                                }
                                installWidget(context, activity, mLanguage);
                            }
                        });
                    } else {
                        btnAdaptorAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialogHint != null) {
                                    dialogHint.dismiss();
                                }
                                Intent intent = new Intent(getContext(), SettingActivity.class);
                                intent.putExtra("Language", mLanguage);
                                intent.putExtra("ShowColor", "1");
                                context.startActivity(intent);
                            }
                        });
                    }
					String imageFileName=null;
					if (bShowInstallWidgetHint){
						imageFileName=Gr.getNotificationHintPicPath("widgetbackground.jpg",mLanguage);
					} else if(iCount==10){
						imageFileName=Gr.getNotificationHintPicPath("widgetexample.jpg",mLanguage);
					}else if (iCount==3){
						imageFileName=Gr.getNotificationHintPicPath("groupcity"+Config.cityId.get(0)+".jpg",mLanguage);
					}else{
						imageFileName=Gr.getNotificationHintPicPath("colorstyle.jpg",mLanguage);
					}
					if (imageFileName!=null) {
						LinearLayout llWebView=(LinearLayout)textEntryView.findViewById(R.id.llConfirmDialogWebView);
						llWebView.setVisibility(View.VISIBLE);
						WebView wvGPSDialog = (WebView) textEntryView.findViewById(R.id.wvConfirmDialog);
						ShowDetailInfo.showWebView(wvGPSDialog, imageFileName);
					}
				}catch(Exception e){

				}
				cb.setChecked(false);
				cb.setVisibility(View.VISIBLE);
				if (bShowInstallWidgetHint)
					cb.setVisibility(View.GONE);
				cb.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						int iCount=RecentStyle.readHintCount();
						iCount=iCount-3;
						if (iCount<0)
							iCount=0;
						RecentStyle.writeHintCount(""+iCount);
						if (dialogHint!=null)
							dialogHint.dismiss();
					}
				});
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (dialogHint!=null)
							dialogHint.dismiss();
						if (bShowInstallWidgetHint){
							installWidgetKernel(context);
						}
					}
				});
			 LayoutInflater localInflater = activity.getLayoutInflater();
			 View titlev=localInflater.inflate(R.layout.custom_dialog_title_main, null);
			 TextView tvTitle=(TextView)titlev.findViewById(R.id.tvCustomDialogTitleMain);
			 if (iCount==3){
				tvTitle.setText(Translation.translation(mLanguage,"變更公車路線資料庫","Change Bus Route Data Set"));
			 }else if (bShowInstallWidgetHint){
                    tvTitle.setText(Translation.translation(mLanguage, "溫馨小提示-變更桌面捷徑工具背景", "A little hint-Change Widget Background"));
             }else if (iCount==10){
                tvTitle.setText(Translation.translation(mLanguage, "溫馨小提示-建立桌面捷徑工具", "A little hint-Create Widget Tool"));
             }     
			 else{
				tvTitle.setText(Translation.translation(mLanguage, "溫馨小提示-更換顏色主題", "A little hint-Change Color Theme"));
			 }
			tvTitle.setCompoundDrawablesWithIntrinsicBounds( R.drawable.alarm24yellow, 0, 0, 0);
			builder.setCustomTitle(titlev);
			 dialogHint=builder.show();
		} catch (Exception e) {
		}        
	}

	public void showNearbyAttractionMenu(){
		try {
			SynonymProcess sp=new SynonymProcess();
			try{
				InputStream is=RecentFilterNearStopHint.readRecentModeInputStream(this,81);
				if (is==null) {
					String param=getResources().getString(R.string.translationnearby);
					if (param==null || param.isEmpty()){
						param="translationnearbyactivity";
					}
					int id=getResources().getIdentifier(param,"raw", getPackageName());
					is=getResources().openRawResource(id);
				}
				sp.readSynonym(is);
			}catch (Exception e){

			}
			String mhint;
			ArrayList<String> ar=new ArrayList<String>();
			//中文捷徑定義翻 譯
			String cityid= Config.cityId.get(0);
			for (int i=0;i<this.nearbyFuncIndex.length;i++){
			    if(this.nearbyFuncIndex[i]==1999){ //顯示台灣好行字樣,不以類別名稱呈現
                    if (cityid.equals("any")||cityid.equals("twn")) {
                        mhint = Translation.translation(mLanguage, "台灣好行", "Taiwan Trip");
                        ar.add(mhint);
                    }
                }
                else {
                    mhint = Translation.translation(NearbyTypes.AllTypeName[this.nearbyFuncIndex[i]], sp);
                    ar.add(mhint);
                }
			}
			mhint=Translation.translation(mLanguage,"請選擇一個功能","Select an Attraction");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AdaptorStopScheduleChoiceOne adaptor=new AdaptorStopScheduleChoiceOne(activity,context,ar,mLanguage);
			adaptor.setLeftIcon(nearbyIcon);
			LayoutInflater localInflater = activity.getLayoutInflater();
			View listviewl=localInflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(listviewl);
			ListView lv=(ListView)listviewl.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lv.setAdapter(adaptor);
			lv.setOnItemClickListener(this.clickSelectedAttraction);
			View localView = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
            LinearLayout layoutTitle=(LinearLayout)localView.findViewById(R.id.layoutCustomDialogTitle);
            int titleColor=Config.getTitleColor(context);
            layoutTitle.setBackgroundColor(titleColor);
            TextView tvTitle = (TextView)localView.findViewById(R.id.tvCustomTitle);
			tvTitle.setText(mhint);
			builder.setCustomTitle(localView);
			dialogArrivalTimeList=builder.show();
			tvTitle.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dialogArrivalTimeList.dismiss();
				}
				});
		} catch (Exception e) {
		}
	}

	public void locationAler(){
		try{
			String hint=Translation.translation(mLanguage,"您目前位置不在服務範圍內,將自動移至服務區域中",
				"Your location is currently not in the service area. App will automatically move to the service area.");
				ToastCompat.makeText(getApplicationContext(), hint, Toast.LENGTH_LONG).show();
		}catch(Exception e){
		}
	}


    private ConsentInformation consentInformation;
	private final AtomicBoolean isMobileAdsInitializeCalled;
	public void requestForm(){
		try{

            // Set tag for under age of consent. false means users are not under age
            // of consent.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            consentInformation  = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,

					() -> {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                this,
                                loadAndShowError -> {
                                    //enable delete user data button
									try{
										MenuItem menuItem=mMenu.findItem(9999);
										if (menuItem!=null){
											if (consentInformation.getPrivacyOptionsRequirementStatus()==ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED){
												menuItem.setVisible(true);
											}
										}
									}catch(Exception e){

									}
                                    if (consentInformation.canRequestAds()) {
                                        initializeMobileAdsSdk();
                                    }
                                }
                        );
                    },
                    requestConsentError -> {
                        // Consent gathering failed.
                    });

            // Check if you can initialize the Google Mobile Ads SDK in parallel
            // while checking for new consent information. Consent obtained in
            // the previous session can be used to request ads.
            if (consentInformation.canRequestAds()) {
                initializeMobileAdsSdk();
            }
		}catch(Exception e){
		}
	}

	private void initializeMobileAdsSdk() {
		try {
			if (isMobileAdsInitializeCalled.getAndSet(true)) {
				return;
			}

			// Initialize the Google Mobile Ads SDK.
			MobileAds.initialize(this);
		}catch(Exception e){
		}
	}

	public void showConsentForm(){
		UserMessagingPlatform.showPrivacyOptionsForm(
				activity,
				formError -> {
					// show ads
					this.mAdsShowed=false;
					this.bResetForm=true;
					showADS();
				});
	}

	public static void installWidget(Context context,Activity activity, String mLanguage){
		try{
            if (Build.VERSION.SDK_INT >= 31) { // Build.VERSION_CODES.S
                String strCountOfPin = RecentFilterNearStopHint.readRecentMode(63);
                int icP = 0;
                if (strCountOfPin != null)
                    icP = Integer.parseInt(strCountOfPin);
                if (icP < 2) {
                    icP++;
                    RecentFilterNearStopHint.writeRecentMode("" + icP, 63);
                    //show hint message
                    showColorThemeAlertMessage(context, activity, mLanguage, true);
                } else {
                    installWidgetKernel(context);
                }
            } else {
                installWidgetKernel(context);
            }
        }catch(Exception e){

		}
	}

    public static void installWidgetKernel(Context context){
		try {

			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // Build.VERSION_CODES.O
				AppWidgetManager mAppWidgetManager = context.getSystemService(AppWidgetManager.class);
                ComponentName myProvider = new ComponentName(context, WidgetFavoriteStop.class);
				Bundle extras = new Bundle();


				if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
					// Create a pending intent for the broadcast that will be sent
					// to BroadcastReceiver only when the widget is successfully placed
					Intent pinnedWidgetCallbackIntent = new Intent(context, WidgetFavoriteStop.class);
					PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
							pinnedWidgetCallbackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );
					// Request to pin the widget
					mAppWidgetManager.requestPinAppWidget(myProvider, extras, successCallback);
				}
			}
		}catch(Exception e){
		}
	}

	public static void showUninstallWidgetMessage(Context context, Activity activity, String mLanguage){
		try {
			String msg = Translation.translation(mLanguage, "請先回到手機的桌面,手動長按住公車何時來<font color=red>桌面捷徑工具</font>即可移除","Back to the <font color=red>Device Home Screen</font>, " +
					  "long pressing on the App widget tool to remove the widget tool.");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();
			builder.setCancelable(false);
			View textEntryView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(textEntryView);
			TextView tvText = (TextView)textEntryView.findViewById(R.id.tvAdaptorConfirmText);
			tvText.setText(Html.fromHtml(msg));
			CheckBox cb = (CheckBox)textEntryView.findViewById(R.id.cbAdaptorConfigm);
			cb.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
			Button btn=(Button)textEntryView.findViewById(R.id.btnAdaptorConfirm);
			btn.setText(Translation.translation(mLanguage,"知道了","OK"));
			btn.setTag(cb);
			try {
				Button btnAdaptorAction = (Button) textEntryView.findViewById(R.id.btnAdaptorAction);
				btnAdaptorAction.setText(Translation.translation(mLanguage, "去設定看看", "Try it"));
				btnAdaptorAction.setVisibility(View.GONE);
				LinearLayout llWebView = (LinearLayout) textEntryView.findViewById(R.id.llConfirmDialogWebView);
				llWebView.setVisibility(View.GONE); // hide web view
			}catch(Exception e){

			}
			cb.setChecked(true);
			cb.setVisibility(View.GONE);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (dialogHint!=null)
						dialogHint.dismiss();
				}
			});
			LayoutInflater localInflater = activity.getLayoutInflater();
			View titlev=localInflater.inflate(R.layout.custom_dialog_title_main, null);
			TextView tvTitle=(TextView)titlev.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "溫馨小提示-移除桌面捷徑工具", "Hint-Remove Widget Tool"));
			tvTitle.setCompoundDrawablesWithIntrinsicBounds( R.drawable.alarm24yellow, 0, 0, 0);
			builder.setCustomTitle(titlev);
			dialogHint=builder.show();
		} catch (Exception e) {
		}
	}


	private static Menu mMenu;



	public void restartApp(){
		try{
            Intent mStartActivity = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
            mStartActivity.setPackage(context.getPackageName());
            context.startActivity(mStartActivity);
			Runtime.getRuntime().exit(0);
        }catch(Exception e){

		}
	}

	public void changeConfigFile(MenuItem item){
        try {
            if (configGroups == null)
                return;
            final int menuIndex = item.getItemId() - ConfigGroupItemStartId;
            if (menuIndex < 0 || menuIndex >= configGroups.size()) {
                return;
            }
            ConfigGroup configg = configGroups.get(menuIndex);

            String stringConfig = this.readResourceFile(configg.configFile);
            RecentFilterNearStopHint.deleteSettingFile(79);
            if (stringConfig != null)
                RecentFilterNearStopHint.writeRecentMode(stringConfig, 79);

            String stringTranslation = this.readResourceFile(configg.translationFile);
            RecentFilterNearStopHint.deleteSettingFile(80);
            if (stringTranslation != null) {
                RecentFilterNearStopHint.writeRecentMode(stringTranslation, 80);
            }

            String stringTranslationNearbyActivity = this.readResourceFile(configg.translationNearbyActivity);
            RecentFilterNearStopHint.deleteSettingFile(81);
            if (stringTranslationNearbyActivity != null) {
                RecentFilterNearStopHint.writeRecentMode(stringTranslationNearbyActivity, 81);
            }
            restartApp();
        }catch(Exception e){

		}
    }

    public String readResourceFile(String resName){
        try {

            if (resName.isEmpty()) {
                return null;
            }
            InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(resName, "raw", context.getPackageName()));
            if (is==null){
                return null;
            }
            String[] s=FileUtil.readLine(is);
            StringBuilder sb=new StringBuilder();
            for (String sec:s){
                sb.append(sec+"\n");
            }
            return sb.toString();
        }catch(Exception e){

        }
        return null;
    }

}
