package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.MaskedRouteId;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TimerTask;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback {
	static ArrayList<ConfigGroup>   configGroups = null;
	static Activity activity;
	static Context  context;

	private boolean gpsInitialized  = false;
	private String  mLanguage       = "Zh_tw";

	private boolean bBusyCheckAndDownload = false;
	boolean bShowFavoriteStopOnRouteIcon  = false;

	private boolean enableShowFavoriteStopOnMainScreen = true;

	public static class ConfigGroup {
		String cityCode            = "";
		String configFile          = "";
		String translationFile     = "";
		String translationNearbyActivity     = "";
		String newAppNameZh        = "";
		String newAppNameEn        = "";
		String hintTextZh          = "";
		String hintTextEn          = "";

		public ConfigGroup (String c, String f, String t, String tn, String nz, String ne, String hz, String he) {
			cityCode          = c;
			configFile        = f;
			translationFile   = t;
			translationNearbyActivity   = tn;
			// "-" means: use the text of the other language
			if (ne.equals("-")) ne = nz;
			if (nz.equals("-")) nz = ne;
			if (he.equals("-")) he = hz;
			if (hz.equals("-")) hz = he;

			newAppNameZh      = nz;
			newAppNameEn      = ne;
			hintTextZh        = hz;
			hintTextEn        = he;
		}
	}
	private static Menu mMenu = null;
	static int ConfigGroupItemStartId = 8888;
	public void setMGropuMenuItemCheck() {
		try{
			if(configGroups == null)
				return;
			int firstVidableItemOrder = mMenu.findItem(R.id.mainmenu_itemlist).getOrder()-1;
			try {
				mMenu.removeItem(ConfigGroupItemStartId-1);
			} catch (Exception e) {
			}
			SubMenu subMenu = mMenu.addSubMenu(0 , ConfigGroupItemStartId-1 ,firstVidableItemOrder, null);
			subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			subMenu.getItem().setIcon(getResources().getDrawable(mLanguage.toLowerCase().contains("en") ? R.drawable.route2 : R.drawable.route2tw));
			for(int i=0; i<configGroups.size(); i++) {
				ConfigGroup cfg = configGroups.get(i);
				String x = "☐ ";
				String newTitle = Translation.translation(mLanguage, cfg.newAppNameZh, cfg.newAppNameEn);
				if(Config.cityId.get(0).equals(cfg.cityCode)) {
					x = "☑ ";
					getActionBar().setTitle(newTitle);
				}
				subMenu.add(0, ConfigGroupItemStartId+i, i+800, (x + newTitle));
			}
		} catch (Exception e) {
		}
	}
	public void readCityGroupFile() {
		try{
			configGroups = null;
			String resFileName = context.getResources().getString(R.string.config_file) + "group";
			Resources res=context.getResources();
			int rid = res.getIdentifier(resFileName, "raw", context.getPackageName());
			InputStream inputStream = res.openRawResource(rid);
			if(inputStream == null)
				return;
			configGroups = new ArrayList<ConfigGroup>();
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line=buffreader.readLine())!=null) {
				if(line.startsWith("\uFEFF"))
					line = line.substring(1);
				if(line != null && !line.isEmpty() && !line.startsWith("#")){
					String[] infos = line.split(",");
					if (infos.length != 8)
						continue;
					configGroups.add(new ConfigGroup(infos[0], infos[1], infos[2], infos[3], infos[4], infos[5], infos[6], infos[7]));
				}
			}
			inputreader.close();
			inputStream.close();
			if(configGroups.size() == 0)
				configGroups = null;
		} catch (Exception e) {
		}
	}

	public static String getCityGroupHint(String l) {
		try{
			if(configGroups == null)
				return "";
			StringBuilder sb = new StringBuilder();
			sb.append("<br>");
			for(int i=0; i<configGroups.size(); i++) {
				ConfigGroup cfg = configGroups.get(i);
				String hint = Translation.translation(l, cfg.hintTextZh, cfg.hintTextEn);
				sb.append("- " + hint + "<br>");
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
	public static boolean bHideFavoriteStopTabCity(String cityId) {
		return false;
	}

	public String getAddress(double latitude, double longitude) {
		return "";
	}

	private MainFavoriteStop mainFavoriteStop = null;
	LinearLayout llFavoriteStop = null;
	ProgressDialog barProgressDialog;

	public class earlyTimerAds extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showADS();
				}
			});
		}
	}
	public class timerAds extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initialGPSandAds();
				}
			});
		}
	}
	private class WaitForDBInitialTask extends AsyncTask<String, Void, Boolean> {
		public int mType = 0;
		public boolean mDoInitial = false;

		public WaitForDBInitialTask(int type, boolean doInitial) {
			mType = type;
			mDoInitial = doInitial;
		}
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			ReadBusInfoDB.log("waiting for DB complete start...");
			if (mDoInitial) {
				ReadBusInfoDB.clear();
				ReadStopInfo.clear();
				ArrayList<String> maskedRouteIdToday  = MaskedRouteId.readFile();
				if(maskedRouteIdToday == null || maskedRouteIdToday.size() == 0)
					maskedRouteIdToday  = null;
				if(Config.cityId.contains("wil"))
					maskedRouteIdToday  = GetWillingtonBusData.getMaskedRouteIdToday();
				ReadBusInfoDB.initialize(Config.composeDBDiffFolder(), mLanguage, maskedRouteIdToday);
			}

			int t = 0;
			while(!ReadBusInfoDB.isInitialized()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++t >= 200) break;  // 20 seconds
			}
			ReadBusInfoDB.log("DB complete!!");

			if(!mDoInitial) {
				ReadBusInfoDB.log("waiting for Hostmonster complete start...");
				t = 0;
				while(!ShowEventAndMotcSourceType.bInitialized) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(++t >= 20) break; //2 sec
				}
				ReadBusInfoDB.log("Hostmonster completed!!!!");

				if(!Config.getDBDiffStatus() && !Config.forceUpdateDBSync && (Config.cityId == null || Config.cityId.size() <= 0 || !DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							checkAndDownloadNewDB();
						}
					});
				}

				ReadBusInfoDB.log("waiting for GPS complete start...");
				t = 0;
				while(!isGPSInitialized()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if(++t >= 10) break;
				}
				ReadBusInfoDB.log("GPS completed!!");
			}
			gpsInitialized = true;
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {}
			if(!mDoInitial) {
				if(Config.getDBDiffStatus() || Config.forceUpdateDBSync || (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0)))) {
					checkAndDownloadNewDBTaskSync(mType);
				} else {
					doClickJobInside(mType);
				}
			}
		}
	}
	private class WaitForHostMonsterInitialTask extends AsyncTask<String, Void, Boolean> {
		public String mTrailType = "";
		public WaitForHostMonsterInitialTask(String trailType) {
			mTrailType = trailType;
		}
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			int t = 0;
			while(!ShowEventAndMotcSourceType.bInitialized) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++t >= 20) break; //2 sec
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {}
			doClickTrainScheduleJobInside(mTrailType);
		}
	}
	private class DownloadNewDBTask extends AsyncTask<String, Void, Boolean> {
		public int mType = 0;
		public DownloadNewDBTask(int type) {
			mType = type;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			String c = "";
			try{c = Config.cityId.get(0);}catch (Exception e){}
			if(Config.getDBDiffStatus()) {
				barProgressDialog.setContentView(R.layout.progress_bar);
			} else if(mLanguage.toLowerCase().equals("en"))
				barProgressDialog.setContentView(R.layout.progress_bar_downloaddben);
			else
				barProgressDialog.setContentView(R.layout.progress_bar_downloaddb);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if(mType == 99)
				reloadDB(mLanguage);
			else {
				if (Config.getDBStatus() && SettingActivity.downloadDBSync()) {
					String c = "";
					try {
						c = Config.cityId.get(0);
					} catch (Exception e) {
					}
					String flag = null;
					try {
						flag = SettingActivity.useMergedDiffZipDB.get(c);
					} catch (Exception e) {
					}
					if (flag != null) {
						if (flag.equals("1"))
							reloadDB(mLanguage);
					} else {
						if (!c.equals("any") && !c.equals("twn"))
							reloadDB(mLanguage);
					}
				}
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {}
			if(mType == 99){
				Config.bReDownloadDBCompleted = false;
				doResumeAction();
			}
			else {
				doClickJobInside(mType);
				bBusyCheckAndDownload = false;
			}
		}
	}

	private class RetryDownloadSourceTypeTask extends AsyncTask<String, Void, Boolean> {
		int mType;
		public RetryDownloadSourceTypeTask(int type) {
			mType = type;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			ShowEventAndMotcSourceType.getRouteSourceType(context);
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			doClickJobInsideInside(mType);
		}
	}

	private class ProcessFavoriteStopTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... place) {
			int t = 0;
			while(!ReadBusInfoDB.isInitialized()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				if(++t >= 1000) break; // maximum 20 seconds
			}
			t = 0;
			while(!ShowEventAndMotcSourceType.bInitialized) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				if(++t >= 100) break; // maximum 2 seconds
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if(enableShowFavoriteStopOnMainScreen) {
							changeMenuIcon();
							mainFavoriteStop = new MainFavoriteStop(context, activity, mLanguage);
							if (mainFavoriteStop != null && mainFavoriteStop.bHasFavoriteStop()) {
								ListView lv = null;
								ImageView imgView = null;

								if (bShowFavoriteStopOnRouteIcon || (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))) {
									lv = (ListView) activity.findViewById(R.id.lvMainScreenRouteFavoriteStop);
									imgView = (ImageView) activity.findViewById(R.id.imgMainScreenRouteFavoriteStopHint);
								} else {
									lv = (ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop);
									imgView = (ImageView) activity.findViewById(R.id.imgMainScreenFavoriteStopHint);
								}

								int imgResource = mLanguage.toLowerCase().contains("en") ? R.drawable.favoritestophinten : R.drawable.favoritestophint;

								llFavoriteStop.setVisibility(View.VISIBLE);
								AnimationDrawable frameAnimation = (AnimationDrawable) llFavoriteStop.getBackground();
								frameAnimation.setEnterFadeDuration(500);
								frameAnimation.setExitFadeDuration(500);
								frameAnimation.start();
								String recentFilterNearStopHint = null;
								int recentFilterNearStopHintCount = 0;
								mainFavoriteStop.startDownloadFavoriteStop(lv, 0.0, 0.0);
								recentFilterNearStopHint = RecentFilterNearStopHint.readRecentMode(10);
								try{ recentFilterNearStopHintCount = Integer.parseInt(recentFilterNearStopHint); }catch (Exception e){}
								++recentFilterNearStopHintCount;
								if(recentFilterNearStopHintCount == 20) {
									recentFilterNearStopHintCount = 10;
								}
								RecentFilterNearStopHint.writeRecentMode(""+recentFilterNearStopHintCount, 10);
								if(recentFilterNearStopHintCount <= 3 || (recentFilterNearStopHintCount%10 == 0)) {
									ShowDetailInfo.animate(imgView, imgResource, false, true);
								}
							}
						}
						FavoriteStop.checkAndCreatExtraInfoMapFile();
						FavoriteStop.updateFavoriteStopWidget(context);
					} catch (Exception e) {
					}
				}
			});
		}
	}
	private class GetGPSTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(MainActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			int t = 0;
			try {while(!isGPSInitialized()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++t >= 100) break;
			}} catch (Exception e) {
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {}
			reGetGPSNowPostTask();
		}
	}



}
