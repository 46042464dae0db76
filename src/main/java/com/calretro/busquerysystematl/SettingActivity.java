package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.adaptor.AdaptorSetting;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrain;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrainNo;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrainStop;
import com.calretro.busquerysystematl.recentinfo.MaskedRouteId;
import com.calretro.busquerysystematl.recentinfo.NewMenuItem;
import com.calretro.busquerysystematl.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentButtonRemark;
import com.calretro.busquerysystematl.recentinfo.RecentCustomColor;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFilterOutRoute;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentIntercityCity;
import com.calretro.busquerysystematl.recentinfo.RecentLocation;
import com.calretro.busquerysystematl.recentinfo.RecentMusic;
import com.calretro.busquerysystematl.recentinfo.RecentQuery;
import com.calretro.busquerysystematl.recentinfo.RecentRoute;
import com.calretro.busquerysystematl.recentinfo.RecentSearchStop;
import com.calretro.busquerysystematl.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SettingActivity extends Activity {
    Context mContext;
    Activity mActivity;
	String mDMResponse;
	ListView lvDetailInfo;
	AdaptorSetting adapter;
	String mLanguage;
	ArrayList<String> recentQuery;
	ProgressDialog barProgressDialog;
	ArrayList<Integer> recentQueryIndex;
	String mCopyRight, mCityName = "";
	
	int mClickIntroCount;
	public boolean bFirstTime =true;
	/**
	 * Scratch folder shared by every download path here. Each path deletes it before downloading
	 * and again afterwards, so two downloads must not run at the same time.
	 */
	static String downloadDBtmpFolder = Config.rootPath+"/downloadtmp";
	public static boolean downloadDBComplete = false;
	public static boolean bDownloadingDB = false;
	
	/**
	 * Runs the full route database download off the UI thread. Silent mode shows no dialog,
	 * validates the files before installing them and only reports through the scrolling text or a
	 * reload flag; interactive mode copies the files directly and shows before and after counts.
	 */
	public class DownloadBusDB extends AsyncTask<Void, Void, String> { 
	    private boolean mSilentMode;
	    
	    public DownloadBusDB(boolean bSilentMode)
	    {
	        this.mSilentMode = bSilentMode;
	    } 
		
		protected void onPreExecute() {
			if (!this.mSilentMode)
			    barProgressDialog = ProgressDialog.show(SettingActivity.this, null, null, true);
	        if (!this.mSilentMode)
	        {
				barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				barProgressDialog.setContentView(R.layout.progress_bar);
	        }
		}

		@Override
		protected String doInBackground(Void... params) {
			int i;
			String cityId;
			Boolean ret = true;
			StringBuilder str = new StringBuilder();
			
			try {
				//Download DB & Copy DB to local folder
				FileUtil.delete(downloadDBtmpFolder, true);
                File tmpFolder = null;
                tmpFolder = new File(downloadDBtmpFolder);
                if (!tmpFolder.exists())
                	tmpFolder.mkdirs();      				 
				
                str.append("=== "+Translation.translation("更新前")+" ===\n");
                str.append(countBusInfo());
                
                int totalDownloadedDB = 0;
				for (i = 0 ;i < Config.bHasNewDB.size() ; i++ )
					if (Config.bHasNewDB.get(i) == true)
					{	
		                cityId = Config.cityId.get(i);
		                if (!BusQueryFacade.downloadBusDB(Config.dbMainFile.get(i), downloadDBtmpFolder)) 
		                {
		                	ret = false;
		                	break;
		                }
		                totalDownloadedDB ++;
					}
				
				if (ret)
				{
		            if (!mSilentMode)
		            {
		            	// Nothing was flagged for update, so the short message is returned and
		            	// treated as success by onPostExecute.
		            	if (totalDownloadedDB == 0)
		            		return Translation.translation("已是最新路線");
		            	copyDirectory(new File(downloadDBtmpFolder), new File(Config.rootBusPath));
			            
						str.append("=== "+Translation.translation("更新後")+" ===\n");
						str.append(countBusInfo());                
		                
		            }
		            else
		            {	
		                // The flag must be set first, because checkAndCopyDBData does nothing
		                // unless it is true.
		                downloadDBComplete = true;
		                checkAndCopyDBData();
		            }
				}
				
				FileUtil.delete(downloadDBtmpFolder, true);

			} catch (Exception e) {
				ret = false;
			}
			
			// An empty string is the failure signal for onPostExecute. Success, including the
			// up-to-date message, is always non-empty.
			if (!ret)
				return "";
			else return str.toString();
			
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (!this.mSilentMode)
		        {
					try {
						if (barProgressDialog!= null && barProgressDialog.isShowing())
							barProgressDialog.dismiss();
					} catch (Exception e) {
						
					}
		        	// Non-empty means success. The status is cleared and the menu icon refreshed
		        	// only in that case.
		        	if (!result.isEmpty())
		        	{
						restartApp(result +"\n"+Translation.translation("下載完成"));
						Config.clearDBStatus();
						MainActivity.changeMenuIcon();
		        	}else
		        		showMsg(Translation.translation("更新失敗!"));
		        	
		        }else if (Config.mFinished != null && Config.mFinished.equals("1"))
		        {
		        	if (!Config.bDirectlyReloadDB)
		        		ShowEventAndMotcSourceType.startScrollText(Translation.translation(mLanguage, "<font color=#ffff00>有新版本路線資料，重新開啟APP後即可使用</font>", "<font color=#ffff00>Bus data has been updated, please restart this App to use the new bus data!</font>")); 
		        	else
		        		Config.bReDownloadDBCompleted = true;
		        	
		        }
			} catch (Exception e) {
				
			}
		}
	}
	
    OnItemClickListener lvclickSetting = new OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> a, View v, int index, long id) {
            	// The index must match the row order in the raw setting and settingen files.
            	// Reordering either file without changing this chain triggers the wrong action.
            	if (index == 0)
            		clearDB();
            	else
            		if (index == 1)
            		{
            			downloadDB();	
            		}
            		else if (index == 2)
            			clearSettings();
 	            	   else if (index == 3)
			            	setFontSize();
			            else if (index == 4)
			            	setDisplayUnit();
			            else if (index == 5)
			            	setDisplayFont();			            
			            else if (index == 6)
			            	setRouteColor();
			            else if (index == 7)
			            	setShowFavoriteStopOnMain();        
			            else if (index == 8)
			            	setAutoHorizontal();
			            else if (index == 9)
			            	setShowMainSubFunc();
	            	   else if (index == 10)
			            	setShowStreetView();
	            	   else if (index == 11)
			            	setColorTheme();
	            	   else if (index == 12)
			            	showWidgetList();
			            else if (index == 13)
			            {
			            		new SelectFavoriteStopFolder(mActivity, mContext, mLanguage).showUploadAlertDialog(mActivity, mContext, mLanguage, "configfile");
			            }
			            else if (index == 14)
			            {
			            		new SelectFavoriteStopFolder(mActivity, mContext, mLanguage).downloadFavoriteStop("configfile");
			            }
            	
            	
        }
    };	
    
    public void SetLanguage(String lang)
    {
    	mLanguage = lang;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	
		setContentView(R.layout.activity_introduction);
	
		getActionBar().setBackgroundDrawable(new ColorDrawable(com.calretro.busquerysystematl.Config.getTitleColor(this)));    	
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);


    	this.mContext = this;
    	this.mActivity = this;
    	lvDetailInfo = (ListView) findViewById(R.id.lvIntroductionDetailInfo);
    	
    	Intent intent = getIntent();
        mLanguage = intent.getStringExtra("Language");
        
        // No language extra falls back to Traditional Chinese.
        if (mLanguage == null)
        	mLanguage = "Zh_tw";
        
        showSetting();         
        
    	// Opening the theme picker needs the adapter, so this must come after showSetting.
    	if (intent.getStringExtra("ShowColor") != null)
    		setColorTheme();
        
    	
    	
    }    
    

	public void showSetting()
	{
		getActionBar().setTitle(Translation.translation("設定"));
		String[] data = null;
		// Only the exact value "Zh_tw" selects the Chinese list; any other language gets the
		// English one.
		if (mLanguage.equals("Zh_tw"))
			data = FileUtil.readLine(getResources().openRawResource(getResources().getIdentifier("setting", "raw", getPackageName())));
		else
			data = FileUtil.readLine(getResources().openRawResource(getResources().getIdentifier("settingen", "raw", getPackageName())));
		
		if (data != null)
		{
			ArrayList<String> dataArray = new ArrayList<String>(Arrays.asList(data));
			adapter = new AdaptorSetting(this, this, dataArray, mLanguage);
			adapter.setCurrentStyleString(getCurrentStyleString());
	        lvDetailInfo.setAdapter(adapter);
	        lvDetailInfo.setOnItemClickListener(lvclickSetting);
		}
	}    
    
    public String countBusInfo()
    {
    	StringBuilder str = new StringBuilder();
		int i;
		String cityId;
        String dbMainFile;
        
        // Only cities flagged for a new database are counted. The counts come from the installed
        // folder under rootBusPath, which is why the same call gives before and after figures
        // around the copy.
        for (i = 0 ;i < Config.bHasNewDB.size(); i++)
			if (Config.bHasNewDB.get(i) == true)
			{	
                cityId = Config.cityId.get(i);
                dbMainFile = Config.dbMainFile.get(i);
                // The field is overwritten on every flagged city, so it ends up holding the last
                // one.
                mCityName = Config.cityName.get(i);
                
	        	if (str.toString().isEmpty())
	        		str.append(mCityName+"\n");
	        	else str.append("\n"+mCityName+"\n");
	        	
	    		String[] tmp = FileUtil.readLine(Config.rootBusPath+"/"+dbMainFile+"/route");
	    		str.append(Translation.translation("路線")+": "+tmp.length+"\n");
	    		tmp = FileUtil.readLine(Config.rootBusPath+"/"+dbMainFile+"/stoplocation");
			    str.append(Translation.translation("站牌")+": "+tmp.length+"\n");    
			}
        return str.toString();
    }
    
    public void downloadRouteDB()
    {
		DownloadBusDB task = new DownloadBusDB(false);
		task.execute();    	    	
    }
    
    
    /**
     * A full download takes priority over a diff download. When neither is pending, nothing is
     * downloaded and false is returned.
     */
    public static boolean downloadDBSync()
    {
        if (Config.getDBAllStatus())
            return downloadDBAllSync();
        else if (Config.getDBDiffStatus())
            return downloadDBDiffSync();
        else return false;
    }
    
    public static boolean downloadDBAllSync()
    {
        int i;
        String cityId;
        String dbMainFile;
        Boolean ret = true;
        try {
            //Download DB & Copy DB to local folder
            FileUtil.delete(downloadDBtmpFolder, true);
            File tmpFolder = null;
            tmpFolder = new File(downloadDBtmpFolder);
            if (!tmpFolder.exists())
                tmpFolder.mkdirs();
            
            for (i = 0 ;i < Config.bHasNewDB.size() ; i++ )
                if (Config.bHasNewDB.get(i) == true)
                {                    
                    cityId = Config.cityId.get(i);
                    dbMainFile = Config.dbMainFile.get(i);
                    
                    if (!BusQueryFacade.downloadBusDB(dbMainFile, downloadDBtmpFolder)) 
                    {
                        ret = false;
                        break;
                    }
                }
        
            if (ret)
            {            
                downloadDBComplete = true;
                checkAndCopyDBData(); 
            }
         
            FileUtil.delete(downloadDBtmpFolder, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
        return ret;
    }
    
    /**
     * Keyed by city id. When the first city has an entry, the diff download fetches one archive
     * named after that city instead of one archive per database.
     */
    static public HashMap<String,String> useMergedDiffZipDB = new HashMap<String,String>();
    
    public static boolean downloadDBDiffSync()
    {
        int i;
        String dbMainFile;
        String dbRouteInfo;
        Boolean ret = true;
        int count = 0;
        try {
            //Download DB & Copy DB to local folder
            FileUtil.delete(downloadDBtmpFolder, true);
            File tmpFolder = null;
            tmpFolder = new File(downloadDBtmpFolder);
            if (!tmpFolder.exists())
                tmpFolder.mkdirs();
            
            // Always the first configured city, whatever index the loop below is on.
            String cityId = Config.cityId.get(0);
            long now =System.currentTimeMillis();
            long before =System.currentTimeMillis();
            StringBuilder tmpZipMapping = new StringBuilder();
            
            for (i = 0 ;i < Config.bHasNewDiffDB.size() ; i++ )
                if (Config.bHasNewDiffDB.get(i) == true)
                {
                    dbMainFile = Config.dbMainFile.get(i);
                    // The archive name is the main file name plus the route info derived from that
                    // entry's SQL file.
                    dbMainFile = dbMainFile+Config.dbRouteInfo(Config.sqlDBFile.get(i));
                    if (useMergedDiffZipDB.get(cityId) != null)
                    {
                        dbMainFile = cityId+Config.dbRouteInfo(Config.sqlDBFile.get(i));
                    }

                    
                    if (!BusQueryFacade.downloadDiffBusDB(dbMainFile, downloadDBtmpFolder)) 
                    {
                        ret = false;
                        break;
                    }
                    else 
                    {
                        count++;
                        tmpZipMapping.append(dbMainFile+",");
                        // Stop after one archive when merged mode is on, or once
                        // maxDiffDBDownloadAtOneTime archives succeeded. For example, with a limit
                        // of 3, the loop stops after the third success. A limit of 0 or less means
                        // no count limit.
                        if (useMergedDiffZipDB.get(cityId) != null || (Config.maxDiffDBDownloadAtOneTime > 0 && (count >= Config.maxDiffDBDownloadAtOneTime)))
                            break;
                        else 
                        {
                            // The time budget is checked only after a successful download and only
                            // when the other limits did not stop the loop. A single slow download
                            // can therefore run past maxDiffDBDownloadWaitingTime.
                            now =System.currentTimeMillis();
                            if ((now - before) > Config.maxDiffDBDownloadWaitingTime)
                                break;
                        }
                            
                    }
                }
            
            ReadBusInfoDB.log("Waiting time for download diff db: "+(now - before)+" "+tmpZipMapping.toString());
            
            if (ret)
            {            
                downloadDBComplete = true;
                checkAndCopyDiffDBData(); 
            }else Config.clearDBStatus();
            FileUtil.delete(downloadDBtmpFolder, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
        return ret;
    }
    
    public void downloadDB()
    {
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
	
	    // Setting Dialog Title
	    alertDialog.setCancelable(false);
	    alertDialog.setTitle(Translation.translation("下載資料庫"));
	
	    // Setting Dialog Message
	    alertDialog.setMessage(Translation.translation("請按確定後開始下載"));
	
	    // On pressing OK button
	    alertDialog.setPositiveButton(Translation.translation("確定"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,int which) {
	        	downloadRouteDB();
	            dialog.cancel();
	        }
	    });
	    
	    // on pressing cancel button
	    alertDialog.setNegativeButton(Translation.translation("取消"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.cancel();
	        }
	    });
	
	    // Showing Alert Message
	    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	    alertDialog.create().show();
    }
    
    public void clearDB()
    {
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
	
	    // Setting Dialog Title
	    alertDialog.setCancelable(false);
	    alertDialog.setTitle(Translation.translation("重整路線資料庫"));
	
	    // Setting Dialog Message
	    alertDialog.setMessage(Translation.translation("請按確定後開始重整路線資料庫"));
	
	    // On pressing OK button
	    alertDialog.setPositiveButton(Translation.translation("確定"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,int which) {
	        	// Removing the version file and the diff databases takes effect only on restart,
	        	// as the following dialog tells the user.
	        	File f = new File(Config.versionFile);
	        	if (f.exists())
	        	{
	        		f.delete();
	        	}
	        	Config.clearAllDiffDB();
	        	
	            dialog.cancel();
	            restartApp(Translation.translation("重整完成"));
	        }
	    });
	    
	    // on pressing cancel button
	    alertDialog.setNegativeButton(Translation.translation("取消"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.cancel();
	        }
	    });
	
	    // Showing Alert Message
	    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	    alertDialog.create().show();
    }    
    
    public void restartApp(String title)
    {
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
	
	    // Setting Dialog Title
	    alertDialog.setCancelable(false);
	    alertDialog.setTitle(Translation.translation("完成"));
	
	    // Setting Dialog Message
	    alertDialog.setMessage(title+"\n"+Translation.translation("下次再重啟APP時,新的設定才會生效"));
	
	    // On pressing OK button
	    alertDialog.setPositiveButton(Translation.translation("確定"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,int which) {
	            dialog.cancel();
	        }
	    });
	
	 
	    // Showing Alert Message
	    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	    alertDialog.create().show();
    }    
    
    public void showMsg(String msg)
    {
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
	
	    // Setting Dialog Title
	    alertDialog.setCancelable(false);
	    alertDialog.setTitle(Translation.translation("注意"));
	
	    // Setting Dialog Message
	    alertDialog.setMessage(msg);
	
	    // On pressing OK button
	    alertDialog.setPositiveButton(Translation.translation("確定"), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,int which) {
	            dialog.cancel();
	        }
	    });
	    
	    // Showing Alert Message
	    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	    alertDialog.create().show();
    }
    
    /**
     * Copies recursively and overwrites files of the same name. mkdir creates one level only, so
     * the target's parent must already exist.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation)
			throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(
						targetLocation, children[i]));
			}
		} else {

			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from input stream to output stream
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}    	
    
    /**
     * Deletes every stored preference and favourite file, then refreshes the widget so it stops
     * showing the removed favourite stops.
     */
    public void clearSettings()
    {
        FavoriteStop.deleteSettingFile();
        FavoriteTrain.deleteSettingFile(mLanguage);
        FavoriteTrainNo.deleteSettingFile();   
        FavoriteTrainStop.deleteSettingFile();
        RecentLocation.deleteSettingFile();   
        RecentQuery.deleteSettingFile();   
        RecentRoute.deleteSettingFile();   
        RecentFontSize.deleteSettingFile();   
        RecentArrivalOverlayWindow.deleteSettingFile();
        MaskedRouteId.deleteSettingFile();
        RecentShowNextBus.deleteSettingFile();
        RecentFilterOutRoute.deleteSettingFile();
        RecentBoldFace.deleteSettingFile();
        RecentSearchStop.deleteSettingFile();
        RecentMusic.deleteSettingFile();
        RecentStyle.deleteSettingFile();
        RecentIntercityCity.deleteSettingFile();
        RecentFilterNearStopHint.deleteSettingFile();
        RecentCustomRouteColor.deleteSettingFile();
        RecentCustomColor.deleteSettingFile();
        RecentCustomRouteAlias.deleteSettingFile();
        RecentButtonRemark.deleteSettingFile();
        FavoriteStop.updateFavoriteStopWidget(mContext);        
        
        showMsg(Translation.translation("個人設定已清除"));
    }

    public void downloadBusDBInSilentMode() 
    {
        // The flag is set before the task starts, so a second call while it is still true starts
        // nothing.
        if (!bDownloadingDB)
        {
           downloadDBComplete = false;
           bDownloadingDB = true;
           DownloadBusDB task = new DownloadBusDB(true);
           task.execute();
        }        
    }
    
    private static void checkAndCopyDBData()
    {
        if (downloadDBComplete)
        {
            try 
            { 
                // The files are installed only if their line counts match the downloaded
                // routecount.txt. Otherwise the temp files stay uninstalled and the flags are
                // still reset below.
                if (isValidDownloadedDB(downloadDBtmpFolder))
                {
                    copyDirectory(new File(downloadDBtmpFolder), new File(Config.rootBusPath)); 
                    FileUtil.delete(downloadDBtmpFolder, true);
                    for (int i = 0 ;i < Config.bHasNewDB.size() ; i++ )
                        if (Config.bHasNewDB.get(i) == true)
                        {    
                            String dbMainFile = Config.dbMainFile.get(i);
                            // Write the time tag after the DB is copied
                            Config.writeTimeTag(Config.rootBusPath+"/"+dbMainFile);
                            
	                        // The database for this entry was just replaced whole, so its diff
	                        // folder is cleared.
	                        BusQueryFacade.clearValidDiffFolder(Config.rootDiffBusPath+"/"+dbMainFile+Config.dbRouteInfo(Config.rootBusPath+"/"+dbMainFile));	                        
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } 
            // Reset even after an exception or a failed validation, so the same download is not
            // installed twice.
            downloadDBComplete = false; 
            Config.clearDBStatus();
        }            
    }
    
    private static void checkAndCopyDiffDBData()
    {
        if (downloadDBComplete)
        {
            try 
            { 
                copyDirectory(new File(downloadDBtmpFolder), new File(Config.rootDiffBusPath)); 
                // The folder names must be collected before the temp folder is deleted on the next
                // lines.
                File list[] = new File(downloadDBtmpFolder).listFiles();
                HashSet<String> folderInRecentDownloaded = new HashSet<String>();
                for (File f: list)
                    if (f.isDirectory())
                        folderInRecentDownloaded.add(f.getName());
                        
                FileUtil.delete(downloadDBtmpFolder, true);
                for (int i = 0 ;i < Config.bHasNewDiffDB.size() ; i++ )
                {    
                    String dbMainFile = Config.dbMainFile.get(i);
                    String orgFileName = Config.rootBusPath+"/"+dbMainFile;
                    String diffName = Config.dbRouteInfo(orgFileName);
                    String diffPathFolder = dbMainFile+diffName;
                    String targetSqlPath = Config.rootDiffBusPath+"/"+diffPathFolder;
                    
	                    // Also covers entries whose flag is off but whose folder came down in the
	                    // batch, as happens with a merged archive.
	                    if (Config.bHasNewDiffDB.get(i) == true || folderInRecentDownloaded.contains(diffPathFolder))
	                    {   
		                    // The time tag is written only when the diff folder is accepted.
		                    if (BusQueryFacade.setValidDiffFolder(orgFileName, targetSqlPath))
		                    {
		                        // Write the time tag after the DB is copied
		                        Config.writeTimeTag(orgFileName);
		                    }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } 
            downloadDBComplete = false; 
            Config.clearDBStatus();
        }            
    }        
    
    /**
     * Counts the line breaks in the given text.
     */
    static public int countLine(String content)
    {
        int count = 0;
        try {
              // Counts "\n" only, so a final line without a newline is not counted. For example,
              // "a\nb" gives 1 and "a\nb\n" gives 2.
              Pattern p = Pattern.compile("\n"); 
              Matcher m = p.matcher(content); 
              while(m.find())   
                        count++;
        } catch (Exception e){}
        
        return count;
    }
    
    /**
     * Builds the "routes-stoplocations-stops" signature that must equal routecount.txt. For
     * example, 120, 3400 and 5000 lines give "120-3400-5000". A read failure leaves the remaining
     * counts at 0.
     */
    static public String countDBInfo(String busDBFolder)
    {
        int nRouteCount = 0;
        int nSLCount = 0;
        int nStopCount = 0;
        
        try {
            String routeInfo = FileUtil.read(busDBFolder+"/"+"route", "UTF-8"); 
            nRouteCount = countLine(routeInfo);

            routeInfo = FileUtil.read(busDBFolder+"/"+"stoplocation", "UTF-8"); 
            nSLCount = countLine(routeInfo);
            
            routeInfo = FileUtil.read(busDBFolder+"/"+"stop", "UTF-8"); 
            nStopCount = countLine(routeInfo);
        }catch(Exception e){
            e.printStackTrace();
        }
         
        return nRouteCount+"-"+nSLCount+"-"+nStopCount;
    }
    
    static public boolean isValidDownloadedDB(String downloadedRoot)
    {
        for (int i = 0 ;i < Config.bHasNewDB.size() ; i++ )
            if (Config.bHasNewDB.get(i) == true)
            {    
                String buffer = countDBInfo(downloadedRoot+"/"+Config.dbMainFile.get(i));    
                String actualResult = "";
                try {
                    actualResult = FileUtil.read(downloadedRoot+"/"+Config.dbMainFile.get(i)+"/routecount.txt", "UTF-8"); 
                } catch (Exception e) {
                }
                // A missing or unreadable routecount.txt fails the check for the whole download.
                // The loop returns at the first mismatching city.
                if (actualResult.isEmpty() || buffer.isEmpty())
                    return false;
                else if (!actualResult.equals(buffer))
                    return false;                    
            }
        
        return true;
    }    
	
    public void setFontSize()
    {
    	showRouteDemo();
    }
    
    public void setDisplayUnit()
    {
    	String selectedUnit = "";
    	// Slot 39 holds the distance unit. The first toggle with nothing stored writes "mile";
    	// "meter" becomes "mile", and any other value becomes "meter".
    	String recentUnit = RecentFilterNearStopHint.readRecentMode(39);
    	if (recentUnit == null)
    		selectedUnit = "mile";
    	else 
    	{
    		if (recentUnit.equals("meter"))
    			selectedUnit = "mile";
    		else selectedUnit = "meter";
    	}
    	
    	RecentFilterNearStopHint.writeRecentMode(selectedUnit, 39);
    	adapter.notifyDataSetChanged();
    }
    
    public void setRouteColor()
    {
    	String selectedUnit = "";
    	// Slot 29 holds the route colour mode. The first toggle writes "blackandwhite". Config is
    	// updated too, so the change applies without reading the slot again.
    	String recentUnit = RecentFilterNearStopHint.readRecentMode(29);
    	if (recentUnit == null)
    		selectedUnit = "blackandwhite";
    	else 
    	{
    		if (recentUnit.equals("colorful"))
    			selectedUnit =	"blackandwhite";
    		else selectedUnit =	"colorful";
    	}
    	
    	Config.setRouteColorSetting(selectedUnit);
    	RecentFilterNearStopHint.writeRecentMode(selectedUnit, 29);
    	adapter.notifyDataSetChanged();
    }    
    
    public void setDisplayFont()
    {
    	NewMenuItem.remove(NewMenuItem.DISPLAYFONT);
    	selectFont();
    }    
    
    
    
    public void setShowFavoriteStopOnMain()
    {
    	String selectedValue = "";
    	// Slot 28. Nothing stored counts as "0", so the first toggle writes "1". It applies only
    	// after a restart, as the toast says.
    	String recentValue = RecentFilterNearStopHint.readRecentMode(28);
    	if (recentValue == null)
    		selectedValue = "1";
    	else 
    	{
    		if (recentValue.equals("0"))
    			selectedValue =	"1";
    		else selectedValue =	"0";
    	}    	
    	RecentFilterNearStopHint.writeRecentMode(selectedValue, 28);
    	
        ToastCompat.makeText(this, Translation.translation(mLanguage, "請注意,重啟APP後才會生效!", "Take effect after restart the APP!"), Toast.LENGTH_SHORT).show();
    	
    	adapter.notifyDataSetChanged();
    }   
    
    public void setAutoHorizontal()
    {
    	String selectedValue = "";
    	// Slot 38, the same toggle rule as slot 28.
    	String recentValue = RecentFilterNearStopHint.readRecentMode(38);
    	if (recentValue == null)
    		selectedValue = "1";
    	else 
    	{
    		if (recentValue.equals("0"))
    			selectedValue =	"1";
    		else selectedValue =	"0";
    	}    	
    	RecentFilterNearStopHint.writeRecentMode(selectedValue, 38);
    	adapter.notifyDataSetChanged();
    }      
    
    public void setShowMainSubFunc()
    {
    	String selectedValue = "";
    	// Slot 18. Here nothing stored counts as "1", so the first toggle writes "0".
    	String recentValue = RecentFilterNearStopHint.readRecentMode(18);
    	if (recentValue == null)
    		selectedValue = "0";
    	else 
    	{
    		if (recentValue.equals("1"))
    			selectedValue =	"0";
    		else selectedValue =	"1";
    	}    	
    	RecentFilterNearStopHint.writeRecentMode(selectedValue, 18);
    	adapter.notifyDataSetChanged();

    }    
    
    public void setShowStreetView()
    {
    	String selectedValue = "";
    	String defaultValue = "0";
    	
    	// Slot 19 cycles through three states: 0 to 1, 1 to 2, and 2 or any other value back to 0.
    	// When nothing is stored, the first city's default is used; if that is missing too, the
    	// value counts as "0".
    	String recentValue = RecentFilterNearStopHint.readRecentMode(19);
    	
    	if (recentValue == null)
    		recentValue = Config.defaultShowOneStopMode.get(Config.cityId.get(0));
    	if (recentValue == null || recentValue.equals("0"))
    		defaultValue =	"1";
    	else if(recentValue.equals("1"))
    		defaultValue =	"2";
    	else 
    		defaultValue =	"0";

		selectedValue = defaultValue;
    	
    	RecentFilterNearStopHint.writeRecentMode(selectedValue, 19);
    	adapter.notifyDataSetChanged();

    }    
    
    
    public void showRouteDemo()
    {
		try {
			new ShowRouteStopExample().showRouteDemo(this, this.mContext, this.mLanguage, onDismissListener);
		} catch (Exception e) {
			
		}    
    }
            
    public void selectFont()
    {
    	new SelectFont(mContext, this, mLanguage).showFontList(onDismissListener2);
    }

    
    /**
     * Refreshes the list after the demo dialog closes, so the changed font size shows on the
     * settings rows.
     */
    OnDismissListener onDismissListener = new OnDismissListener() {
    	@Override 
        public void onDismiss(DialogInterface dialog) {
    		if (adapter != null)
    			adapter.notifyDataSetChanged();
        }
    };     
    
    /**
     * Same refresh for the font and widget dialogs, with any exception ignored.
     */
    OnDismissListener onDismissListener2 = new OnDismissListener() {
    	@Override 
        public void onDismiss(DialogInterface dialog) {
    		try{
    			    adapter.notifyDataSetChanged();
    		   } catch (Exception e)
    		   {
    			   
    		   }
        }
    };      
    
    
    /**
     * Parses "id:name" pairs separated by commas, for example "id1:name1,id2:name2". Entries that
     * do not split into exactly two parts are skipped, and null just empties the map.
     */
    public static void setUseMergedDiffZipDB(String infoString)
    {
        try {
        
            if (useMergedDiffZipDB == null)
                useMergedDiffZipDB = new HashMap<String, String>();
            useMergedDiffZipDB.clear();
            if (infoString == null)
                return;
            String[] cityInfo = infoString.split(",");
            for (int i=0 ; i < cityInfo.length ;i++)
            {
                String[] cityId_cityName = cityInfo[i].split(":");
                if (cityId_cityName.length != 2)
                    continue;
                useMergedDiffZipDB.put(cityId_cityName[0], cityId_cityName[1]);
            }
        } catch (Exception e) {
        }
        
    }
    
	Dialog dialogArrivalTimeList;    
    public void setColorTheme()
    {
    	showListView(Translation.translation(mLanguage, "請選擇一個顏色樣式", "Select a color theme"), clickThemeColor);
    }

    OnItemClickListener clickThemeColor = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        	try {
        		// Row 0 is the default entry that showListView adds ahead of the styles, so style
        		// rows are offset by one.
        		if (position > 0)
        			RecentStyle.writeUserSelectedStyle(RecentStyle.defaultStyle.getJSONObject(position-1).getString("name"));
        		else RecentStyle.clearUserSelectedStyle();
        		
				// dialogArrivalTimeList is set by showListView, which opens this picker.
				dialogArrivalTimeList.dismiss();
				String currentTheme = getCurrentStyleString();
				adapter.setCurrentStyleString(currentTheme);
				adapter.notifyDataSetChanged();
				// The action bar colour is re-read so the new theme shows at once.
				SettingActivity.this.getActionBar().setBackgroundDrawable(new ColorDrawable(com.calretro.busquerysystematl.Config.getTitleColor(SettingActivity.this.mContext)));
        		
			} catch (Exception e) {
			}
        	
        }
    };		
    
    public String getDefaultHtmlColor()
    {
    	try {
    		JSONObject obj = RecentStyle.readRecentLanguage(true);
    		// Fallback swatch colour when the stored style has no title colour.
    		String color = "#55aabb";
    		if (obj != null && obj.has("mainactivitytitlecolor"))
    			color = obj.getString("mainactivitytitlecolor");
    		
    		JSONObject newObj = new JSONObject();
    		newObj.put("name", Translation.translation(mLanguage, "預設", "Default"));
    		newObj.put("mainactivitytitlecolor", color);
    		
    		return getHtmlColor(newObj);
    	} catch (Exception e) {
    	}
    	return "";
    }
    
    public String getCurrentStyleString()
    {
    	try {
    		String currentStyleId = RecentStyle.readUserSelectedStyle();
    		if (currentStyleId != null)
    		{
    			// An id that no longer matches a built-in style falls back to the default entry.
    			JSONObject jsonTmp = RecentStyle.useDefaultStyle(currentStyleId);
    			if (jsonTmp != null)
    				return getHtmlColor(jsonTmp);
    			
    		}	
    		return getDefaultHtmlColor();
    	} catch (Exception e) {
    	}
    	return "";
    }
    
    public String getHtmlColor(JSONObject obj)
    {
    	try {
    		String color = obj.getString("mainactivitytitlecolor");
    		String name = obj.getString("name");
    		// HTML row made of a filled block character in the style colour, followed by the style
    		// name in black.
    		String tmp = "<font color=\""+color+"\">&#9608;</font>&emsp<font color=\"#000000\">"+name+"</font>";
    		
    		return tmp;
    	} catch (Exception e) {
    	}
    	
    	return "";    			
    }
    
    public void showListView(String title, OnItemClickListener onClickListener)
    {
    	try {
			ArrayList<String> data = new ArrayList<String>();
			// The default entry must stay first to match the position - 1 offset in
			// clickThemeColor.
			data.add(getDefaultHtmlColor());
			
	    	for (int i = 0 ; i < RecentStyle.defaultStyle.length(); i++)
	    		data.add(getHtmlColor(RecentStyle.defaultStyle.getJSONObject(i)));
	    	
	    	AlertDialog.Builder ArrivalTimeListDialog = new AlertDialog.Builder(mContext);
	    	AdaptorStopScheduleChoiceOne adaptor = new AdaptorStopScheduleChoiceOne(this, mContext, data, mLanguage);
	    	adaptor.setType(5);
	    	
	        View inflatedView = getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
	        ArrivalTimeListDialog.setView(inflatedView);
	        
	        ListView lvStopSchedule = (ListView)inflatedView.findViewById(R.id.lvStopScheduleArrivalTimeList);
	        lvStopSchedule.setAdapter(adaptor);
	        lvStopSchedule.setOnItemClickListener(onClickListener);
	
	        //ArrivalTimeDialogTitle
	        View inflatedViewTitle = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
	        
			LinearLayout layout = (LinearLayout)inflatedViewTitle.findViewById(R.id.layoutCustomDialogTitle);
	    	layout.setBackgroundColor(Config.getTitleColor(mContext));
	        
	        TextView tvTitle = (TextView)inflatedViewTitle.findViewById(R.id.tvCustomTitle);
	        tvTitle.setText(title);
	
	    	ArrivalTimeListDialog.setCustomTitle(inflatedViewTitle);
	    	
	    	// The reference is kept so the item click and title click handlers can dismiss it.
	    	dialogArrivalTimeList = ArrivalTimeListDialog.show();
	    	
	    	tvTitle.setOnClickListener(new OnClickListener() {
	 
	                @Override 
	                public void onClick(View view) {
	            	             dialogArrivalTimeList.dismiss();
	                		
	                    }
	    	 });        	
    	
    	} catch (Exception e) {
    	}
    	    }
    

	public void showWidgetList()
	{		
	    // The widget list is offered only on SDK level 31 or higher; below that, the row does
	    // nothing.
	    if (Build.VERSION.SDK_INT < 31)
	        return;
		
    	new SelectWidgetBackground(this.mContext, this, mLanguage).showWidgetList(onDismissListener2);
	}	    
    
}
