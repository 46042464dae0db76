package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.adaptor.AdaptorFavoriteStopFolderList;
import com.calretro.busquerysystematl.adaptor.AdaptorIconList;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop.FavoriteStopFolderInfo;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Dialog for choosing, managing, importing and exporting favorite stop groups. It also drives the
 * widget pin shortcut and the server backup. One instance keeps one main dialog and one shared
 * sub-dialog at a time in its fields.
 */
public class SelectFavoriteStopFolder
{
	String mLanguage;
	Activity mActivity;
	Context mContext;
	String mStopIdRouteId;
	String mStopLocationId;

	OnDismissListener mOnDismissListener;
	/**
	 * Dialog mode: 0 picks a group to add the current stop or route to, 1 manages groups, 2
	 * imports (file list plus server download) and 3 exports (file list plus server upload). Most
	 * visibility and click handling below branches on this value.
	 */
	int mDeleteGroup=0;
	RadioGroup mRouteDirectionRg;
	CheckBox cbAddShortcut;
	
	public SelectFavoriteStopFolder()
	{
		
	}
	
	public SelectFavoriteStopFolder(Activity activity,Context context,String language)
	{
		mActivity = activity;
		mContext = context;
		mLanguage = language;
	}
	
	Dialog dialog;
	/**
	 * Opens in mode 0, which adds the given stop or route to a group.
	 */
	public void showFavoriteStopFolder(Activity activity,Context context,String language,String stopIdRouteId,String stopLocationId,OnDismissListener onDismissListener)
	{
		showFavoriteStopFolder(activity,context,language,stopIdRouteId,stopLocationId,onDismissListener,0);
	}
	
	/**
	 * Static so the OK button in the static hint can close the most recently shown hint.
	 */
	static Dialog dialogHint2;
	/**
	 * Shown when the user tries to pin a fifth shortcut. It cannot be cancelled, so OK is the only
	 * way to close it.
	 */
	public static void showShortcutHintMessage(Context context,final Activity activity,final String language)
	{
		try
		{
			String hint;
			hint = Translation.translation(language,
					"桌面快捷按鈕最多祗能<font color=red>釘選4個</font>,請先在常用站牌頁面長按站牌名稱,出現選單後<font color=red>取消釘選</font>不常用的常用站牌,請注意:所有的常用站牌還是可以從桌面捷徑工具的清單列表中選取,而釘選在快捷列的按鈕建議留給<font color=red>最常使用的常用站牌</font>.",
					"Pin buttons can only be created <font color=red>up to 4 pins</font>. Please long press the stop name on the favorite stop page. After the popup menu appears, <font color=red>remove the uncommonly used stop pin</font>. Please note: all favorite stops can be accessed from the list view in the widget tool. It is recommended to use pin button for <font color=red>frequently used favorite stops</font>.");		
			Builder builder = new AlertDialog.Builder(context);
			        LayoutInflater inflater = activity.getLayoutInflater();
			        builder.setCancelable(false);
			        View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			        builder.setView(dialogView);
			        TextView tv = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
			        tv.setText(Html.fromHtml(hint));
			        CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
			    	cb.setVisibility(View.GONE);
			        Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
			        btn.setText(Translation.translation(language, "知道了", "OK"));
			        btn.setTag(cb);	        
			        try
			        {
			        	Button btnAction = (Button) dialogView.findViewById(R.id.btnAdaptorAction);
			    		btnAction.setVisibility(View.GONE);
			    		// The picture is optional: a null path or any error leaves the web view
			    		// hidden and the text-only hint is still shown.
			    		String file = PrepareDataFacade.getNotificationHintPicPath("pin.jpg", language);
			    		if (file!=null)
			    		{
			    			((LinearLayout)dialogView.findViewById(R.id.llConfirmDialogWebView)).setVisibility(View.VISIBLE);
			    			WebView webView = (WebView) dialogView.findViewById(R.id.wvConfirmDialog);
			    			ShowDetailInfo.showWebView(webView,file);
			    		}
			        }
			        catch(Exception e){}
			        btn.setOnClickListener(new OnClickListener() { 
						public void onClick(View v)
			        	{
			        		if(dialogHint2!=null)
			        			dialogHint2.dismiss();	
			        	}});	
			    	
			        View title = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main,null);
			        tv = (TextView)title.findViewById(R.id.tvCustomDialogTitleMain);
			        tv.setText(Translation.translation(language,
			        		"溫馨小提示-釘選桌面捷徑按鈕",
			        		"A little hint-Pin Widget Button"));
			        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
			        
				    builder.setCustomTitle(title);
				    dialogHint2 = builder.show();	
		}
		catch(Exception e)
		{}
	}




	/**
	 * Runs one upload or download against the server. A null id means upload and a non-null id
	 * means download with that ID. The result is null on any failure, since exceptions are
	 * swallowed.
	 */
	private class uploadDownloadFavoriteStopTask extends AsyncTask<Void, Void, String> {
		String mType;
		String mId;
	    public uploadDownloadFavoriteStopTask(String type,String id) {
	    	mType = type;
	    	mId = id;
	    }

	    /**
	     * A transparent progress dialog with a custom layout; onPostExecute dismisses it before
	     * acting on the result.
	     */
	    protected void onPreExecute() 
	    {
	    	barProgressDialog = ProgressDialog.show(mContext, null, null, true);
	    	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    	barProgressDialog.setContentView(R.layout.progress_bar);

	    }
	    
	    @Override
	    protected String doInBackground(Void... arg0)
	    {
	    	try
	    	{
	    		String data = null,cityId;
	    		String result = null;
	    		String id = mId;
	    		
	    		// A null mId means upload: a fresh ID is made and the local data is serialized.
	    		// "configfile" sends the config files; any other type, including "", sends the
	    		// favorite stops.
	    		if (id==null)
	    		{
		    		SecureRandom random = new SecureRandom();
		    	    // Each half is a random int in 0..65534, zero-padded to five digits, so an ID
		    	    // looks like "00042-31337". The same ID is shown to the user after upload and
		    	    // must be typed back in to download.
		    	    id = String.format("%05d", random.nextInt(65535)) + "-" +
		    	    		String.format("%05d", random.nextInt(65535));
		    	     
		    		if (mType.equals("configfile"))
		    			data = Config.configFileAsString();
		    		else
		    			data = FavoriteStop.favoriteStopAsString();
	    		}
	    		cityId = Config.cityId.get(0);
	    		// The server key is the first city ID, then the type, a dash and the ID. For
	    		// example, type "" and ID "00042-31337" give cityId + "-00042-31337". For a
	    		// download, data stays null.
	    		result = PrepareDataFacade.backupRestoreFavoriteStop(cityId+mType+"-"+id,data);
	    		ReadBusInfoDB.log("BackupRestoreFavoriteStop: "+result);
	    		// mId is null only for an upload, so the two modes judge the reply differently: an
	    		// upload needs a reply starting with "1", while a download fails on null, empty or
	    		// a leading "0" and otherwise returns the whole reply.
	    		if (mId==null)
	    		{
		    		if (result==null || result.isEmpty() || !result.startsWith("1"))
		    			return null;
		    		return id;
	    		}
	    		else
	    		{
	    			if (result==null)
	    				return null;
	    			else if (result.isEmpty())
	    				return null;
	    			else if (result.startsWith("0"))
	    				return null;
	    		}
	    		// In download mode the returned string is the server's payload, not an ID;
	    		// onPostExecute receives it as its "id" argument and loads it into the config
	    		// files or favorite stops.
	    		return result;
	    	}
	    	catch(Exception e){}
	    	return null;
	    }

	    @Override
	    protected void onPostExecute(final String id)
	    {
	    	try
	    	{
	    		if (barProgressDialog!=null)
			    	if (barProgressDialog.isShowing())
			    		barProgressDialog.dismiss();
	    	}
	    	catch(Exception e){}
	        
	        try
	        {
		        if (mId==null)
		        {
		        	if (id!=null)
		        	{
		        		showUploadCompleteMsg(id);	
		        	}
		        	else
		        	{
		        		ToastCompat.makeText(mContext,
		        			Translation.translation(mLanguage,"上傳失敗",
		        					"Upload failed!!"), Toast.LENGTH_LONG).show();
		        	}
		        }
		        else
		        {
		        	if (id==null)
		        		ToastCompat.makeText(mContext,
			        			Translation.translation(mLanguage,"下載失敗,無此ID",
			        					"Download Failed! No ID"), Toast.LENGTH_LONG).show();
		        	else
		        	{
		        		if (mType.equals("configfile"))
		        		{
		        			Config.stringToConfigFiles(id);
		        		}
		        		else
		        		{
		        			FavoriteStop.stringToFavoriteStop(id);
		        		}
		        		// The extra-info map file is checked and the widget refreshed after every
		        		// successful download, for both data types.
		        		FavoriteStop.checkAndCreatExtraInfoMapFile();
		        		FavoriteStop.updateFavoriteStopWidget(mContext);
		        		ToastCompat.makeText(mContext,
				        			Translation.translation(mLanguage,"下載成功",
				        					"Download Successful!"), Toast.LENGTH_LONG).show();
		        	}
		        }
		        
		        // The main import/export dialog closes only after the transfer finishes, whether
		        // it succeeded or failed.
		        dialog.dismiss();	
	        }
	        catch(Exception e){}
	    }
	}

	
	/**
	 * Stores all arguments in fields first, because the click listeners and the task read them
	 * later. Any exception aborts quietly and no dialog appears.
	 */
	public void showFavoriteStopFolder(Activity activity,Context context,String language,String stopIdRouteId,String stopLocationId,OnDismissListener onDismissListener,int deleteGroup)
	{
		try
		{  
			mLanguage = language;
			mStopIdRouteId = stopIdRouteId;
			mStopLocationId = stopLocationId;
			mDeleteGroup = deleteGroup;
			mActivity = activity;
			mContext = context;
			mOnDismissListener = onDismissListener;
			
		    Builder builder = new AlertDialog.Builder(mActivity);
		    LayoutInflater inflater = mActivity.getLayoutInflater();
		    dialogView = inflater.inflate(R.layout.activity_favoritestopfolderlist, null);
		    builder.setView(dialogView);
		    
		    LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.llAdaptorFavoriteStopFolderRouteDirection);
		    // Route entries are recognised only by an uppercase or lowercase "ROUTENAME" prefix.
		    // Anything else is treated as a stop and hides the direction choice.
		    boolean isRoute = (mStopIdRouteId.startsWith("ROUTENAME") || mStopIdRouteId.startsWith("routename"));
		    if (isRoute==false)
		    	ll.setVisibility(View.GONE);
		    
		    mRouteDirectionRg = (RadioGroup) dialogView.findViewById(R.id.rgFavoriteStopFolderRouteDirection);
		    RadioButton rb0 = (RadioButton) dialogView.findViewById(R.id.rbFavoriteStopFolderRouteDirection0);
		    rb0.setText(Translation.translation(mLanguage, "去程", "Go"));
		    
		    RadioButton rb1 = (RadioButton) dialogView.findViewById(R.id.rbFavoriteStopFolderRouteDirection1);
		    rb1.setText(Translation.translation(mLanguage, "返程", "Back"));
		    
		    if (isRoute==true)
		    {
		    	try
		    	{
		    		// The part after the first ':' is the route ID; a missing part throws and
		    		// leaves the default Go/Back labels.
		    		String[] s = mStopIdRouteId.split(":");
		    		ReadBusInfoDB.getRouteInfo(s[1]);
		    		
		    		// Returns 2 when both directions have stops, 0 for go only and 1 for back
		    		// only. The radio buttons are trimmed to match, and a back-only route
		    		// preselects the back button, since addToFavoriteStop reads the checked
		    		// button.
		    		int dir = getRouteDirections(mStopIdRouteId);
		    		if (dir==0)
		    		{
		    			rb1.setVisibility(View.GONE);
		    			rb0.setText(ShowDetailInfo.getRouteDestinationFinal(s[1],"0",false));
		    		}
		    		else if (dir==1)
		    		{
		    			rb0.setVisibility(View.GONE);
		    			mRouteDirectionRg.check(R.id.rbFavoriteStopFolderRouteDirection1);
		    			rb1.setText(ShowDetailInfo.getRouteDestinationFinal(s[1],"1",false));
		    		}
		    		else
		    		{
		    			rb0.setText(ShowDetailInfo.getRouteDestinationFinal(s[1],"0",false));
		    			rb1.setText(ShowDetailInfo.getRouteDestinationFinal(s[1],"1",false));
		    		}
		    	}
		    	catch(Exception e){}
		    }
		    
		    TextView header = (TextView)dialogView.findViewById(R.id.tvAdaptorFavoriteStopHeaderFolder);
		    // Modes 2 and 3 list files, not groups.
		    if (mDeleteGroup==2 || mDeleteGroup==3)
		    	header.setText(Translation.translation(mLanguage, "現有檔案", "Existing Files"));
		    else
		    	header.setText(Translation.translation(mLanguage, "群組名稱", "Group Name"));
		    
		    header = (TextView)dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderDelete);
		    if (mDeleteGroup==1)
		    	header.setText(Translation.translation(mLanguage, "功能", "Func."));
		    else
		    	header.setText(Translation.translation(mLanguage, "刪除", "Del"));
		    
		    ListView listView = (ListView) dialogView.findViewById(R.id.lvFavoriteStopFolderList);
		    adapter = new AdaptorFavoriteStopFolderList(mActivity,mContext,mLanguage,mDeleteGroup);
		    listView.setAdapter(adapter);
		    listView.setOnItemClickListener(lvClickAddFavoriteStop);
		    
		    Button btn = (Button) dialogView.findViewById(R.id.btnFavoriteStopFolderListNew);
		    
		    LinearLayout llExtra3 =  (LinearLayout) dialogView.findViewById(R.id.llFavoriteStopFolderListExtra3);
		    llExtra3.setVisibility(View.GONE);
		    
		    Button btnNew2 = (Button) dialogView.findViewById(R.id.btnFavoriteStopFolderListNew2);
		    
		    Button btnUploadDownload = (Button) dialogView.findViewById(R.id.btnFavoriteStopFolderListUploadDownload);
		    // Import/export modes relabel the "new" button as Export and set the server button for
		    // upload (3) or download (2). The shortcut checkbox and the new-group inputs are set
		    // up only in modes 0 and 1.
		    if (mDeleteGroup==2 || mDeleteGroup==3)
		    {
		    	btn.setText(Translation.translation(mLanguage, "匯出", "Export"));
		    	if (mDeleteGroup==3)
		    		btnUploadDownload.setText(Translation.translation(mLanguage, "上傳至主機端(方便更換手機時使用)",
		    				"Upload to server"));
		    	if (mDeleteGroup==2)
		    		btnUploadDownload.setText(Translation.translation(mLanguage, "自主機端下載",
		    				"Download from server"));
		    }
		    else
		    {
		    	cbAddShortcut = (CheckBox)dialogView.findViewById(R.id.cbFavoriteStopShortcut);
		    	cbAddShortcut.setText(Translation.translation(mLanguage,
		    			"釘選為桌面捷徑按鈕",
		    			"Pin on home screen as widget button"));
		    	cbAddShortcut.setVisibility(View.VISIBLE);
		    	cbAddShortcut.setOnClickListener(clickCbShortcut);
		    	// Pinning is not offered in manage mode or for IDs starting with "TRA" or "THSR".
		    	if (mDeleteGroup==1 || mStopIdRouteId.startsWith("TRA") || mStopIdRouteId.startsWith("THSR"))
		    		cbAddShortcut.setVisibility(View.GONE);
		    	
		    	llExtra3.setVisibility(View.VISIBLE);
		    	
		    	btn.setText(Translation.translation(mLanguage, "加入新群組", "New Group"));
		    	EditText ed = (EditText) dialogView.findViewById(R.id.edFavoriteStopFolderListNew);
		    	ed.setHint(Translation.translation(mLanguage, "在此輸入群組名稱", "Input Group Name"));
		    	ed.setHintTextColor(Color.parseColor("#aaaaaa"));
		    	
		    	btnNew2.setText(Translation.translation(mLanguage, "加入套裝行程群組", "Package Plan"));
		    	ed = (EditText) dialogView.findViewById(R.id.edFavoriteStopFolderListNew2);
		    	ed.setHint(Translation.translation(mLanguage, "群組名稱", "Group Name"));
		    	ed.setHintTextColor(Color.parseColor("#aaaaaa"));
		    }
		    
		    
		    btn.setOnClickListener(clickNewFolder); 
		    btnNew2.setOnClickListener(clickNewFolder2);
		    btnUploadDownload.setOnClickListener(clickUploadDownload);
		    
		    btn = (Button) dialogView.findViewById(R.id.btnFavoriteStopFolderListBack);
		    btn.setText(Translation.translation(mLanguage, "返回", "Back"));
		    btn.setOnClickListener(clickBack);
		    
	    	LinearLayout ll2 = (LinearLayout) dialogView.findViewById(R.id.llAdaptorFavoriteStopFolderButtons);
		    ll2.setVisibility(View.GONE);
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderDelete);
		    btn.setText(Translation.translation(mLanguage, "刪除", "Del"));
		    btn.setOnClickListener(clickDelete); 
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderMoveUp);
		    btn.setText(Translation.translation(mLanguage, "上移", "Up"));
		    btn.setOnClickListener(clickMoveUp); 
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderMoveDown);
		    btn.setText(Translation.translation(mLanguage, "下移", "Down"));
		    btn.setOnClickListener(clickMoveDown); 
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderRename);
		    btn.setText(Translation.translation(mLanguage, "重新命名", "Rename"));
		    btn.setOnClickListener(clickRename);
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderNew);
		    btn.setText(Translation.translation(mLanguage, "新增", "New"));
		    btn.setOnClickListener(clickNew); 
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderIcon);
		    btn.setText(Translation.translation(mLanguage, "圖示", "Icon"));
		    btn.setOnClickListener(clickIcon); 
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderImport);
		    btn.setText(Translation.translation(mLanguage, "匯入", "Import"));
		    btn.setOnClickListener(clickImport); 
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderExport);
		    btn.setText(Translation.translation(mLanguage, "匯出", "Export"));
		    btn.setOnClickListener(clickExport); 
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderUseGroupAll);
		    btn.setText(Translation.translation(mLanguage, "顯示「全部」\n群組", "Show 'All'\nGroup"));
		    btn.setOnClickListener(clickUseAllGroup);
		    if (FavoriteStop.bShowAllFavoriteStops)
		    	btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
		    else
		    	btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
		    
		    // With city "any" the "All" group toggle is hidden; clickUseAllGroup relies on this
		    // and does not check the city itself.
		    if (Config.cityId.size()>0 && Config.cityId.get(0).equals("any"))
		    {
		    	btn.setVisibility(View.GONE);
		    }
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderIconPosition);
		    btn.setText(Translation.translation(mLanguage, "顯示「圖示」\n在左方", "Show Icon\non left"));
		    btn.setOnClickListener(clickIconPosition);
		    if (FavoriteStop.bShowIconOnLeft)
		    	btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
		    else
		    	btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
		    
		    btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderShowDefaultGroup);
		    btn.setText(Translation.translation(mLanguage, "顯示「預設」\n群組", "Pre-defined\nGroup"));
		    btn.setOnClickListener(clickShowDefaultGroup);
		    if (FavoriteStop.bShowDefaultGroup)
		    	btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
		    else
		    	btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
		    // The default-group toggle is hidden when there are no predefined groups.
		    ArrayList<String> al = Translation.getFavoriteStopGroups();
		    if (al==null || al.size()==0)
		    	btn.setVisibility(View.GONE);
		    
		    TextView tv = (TextView)dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderUseAll);
		    tv.setText(Translation.translation(mLanguage, "全部","All"));
		    showAllGroupIcon(tv);
		    // The "All" row appears only in manage mode, with the toggle on, and when the city is
		    // not "any".
		    if (mDeleteGroup!=1 || !FavoriteStop.bShowAllFavoriteStops
		    	|| (Config.cityId.size()>0 &&Config.cityId.get(0).equals("any")))
		    	tv.setVisibility(View.GONE);

		    // Manage mode shows the management button row and hides the back, extra and new-group
		    // rows. Mode 2 shows the delete header and hides Extra and Extra3. Mode 0 hides
		    // Extra2. Mode 3 keeps Extra and Extra2.
		    if (mDeleteGroup==1)
		    {
		    	LinearLayout ll3 = (LinearLayout) dialogView.findViewById(R.id.llFavoriteStopFolderListBack);
		    	ll3.setVisibility(View.GONE);
		    	(dialogView.findViewById(R.id.llFavoriteStopFolderListExtra)).setVisibility(View.GONE);
		    	(dialogView.findViewById(R.id.llFavoriteStopFolderListExtra3)).setVisibility(View.GONE);
		    	(dialogView.findViewById(R.id.llFavoriteStopFolderListExtra2)).setVisibility(View.GONE);
		    	ll2.setVisibility(View.VISIBLE);
		    }
		    else
		    {
		    	LinearLayout ll3 = (LinearLayout) dialogView.findViewById(R.id.llFavoriteStopFolderListBack);
		    	ll3.setVisibility(View.GONE);
		    	//header row for delete button & icon
		    	ll3 = (LinearLayout) dialogView.findViewById(R.id.llAdaptorFavoriteStopFolderHeaderDelete);
		    	ll3.setVisibility(View.GONE); 
		    	if (mDeleteGroup==2)
		    	{
		    		ll3.setVisibility(View.VISIBLE);
		    		(dialogView.findViewById(R.id.llFavoriteStopFolderListExtra)).setVisibility(View.GONE); 
		    		(dialogView.findViewById(R.id.llFavoriteStopFolderListExtra3)).setVisibility(View.GONE); 
		    	}

		    	if (mDeleteGroup==0)
		    		(dialogView.findViewById(R.id.llFavoriteStopFolderListExtra2)).setVisibility(View.GONE); 
		    }
		    
		    View title = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule,null);
		    LinearLayout llTitle = (LinearLayout)title.findViewById(R.id.layoutCustomDialogTitle);
			llTitle.setBackgroundColor(Config.getTitleColor(mContext));
		    TextView tvTitle = (TextView)title.findViewById(R.id.tvCustomTitle);
		    if (mDeleteGroup==2)
		    	tvTitle.setText(Translation.translation(mLanguage, 
		    			"匯入常用路線/站牌", "Import Favorite Stops"));
		    else if (mDeleteGroup==3)
		    	tvTitle.setText(Translation.translation(mLanguage, 
		    			"匯出常用路線/站牌", "Export Favorite Stops"));
		    else if (mDeleteGroup==1)
		    	tvTitle.setText(Translation.translation(mLanguage, "管理常用路線/站牌群組", "Favorite Route/Stop Group"));
		    else if (isRoute)
		    	tvTitle.setText(Translation.translation(mLanguage, "請選擇常用路線群組", "Select Favorite Route Group"));
		    else
		    	tvTitle.setText(Translation.translation(mLanguage, "請選擇常用站牌群組", "Select Favorite Stop Group"));
		    
		    //show export path
		    try
		    {
			    TextView tvPath = (TextView)dialogView.findViewById(R.id.tvAdaptorFavoriteStopHeaderPath);
			    // The export path is shown only for import/export below API 29.
			    if ((mDeleteGroup==2 || mDeleteGroup==3)&& Build.VERSION.SDK_INT<29)
			    {
			    	String path = FavoriteStop.getExportDirectory(Config.cityId.get(0));					
			    	tvPath.setText(Translation.translation(mLanguage, 
			    			"儲存路徑: 內部儲存空間",
			    			"Path: Internal Storage")+path);
			    }
			    else
			    	tvPath.setVisibility(View.GONE);
		    }
		    catch(Exception e){}
		    
		    builder.setCustomTitle(title);
		    // The title click handler and the dismiss listener are attached after show(), because
		    // the dialog field is only set here.
		    dialog = builder.show();
		    tvTitle.setOnClickListener(new OnClickListener() {
		    	public void onClick(View v)
		    	{
		    		dialog.dismiss();	
		    	}});

		    if (onDismissListener!=null)
		    	dialog.setOnDismissListener(onDismissListener);
		    
		    // The package group hint is offered only when adding a stop.
		    if (mDeleteGroup==0)
		    	showSetPackageFolderMessage();
		}
		catch(Exception e){}
	}
	
	/**
	 * Only "ROUTENAME"/"routename" IDs of the form prefix:routeId are counted. A route with no
	 * stops, a non-route ID or any exception returns 0, so the caller treats it as go-only.
	 */
	public int getRouteDirections(String stopIdRouteId)
	{
		try
		{
			if (stopIdRouteId.startsWith("ROUTENAME") || stopIdRouteId.startsWith("routename"))
			{
				int go=0,back=0;
				String[] s = stopIdRouteId.split(":");
				ArrayList<StopInfo> al = ReadStopInfo.getStopInfoByRouteId(s[1]);
			
				for (StopInfo stopInfo:al)
				{
					if (stopInfo.goBack.equals("0"))
						go++;
					if (stopInfo.goBack.equals("1"))
						back++;
				}
				// Both directions present is 2, which is checked before the single-direction
				// cases.
				if (go>0 && back>0)
					return 2;
				if (go>0)
					return 0;
				if (back>0)
					return 1;
			}
		}
		catch(Exception e){}
		return 0;
	}
	

	
	View dialogView;
	
	AdaptorFavoriteStopFolderList adapter;
	
	AdapterView.OnItemClickListener lvClickAddFavoriteStop = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
		{
			try
	    	{
		    	// In manage mode a tap only selects a row for the Delete/Up/Down/Rename/Icon
		    	// buttons; nothing is added.
		    	if (mDeleteGroup==1)
		    	{
		    		adapter.setSelectedIndex(position);
		    		adapter.notifyDataSetChanged();
		    		return;
		    	}
		    	FavoriteStopFolderInfo info = (FavoriteStopFolderInfo) adapter.getItem(position);
		    	if (info==null)
		    		return;
		    	final String folder = info.getFolder();

		    	if (mDeleteGroup==2 || mDeleteGroup==3)
		    	{
		    		// Export to an existing file asks for confirmation first, and only "yes"
		    		// writes it. Import of a listed file runs straight away.
		    		if (mDeleteGroup==3)
			    	{
				    	Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(Translation.translation(mLanguage, 
			    				"覆寫檔案","Overwrite file"))
								.setMessage(Translation.translation(mLanguage, 
										"請確認是否要覆蓋掉原先的檔案",
										"Please confirm to replace the file"))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, 
										new DialogInterface.OnClickListener() {		
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										importExportFavoriteStop(folder); 
									}
								})
								.setNegativeButton(android.R.string.no, null).show();
		    			return;
			    	}
		    		
		    		importExportFavoriteStop(folder);   		
		    		return;
		    	}
		    	
	    		String label;
	    		// The label is only used in the toast; any language code starting with "en" gets
	    		// the English name.
	    		if (mLanguage.toLowerCase().startsWith("en"))
	    			label = info.getEnglish(); 
	    		else
	    			label = info.getChinese();
	    		addToFavoriteStop(folder,label,cbAddShortcut.isChecked());
		    	
		    	
	    	}
	    	catch(Exception e){}
		}
	};

	/**
	 * kind 0 reads the plain group box and kind 1 the package group box. Empty input focuses the
	 * box and shows a hint instead of creating anything.
	 */
	public void addNewFolder(int kind)
	{
    	try
		{	
    		EditText ed;
    		if (kind==0)
    			ed = (EditText) dialogView.findViewById(R.id.edFavoriteStopFolderListNew);
    		else
    			ed = (EditText) dialogView.findViewById(R.id.edFavoriteStopFolderListNew2);
    		String folder = ed.getText().toString();
    		if (folder.isEmpty())
    		{
    			ed.requestFocus();
    			if (mDeleteGroup==3)
    				ToastCompat.makeText(mContext,
        					Translation.translation(mLanguage, "請在空格輸入要匯出的檔名", 
        							"Input export file name in the text box"), Toast.LENGTH_SHORT).show();
    			else
    				ToastCompat.makeText(mContext,
        					Translation.translation(mLanguage, "請在空格輸入群組名稱", 
        							"Input group name in the text box"), Toast.LENGTH_SHORT).show();
    			return;
    		}
    		// A package group gets a localized "Package"/"套裝" prefix and a dash, e.g. "Trip"
    		// becomes "Package-Trip" in English.
    		if (kind==1)
    		{
    			folder = Translation.translation(mLanguage,"套裝","Package")+"-"+folder;
    		}
    		
    		// In export mode the typed text is the export file name, not a group name.
    		if (mDeleteGroup==3)
    		{
    			importExportFavoriteStop(folder);
    			return;
    		}
    		
    		// The folder is created before the stop is added to it.
    		FavoriteStop.addNewFolder(folder);
    		addToFavoriteStop(folder,folder,cbAddShortcut.isChecked());
		}
		catch(Exception e){}
	}
	
	public void addToFavoriteStop(String folder,String label,boolean addShortcut)
	{
		try
		{
			boolean isRoute = (mStopIdRouteId.startsWith("ROUTENAME") || mStopIdRouteId.startsWith("routename"));
			String stopIdRouteId = mStopIdRouteId;
			if (isRoute)
			{
				if (mRouteDirectionRg.getCheckedRadioButtonId()==R.id.rbFavoriteStopFolderRouteDirection0)
					FavoriteStop.add(folder,mStopIdRouteId,mStopLocationId+":0");
				else
				{
					// The back direction is stored under the lowercase "routename" prefix with
					// ":1" on the location ID; the go direction keeps the ID as passed and uses
					// ":0". stopIdRouteId is updated to match so that the shortcut below pins the
					// same entry.
					FavoriteStop.add(folder,mStopIdRouteId.replace("ROUTENAME","routename"),mStopLocationId+":1");
					stopIdRouteId = mStopIdRouteId.replace("ROUTENAME","routename");
				}
			}
			else
				FavoriteStop.add(folder,stopIdRouteId,mStopLocationId);
			
			try
			{
				// At most 4 shortcuts are pinned. If the limit is already reached, the stop is
				// still added to the group but silently not pinned; clickCbShortcut normally keeps
				// the box unchecked in that case.
				if (addShortcut && FavoriteStop.readShortCut().size()<4)
				{
					FavoriteStop.addShortCut(stopIdRouteId);
					if (!FavoriteStop.getFavoriteStopWidgetExist(mContext))
						MainActivity.installWidget(mContext,mActivity,mLanguage);
				}
			}
			catch(Exception e){}
			
			FavoriteStop.updateFavoriteStopWidget(mContext);
			// The chooser is dismissed before a package group's arrival view is opened, so the new
			// screen does not sit behind this dialog.
			dialog.dismiss();
			// Arguments go as (Context, Activity, String), which selects the overload that opens
			// the group in ArrivalTimeActivity.
			if (Config.isPackageFolder(folder))
				showFavoriteStopFolder(mContext,mActivity,folder);
			
			if (isRoute)
				ToastCompat.makeText(mContext,
						Translation.translation(mLanguage, "已將常用路線加入 "+label+" 群組",
								"Add Favorite route to group "+label), Toast.LENGTH_SHORT).show();
			else
				ToastCompat.makeText(mContext,
						Translation.translation(mLanguage, "已將常用站牌加入 "+label+" 群組",
								"Add Favorite stop to group "+label), Toast.LENGTH_SHORT).show();
		}
		catch(Exception e){}
	}
	
	public void importExportFavoriteStop(String file)
	{
		if (mDeleteGroup==2)
		{
			FavoriteStop.importFavoriteStop(file);
			ToastCompat.makeText(mContext,
					Translation.translation(mLanguage, "已匯入檔案 "+file,
							"Import file "+file), Toast.LENGTH_SHORT).show();
			FavoriteStop.updateFavoriteStopWidget(mContext);
		}
		else if (mDeleteGroup==3)
		{
			FavoriteStop.exportFavoriteStop(file);
			ToastCompat.makeText(mContext,
					Translation.translation(mLanguage, "已匯出常用站牌到檔案 "+file,
							"Export favorite stops to "+file), Toast.LENGTH_SHORT).show();
		}
		dialog.dismiss();
	}
	
	View.OnClickListener clickNewFolder = new View.OnClickListener() {
		public void onClick(View view) 
		{
	    	addNewFolder(0);
			
		}}; 
		
	View.OnClickListener clickNewFolder2 = new View.OnClickListener() {
		public void onClick(View view) 
		{
			addNewFolder(1);
		}}; 

	View.OnClickListener clickBack = new View.OnClickListener() {
		public void onClick(View view) 
		{
			dialog.dismiss();	
		}}; 

	View.OnClickListener clickDelete = new View.OnClickListener() {
		public void onClick(View view) 
		{
			int n = adapter.getSelectedIndex();
			if (n<0)
			{
				showSelectGroupHint();
				return;
			}
			adapter.deleteFavoriteStop(n);		
		}}; 
		
	View.OnClickListener clickMoveUp = new View.OnClickListener() {
		public void onClick(View view) 
		{
			int n = adapter.getSelectedIndex();
			if (n<0)
			{
				showSelectGroupHint();
				return;
			}
			adapter.moveFavoriteStop(n,0);		
		}}; 		

	View.OnClickListener clickMoveDown = new View.OnClickListener() {
		public void onClick(View view) 
		{
			int n = adapter.getSelectedIndex();

			if (n<0)
			{
				showSelectGroupHint();
				return;
			}
			adapter.moveFavoriteStop(n,1);		
		}}; 		

	Dialog dialogRename;
	View dialogViewRename;
	/**
	 * dialogRename, dialogViewRename and edRename are shared by the rename, new and icon dialogs,
	 * so only one of them can be open at a time.
	 */
	View.OnClickListener clickRename = new View.OnClickListener() {
		public void onClick(View view) 
		{
		    final int n = adapter.getSelectedIndex();
			if (n<0)
			{
				showSelectGroupHint();
				return;
			}
			// Default groups cannot be renamed; checkIsDefaultGroup shows the toast itself.
			if (checkIsDefaultGroup(n,0))
				return;
			
			FavoriteStopFolderInfo info =  (FavoriteStopFolderInfo)
    				adapter.getItem(n);
			if (info==null)
			{
				showSelectGroupHint();
				return;
			}
			
			Builder builder = new AlertDialog.Builder(mActivity);
		    LayoutInflater inflater = mActivity.getLayoutInflater();
		    dialogViewRename = inflater.inflate(R.layout.adaptor_favoritestopfolderrename, null);
		    builder.setView(dialogViewRename);
		    
		    edRename = (EditText) dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
		    edRename.setText(Translation.translation(mLanguage,
		    		info.getChinese(),info.getEnglish()));
		    edRename.requestFocus();
		    
		    Button btn = (Button) dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
		    btn.setText(Translation.translation(mLanguage, "確定", "Ok"));
		    btn.setOnClickListener(clickRenameOk);
		    
		    btn = (Button) dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
		    btn.setText(Translation.translation(mLanguage, "取消", "Cancel"));
		    btn.setOnClickListener(clickRenameCancel);
		    
		    dialogRename = builder.show();
		}}; 
		
	EditText edRename;
	
	/**
	 * The selection is checked again against the current count, since the list may have changed
	 * while the rename dialog was open. Empty text leaves the name unchanged.
	 */
	View.OnClickListener clickRenameOk = new View.OnClickListener() {
		public void onClick(View view) 
		{
		    dialogRename.dismiss();
		    
	    	int n = adapter.getSelectedIndex();
			if (n<0 || n>=adapter.getCount())
			{
				return;
			}
			FavoriteStopFolderInfo info =  (FavoriteStopFolderInfo)
    				adapter.getItem(n);
			if (info==null)
				return;
			
		    String s =edRename.getText().toString();
		    if (s.isEmpty())
		    	return;
		    
		    FavoriteStop.setFavoriteStopAlias(info.getFolder(),s);
		    adapter.setItemText(n,s);
		    adapter.notifyDataSetChanged();
		}}; 
		
	View.OnClickListener clickRenameCancel = new View.OnClickListener() {
		public void onClick(View view) 
		{
		    dialogRename.dismiss();
		}}; 

	View.OnClickListener clickNew = new View.OnClickListener() {
		public void onClick(View view) 
		{
			Builder builder = new AlertDialog.Builder(mActivity);
		    LayoutInflater inflater = mActivity.getLayoutInflater();
		    dialogViewRename = inflater.inflate(R.layout.adaptor_favoritestopfolderrename, null);
		    builder.setView(dialogViewRename);
		    
		    edRename = (EditText) dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
		    edRename.setText("");
		    edRename.requestFocus();
			    
		    Button btn = (Button) dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
		    btn.setText(Translation.translation(mLanguage, "確定", "Ok"));
		    btn.setOnClickListener(clickNewOk);
			    
		    btn = (Button) dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
		    btn.setText(Translation.translation(mLanguage, "取消", "Cancel"));
		    btn.setOnClickListener(clickNewCancel);
			    
		    dialogRename = builder.show();
		}}; 
		
	/**
	 * Empty text creates nothing. The folder is stored first and then appended to the list shown.
	 */
	View.OnClickListener clickNewOk = new View.OnClickListener() {
		public void onClick(View view) 
		{
		    dialogRename.dismiss();
		    
		    String s =edRename.getText().toString();
		    if (s.isEmpty())
		    	return;
		    
		    FavoriteStop.addNewFolder(s);
		    adapter.addNewItem(s);
		    adapter.notifyDataSetChanged();
		}}; 
		
	View.OnClickListener clickNewCancel = new View.OnClickListener() {
		public void onClick(View view) 
		{
		    dialogRename.dismiss();
		    
		}}; 
		
	View.OnClickListener clickIcon = new View.OnClickListener() {
		public void onClick(View view) 
		{
			try
			{
				final int pos = adapter.getSelectedIndex();
				if (pos<0)
				{
					showSelectGroupHint();
					return;
				}
				// An index past the end returns silently; a negative index prompts the user to
				// select first.
				if (pos>=adapter.getCount())
					return;
				FavoriteStopFolderInfo info =  (FavoriteStopFolderInfo)
	    				adapter.getItem(pos);
				if (info==null)
				{
					showSelectGroupHint();
					return;
				}
				
				Builder builder = new AlertDialog.Builder(mActivity);
			    LayoutInflater inflater = mActivity.getLayoutInflater();
			    dialogViewRename = inflater.inflate(R.layout.activity_iconlist,null);
			    builder.setView(dialogViewRename);
			    
			    ListView lvIconList =	(ListView) dialogViewRename.findViewById(R.id.lvIconList);
			    lvIconList.setAdapter(new AdaptorIconList(mActivity,mContext,
			    		Translation.translation(mLanguage, info.getChinese(),info.getEnglish())));
			    lvIconList.setOnItemClickListener(lvClickIcon);

			    dialogRename = builder.show();
			}
    		catch(Exception e){}
		}}; 
		
	AdapterView.OnItemClickListener lvClickIcon = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
		{
		    dialogRename.dismiss();
		    int pos = adapter.getSelectedIndex();
			
		    if (pos<0)
		    	return;
		    FavoriteStopFolderInfo info = (FavoriteStopFolderInfo) adapter.getItem(pos);
		    if (info==null)
		    	return;
			// The list position is the index into iconPool. The index is persisted as a string,
			// while the adapter gets the resolved resource.
			int i = FavoriteStop.iconPool[position];
			FavoriteStop.setFavoriteStopIcon(info.getFolder(),""+position);
			adapter.setItemIcon(pos,i);
			adapter.notifyDataSetChanged();
		}};

	View.OnClickListener clickUseAllGroup = new View.OnClickListener() {
		public void onClick(View view) 
		{
			Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderUseGroupAll);
			TextView tv = (TextView)dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderUseAll);
			
			// The flag is toggled, the UI updated and then the flag persisted, so the stored value
			// matches what is shown.
			FavoriteStop.bShowAllFavoriteStops = !FavoriteStop.bShowAllFavoriteStops;
			if (FavoriteStop.bShowAllFavoriteStops)
			{
				btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
				tv.setVisibility(View.VISIBLE);
			}
			else
			{
				btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
				tv.setVisibility(View.GONE);
			}
			showAllGroupIcon(tv);
			FavoriteStop.writeUseAllGroup(FavoriteStop.bShowAllFavoriteStops);
		}}; 

	View.OnClickListener clickIconPosition = new View.OnClickListener() {
		public void onClick(View view) 
		{
			Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderIconPosition);
			
			FavoriteStop.bShowIconOnLeft= !FavoriteStop.bShowIconOnLeft;
			if (FavoriteStop.bShowIconOnLeft)
			{
				btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
			}
			else
				btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
			TextView tv = (TextView)dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderUseAll);
			showAllGroupIcon(tv);
			FavoriteStop.writeIconPosition(FavoriteStop.bShowIconOnLeft);
			adapter.notifyDataSetChanged();
		}}; 

	View.OnClickListener clickShowDefaultGroup = new View.OnClickListener() {
		public void onClick(View view) 
		{
			Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderShowDefaultGroup);
			
			FavoriteStop.bShowDefaultGroup = !FavoriteStop.bShowDefaultGroup;
			if (FavoriteStop.bShowDefaultGroup)
			{
				btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
			}
			else
				btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
			
			FavoriteStop.writeDefaultGroup(FavoriteStop.bShowDefaultGroup);
			adapter.refresh();
			adapter.notifyDataSetChanged();
		}}; 

	/**
	 * Only modes 2 and 3 react; other modes keep this button hidden.
	 */
	View.OnClickListener clickUploadDownload = new View.OnClickListener() {
		public void onClick(View view) 
		{
			if (mDeleteGroup==2)
			{
				// An empty type downloads favorite stops, not config files.
				downloadFavoriteStop("");
			}
			else if (mDeleteGroup==3)
			{
				showUploadAlertDialog(mActivity,mContext,mLanguage,"");
			}
		}}; 

	
	Dialog dialogHint;
	Dialog dialogSetId;
	View dialogViewSetId;
	String mDownloadServerType = "";
	/**
	 * The ID dialog is dismissed first. An empty ID only shows a toast; otherwise a download
	 * starts with the type saved by downloadFavoriteStop.
	 */
	View.OnClickListener clickSetIdOk = new View.OnClickListener() {
		public void onClick(View view) 
		{
		    try
		    {
				dialogSetId.dismiss();
		    	EditText ed = (EditText)dialogViewSetId.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
			    String s = ed.getText().toString();
			    if (!s.isEmpty())
			    {
			    	new uploadDownloadFavoriteStopTask(mDownloadServerType,s).execute();
			    }
			    else
			    {
			    	ToastCompat.makeText(mContext,
			    			Translation.translation(mLanguage, "請設定ID",
		        					"Please set ID"), Toast.LENGTH_LONG).show();
			    }
		    }
		    catch(Exception e)
		    {
		    	
		    }
		}}; 

	View.OnClickListener clickSetIdCancel = new View.OnClickListener() {
		public void onClick(View view) 
		{
			dialogSetId.dismiss();
		    
		}}; 
	
	View.OnClickListener clickCbShortcut = new View.OnClickListener() {
		public void onClick(View view) 
		{
			try
			{
				if (cbAddShortcut.isChecked())
				{
					// Checking is allowed while fewer than 4 shortcuts exist. Otherwise the box is
					// unchecked again and the hint explains the 4-pin limit.
					if (FavoriteStop.readShortCut().size()<4)
						return;
					cbAddShortcut.setChecked(false);
					showShortcutHintMessage(mContext,mActivity,mLanguage);
				}
			}
			catch(Exception e){}
		}}; 
	
	View.OnClickListener clickImport = new View.OnClickListener() {
		public void onClick(View view) 
		{
			dialog.dismiss();
			// Reopens in import mode with empty stop and location IDs, so route handling is off.
			// The same dismiss listener is kept.
			showFavoriteStopFolder(mActivity,mContext,mLanguage,"","",mOnDismissListener,2);
		}}; 
	
	View.OnClickListener clickExport = new View.OnClickListener() {
		public void onClick(View view) 
		{
			dialog.dismiss();
			// Reopens in export mode, the same way as import.
			showFavoriteStopFolder(mActivity,mContext,mLanguage,"","",mOnDismissListener,3);
		}}; 
		
	//asks for an ID, then downloads the favorite stops stored under it on the server
	public void downloadFavoriteStop(String type)
	{
		mDownloadServerType = type;
		getId(Translation.translation(mLanguage, "確定", "OK")
			,"", clickSetIdOk);
	}
		
	/**
	 * Reuses the rename layout as a one-field input dialog; title is the OK button text.
	 */
	public void getId(String title,String idInput,View.OnClickListener clickOk)
	{
		try
		{
			Builder builder = new AlertDialog.Builder(mActivity);
		    LayoutInflater inflater = mActivity.getLayoutInflater();
		    dialogViewSetId = inflater.inflate(R.layout.adaptor_favoritestopfolderrename, null);
		    builder.setView(dialogViewSetId);

		    EditText ed = (EditText) dialogViewSetId.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
		    ed.setText(idInput);
		    ed.setHint(Translation.translation(mLanguage, "輸入ID", "Input ID"));
		    ed.requestFocus();
		    Button btn = (Button) dialogViewSetId.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
			btn.setText(title);
		    btn.setOnClickListener(clickOk);
		    
		    btn = (Button) dialogViewSetId.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
		    btn.setText(Translation.translation(mLanguage, "取消", "Cancel"));
		    btn.setOnClickListener(clickSetIdCancel);
		    
		    dialogSetId = builder.show();
		    // Widens the ID dialog to full width, applied to the window shown by show().
		    dialogSetId.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		catch(Exception e){}		
	}

	ProgressDialog barProgressDialog;
	
	public void showUploadCompleteMsg(String id)
	{
		AlertDialog.Builder a_builder = new AlertDialog.Builder(mContext);
		a_builder.setCancelable(false); //設定不能取消
		
		a_builder.setTitle(Translation.translation(mLanguage, "上傳成功",
		 		  "Upload Complete"));
		String s = Translation.translation(mLanguage,
				"請記錄以下的ID以供下載時使用\n"+
				"注意:您所上傳的資料僅會在主機中保留兩天!",
				"Please write down the below ID for downloading.\n"+
				"Note: The backup will keep in server for two days only.");
		
    		// The ID goes on its own line after the notice so that it can be copied down.
    		s += "\n\n"+id+"\n";
    		a_builder.setMessage(s);
		a_builder.setPositiveButton(Translation.translation(mLanguage, "確定", "OK"),
				  null);
		a_builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = a_builder.create();
		alertDialog.show();
	}
	
	/**
	 * Icon on the left uses left gravity; otherwise the text is centered with the icon above it.
	 */
	public void showAllGroupIcon(TextView tv)
	{
		try
		{
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			if (FavoriteStop.bShowIconOnLeft)
				tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite48, 0, 0, 0);
			else
			{
				tv.setGravity(Gravity.CENTER);
				tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favorite48, 0, 0);
			}
		}
		catch(Exception e){}
	}
	
	public void showSelectGroupHint()
	{
		ToastCompat.makeText(mContext,
				Translation.translation(mLanguage, "請先選擇一個群組", 
						"Please select a group item"), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * deleteOrRename 0 gives the rename toast and 1 the delete toast; any other value returns true
	 * with no toast. The check uses the Chinese name, and a missing item or an error counts as not
	 * default.
	 */
	public boolean checkIsDefaultGroup(int n,int deleteOrRename)
	{
		try
		{			
			FavoriteStopFolderInfo info =  (FavoriteStopFolderInfo)
    				adapter.getItem(n);
			if (info==null)
				return false;
			if (Translation.isDefaultGroup(info.getChinese()))
			{
				if (deleteOrRename==0)
					ToastCompat.makeText(mContext,
						Translation.translation(mLanguage,"無法重新命名預設群組",
								"Default group can't be renamed."), Toast.LENGTH_SHORT).show();
				else if (deleteOrRename==1)
					ToastCompat.makeText(mContext,
						Translation.translation(mLanguage,"無法刪除預設群組",
								"Default group can't be deleted."), Toast.LENGTH_SHORT).show();
				return true;
			}
			
		}
		catch(Exception e){}
		return false;
	}
	
	Dialog dialogUploadAlert;
	/**
	 * Shows the upload notice before uploading, unless the user opted out. The type is passed
	 * through to the task: "configfile" or anything else for favorite stops.
	 */
	public void showUploadAlertDialog(Activity activity,final Context context,final String language,final String type)
	{
		try
		{
			// Recent-mode slot 22 set to "1" means the user ticked "Don't show again", so the
			// upload starts without the notice.
			String s = RecentFilterNearStopHint.readRecentMode(22);
			if (s!=null && s.equals("1"))
			{
				new uploadDownloadFavoriteStopTask(type,null).execute();
				return;
			}
			
			String filename;
			if (type!=null && type.equals("configfile"))
				filename = "uploadconfigfilenote";
			else
				filename = "uploadfavoritestopnote";
			
			// The raw note's first line is used as the Chinese text and its second as the English
			// text. If the read returns null, both stay empty and the dialog shows a blank
			// message.
			String[] msg = FileUtil.readLine(context.getResources().openRawResource(
					context.getResources().getIdentifier(filename, "raw", context.getPackageName())));
		    String title="",text="";
		    if (msg!=null)
		    {
		    	title = msg[0];
		    	text = msg[1];	    	
		    }
		    
			Builder builder = new AlertDialog.Builder(context);
	    	LayoutInflater inflater = activity.getLayoutInflater();
	    	builder.setCancelable(false); //設定不能取消
	    	builder.create();
			View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(dialogView);
			
			TextView tv = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
			tv.setText(Translation.translation(language, title,text));
		    
		    CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
			cb.setText(Translation.translation(language, "下次不再顯示","Don't show again"));
			
			Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
			btn.setText(Translation.translation(language, "同意", "Accept"));
			btn.setTag(cb);
			btn.setOnClickListener(new OnClickListener() { 
				public void onClick(View v)
	        	{
	        		CheckBox cb = (CheckBox)v.getTag();
	        		// Ticking the box writes "1" to slot 22, which is the value checked above to
	        		// skip this notice next time.
	        		if (cb.isChecked())
	        			RecentFilterNearStopHint.writeRecentMode("1", 22);
        		  
	        		dialogUploadAlert.dismiss();
	        		// Accepting both closes the notice and starts the upload with a null id.
	        		// Rejecting only closes it.
	        		new uploadDownloadFavoriteStopTask(type,null).execute();
	        	}});
			
			btn = (Button) dialogView.findViewById(R.id.btnAdaptorAction);
			btn.setText(Translation.translation(language, "不同意", "Reject"));
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new OnClickListener() { 
				public void onClick(View v)
	        	{
	        		dialogUploadAlert.dismiss();
	        	}});
			
			View titleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main,null);
	        tv = (TextView)titleView.findViewById(R.id.tvCustomDialogTitleMain);
	        tv.setText(Translation.translation(language, "注意", "Notice"));
	        
		    builder.setCustomTitle(titleView);
		    dialogUploadAlert = builder.show();
		    return;
		}
		catch(Exception e){}
	}
	
	public void showSetPackageFolderMessage()
	{
		try
		{
			// Any stored value in slot 57 suppresses the hint, not only "1".
			String s = RecentFilterNearStopHint.readRecentMode(57);
			if (s!=null)
				return;
			
			// The flag is written before the dialog is built, so the hint is shown at most once
			// even if building it fails.
			RecentFilterNearStopHint.writeRecentMode("1", 57);
			
			Builder builder = new AlertDialog.Builder(mContext);
	    	LayoutInflater inflater = mActivity.getLayoutInflater();
	    	builder.setCancelable(false); //設定不能取消
			View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(dialogView);
			
			TextView tv = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
			tv.setText(Translation.translation(mLanguage,
					"將路線/站牌加入套裝行程群組，可以進一步設定詳細行程，例如：上下車車站及時間，方便您做旅遊規劃。",
					"Add route/stop to package schedule. You can further set detail schedule (Departure/Destination stop and time). It is useful for travel planning."));
		    
		    CheckBox cb = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
		    cb.setVisibility(View.GONE);
			
			Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
			btn.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btn.setOnClickListener(new OnClickListener() { 
				public void onClick(View v)
	        	{
	        		dialogHint.dismiss();
	        	}});
				
			View titleView = mActivity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main,null);
	        tv = (TextView)titleView.findViewById(R.id.tvCustomDialogTitleMain);
	        tv.setText(Translation.translation(mLanguage,
	        		"溫馨小提示 - 套裝行程",
	        		"A little hint - Package Group"));
	        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
	        
		    builder.setCustomTitle(titleView);
		    dialogHint = builder.show();
		}
		catch(Exception e){}
	}
	
	public int getFavoriteStopGroupIndex(String groupName)
	{
		try
		{
			ArrayList<FavoriteStopFolderInfo> folderInfo = FavoriteStop.getFolder();
			for (int i=0;i<folderInfo.size();i++)
			{
				if (groupName.equals(folderInfo.get(i).getFolder()))
				{
					// The returned index is 1-based, so the first folder gives 1. -1 means not
					// found or error, and 0 is never returned.
					return i+1;
				}
			}
		}
		catch(Exception e){}
		return -1;
	}
	
	public void showFavoriteStopFolder(Context context,Activity activity,String groupName)
	{
		try
		{
			// An unknown group name opens nothing.
			final int favoriteStopGroupIndex = getFavoriteStopGroupIndex(groupName);
			if (favoriteStopGroupIndex==-1)
				return;
			
			ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
			Intent intent = new Intent(context, ArrivalTimeActivity.class);
			// The stop list is empty and the coordinates are zero. The group index and the
			// "FAVORITESTOPONLY" query decide what the activity shows.
			intent.putExtra("Lagitude",(double)0);
			intent.putExtra("Logitude",(double)0);
			intent.putExtra("StopInfoList",stopInfoList);
			intent.putExtra("favoriteStopGroupIndex",favoriteStopGroupIndex);
			intent.putExtra("Query","FAVORITESTOPONLY");
			intent.putExtra("Language",mLanguage);
			activity.startActivity(intent);
		}
		catch(Exception e){}
	}
}
