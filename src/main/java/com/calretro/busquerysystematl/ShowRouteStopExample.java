package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquerysystematl.adaptor.AdaptorRouteDemo2;
import com.calretro.busquerysystematl.recentinfo.NewMenuItem;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.google.android.gms.ads.AdView;

public class ShowRouteStopExample {
	Context mContext;
	Activity mActivity;
	AdaptorRouteDemo2 adapterRouteDemo;
	Dialog dialogRouteDemo;
	String mLanguage;
	TextView tvRouteDemoFontMain;
	TextView tvRouteDemoFontDetail;
	ProgressDialog barProgressDialog;
	boolean bFirstTime = true;
	public final int IPAGE = 13;
	
	View dialogView;
	
	public void showRouteDemo(Activity activity, Context context, String language, DialogInterface.OnDismissListener onDismissListener) {
		
		// Any exception ends setup quietly, so every step after the failing one is skipped.
		try {
			LayoutInflater li = activity.getLayoutInflater();
			mLanguage = language;
			mContext = context;
			mActivity = activity;
			
			dialogView = li.inflate(R.layout.activity_routedemo, null);
			
			AlertDialog.Builder builder;
			float wRatio=0.99f, hRatio=0.9f;
			if (!Config.bFullScreenDialog) {
				builder = new AlertDialog.Builder(context);
			}
			else {
				builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
				wRatio=1f;hRatio=0.95f;
				Rect r = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				// In full screen the content is held at least as large as the visible display
				// frame.
				dialogView.setMinimumWidth((int)(r.width() * 1f));
				dialogView.setMinimumHeight((int)(r.height() * 1f));
			}				
			builder.setView(dialogView);			
			
			
			ListView listviewRouteDemo = (ListView)dialogView.findViewById(R.id.lvRouteDemo);
			adapterRouteDemo = new AdaptorRouteDemo2(activity, context, language);
			listviewRouteDemo.setAdapter(adapterRouteDemo);
			listviewRouteDemo.setBackgroundColor( 0xffffffff );
			listviewRouteDemo.setOnItemClickListener(lvClickRouteDemo);
			// Scrolls the list to the row part of the saved index. For example, index 7 selects
			// row 2.
			listviewRouteDemo.setSelection(RecentFontSize.getFontIndex()/3);
			
			tvRouteDemoFontMain = (TextView)dialogView.findViewById(R.id.tvRouteDemoFontMain);
			tvRouteDemoFontDetail = (TextView)dialogView.findViewById(R.id.tvRouteDemoFontDetail);
			
			LinearLayout llRouteDemoFont = (LinearLayout)dialogView.findViewById(R.id.llRouteDemoFont);
			llRouteDemoFont.setOnClickListener(clickRouteDemoFont);
			
			displayFont();
			
					
			Button btnOK = (Button)dialogView.findViewById(R.id.btnRouteDemoOk);
			btnOK.setText(Translation.translation(language, "確定", "OK"));
			btnOK.setOnClickListener(clickRouteDemoOK);
			Button btnCancel = (Button)dialogView.findViewById(R.id.btnRouteDemoCancel);
			btnCancel.setText(Translation.translation(language, "取消", "Cancel"));
			btnCancel.setOnClickListener(clickRouteDemoCancel);
			// Cancel stays hidden. The dialog is closed with OK or by tapping the title.
			btnCancel.setVisibility(View.GONE);
			
			// 設定字體大小	
			RadioGroup radiogroup = (RadioGroup)dialogView.findViewById(R.id.rgRouteDemoSize);			
			// The stored font index packs a theme row and a size into one number as row*3 + size,
			// with size 0, 1 or 2. For example, index 7 is row 2 at Medium. Extra large is stored
			// as size 2 plus the bSuperLarge flag.
			int fontIndex = RecentFontSize.getFontIndex() %3;
			boolean bSuperLarge = RecentFontSize.bIsSuperLargeFont;
			if (fontIndex==0) { radiogroup.check(R.id.rdRouteDemoSmall); }
			else if (fontIndex==1) { radiogroup.check(R.id.rdRouteDemoMiddle); }
			else if (fontIndex==2) {if (bSuperLarge) {radiogroup.check(R.id.rdRouteDemoSuperLarge);} else {radiogroup.check(R.id.rdRouteDemoLarge);}}
			
			RadioButton rdSmaller, rdMiddle, rdLarger;
			
			rdSmaller = (RadioButton)dialogView.findViewById(R.id.rdRouteDemoSmall); 			
			if(RecentMode.isTestingMode()) {	
				// Rounds down to the first index of the current row. For example, index 8 gives ii
				// = 6, so the three buttons show the sizes for 6, 7 and 8.
				int ii = RecentFontSize.getFontIndex()/3*3;
				float s1 = RecentFontSize.getFontSize(mContext, ii+0);
				float s2 = RecentFontSize.getFontSize(mContext, ii+1);
				float s3 = RecentFontSize.getFontSize(mContext, ii+2);			
				
				rdSmaller.setText(s1+" ");
				((RadioButton)dialogView.findViewById(R.id.rdRouteDemoMiddle)).setText(s2+" ");
				((RadioButton)dialogView.findViewById(R.id.rdRouteDemoLarge)).setText(s3+" ");
			}
			else {
				rdSmaller.setText(Translation.translation(language, "小字型", "Small")); 
				rdMiddle = (RadioButton)dialogView.findViewById(R.id.rdRouteDemoMiddle);
				rdMiddle.setText(Translation.translation(language, "中字型", "Medium"));
				rdLarger = (RadioButton)dialogView.findViewById(R.id.rdRouteDemoLarge);
				rdLarger.setText(Translation.translation(language, "大字型", "Large"));
			}
			
			// rdSmaller is reused here for the extra large button. Its label is set in both modes.
			rdSmaller = (RadioButton)dialogView.findViewById(R.id.rdRouteDemoSuperLarge);
			rdSmaller.setText(Translation.translation(language, "特大", "XBig")); 
			
			// The listener is attached only after the initial check. Otherwise the check above
			// would write a font size back while the dialog is still being built.
			radiogroup.setOnCheckedChangeListener(clickFontSize);
			
			try {
				CheckBox cbBoldface = (CheckBox)dialogView.findViewById(R.id.cbBoldFace);
				cbBoldface.setText(Translation.translation(language, "粗體字", "Bold"));
				cbBoldface.setChecked(RecentBoldFace.getBoldFace());
				// The box is checked before its listener is set, for the same reason: restoring
				// the saved state must not rewrite it.
				cbBoldface.setOnCheckedChangeListener(clickCheckBox);
			}
			catch(Exception e){}
			
			
			// 自訂Title		
			LayoutInflater mInflater = (LayoutInflater)  activity.getLayoutInflater();
 		    View viewTitle = mInflater.inflate(R.layout.custom_title_busschedule, null);
 		    LinearLayout llTitle = (LinearLayout)viewTitle.findViewById(R.id.layoutCustomDialogTitle);
 		    llTitle.setBackgroundColor(Config.getTitleColor(context));
 		    TextView tvTitle = (TextView)viewTitle.findViewById(R.id.tvCustomTitle);
 		    tvTitle.setText(Translation.translation(language, "選擇一個顯示主題/字體和字型大小", "Select your favorite theme, font and size"));
 		    Button btnPreview = (Button)dialogView.findViewById(R.id.btnRouteDemoPreviewFont);
 		    btnPreview.setText(Translation.translation(mLanguage, "預覽", "Preview"));
 		    btnPreview.setOnClickListener(clickPreview);
 		    builder.setCustomTitle(viewTitle);			   
 		    
 		    
			// The window size is set after show(). The ratios depend on Config.bFullScreenDialog:
			// 0.99 by 0.9 normally, 1 by 0.95 in full screen.
			dialogRouteDemo = builder.show();
			int w = (int)(activity.getResources().getDisplayMetrics().widthPixels*wRatio);
			int h = (int)(activity.getResources().getDisplayMetrics().heightPixels*hRatio);
			dialogRouteDemo.getWindow().setLayout(w, h);
			// This is the caller's listener from the parameter, not the onDismissListener field
			// below.
			dialogRouteDemo.setOnDismissListener(onDismissListener);
			
			// show ADS	
			showADS(dialogView);
			
			// 整個Title都可以讓他dismiss
			tvTitle.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {					
					dialogRouteDemo.dismiss();
				}				
			});
			
			
		} catch(Exception ex) {}	
		
	}
	
	
	
	
	AdapterView.OnItemClickListener lvClickRouteDemo = new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            try {
		            	// 取得FontSize
		            	int fontIndex = 0;
		            	boolean bSuperLarge = false;
		            	RadioGroup radiogroup = (RadioGroup)dialogView.findViewById(R.id.rgRouteDemoSize);
		            	int selectedId = radiogroup.getCheckedRadioButtonId();
		            	// If no button is checked, this falls back to size 0 and not extra large.
		            	// The clicked row becomes the new row part of the index.
		            	if (selectedId == R.id.rdRouteDemoSmall) { fontIndex = 0; bSuperLarge = false;} 
		            	else if (selectedId==R.id.rdRouteDemoMiddle) { fontIndex = 1; bSuperLarge = false; } 
		            	else if (selectedId==R.id.rdRouteDemoLarge) { fontIndex = 2; bSuperLarge = false; } 
		            	else if (selectedId==R.id.rdRouteDemoSuperLarge) { fontIndex = 2; bSuperLarge = true; }
		            	
		            	RecentFontSize.setFontSize(position*3+fontIndex, bSuperLarge);
		            	
		            	adapterRouteDemo.setIndex(position);
			            adapterRouteDemo.notifyDataSetChanged();
			            
	            } catch(Exception ex) {}
	        }
	};
	
	View.OnClickListener clickRouteDemoOK = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			try {
				// 取得FontSize
            	int fontIndex = 0;
            	boolean bSuperLarge = false;
            	RadioGroup radiogroup = (RadioGroup)dialogView.findViewById(R.id.rgRouteDemoSize);
            	int selectedId = radiogroup.getCheckedRadioButtonId();
            	if (selectedId == R.id.rdRouteDemoSmall) { fontIndex = 0; bSuperLarge = false;} 
            	else if (selectedId==R.id.rdRouteDemoMiddle) { fontIndex = 1; bSuperLarge = false; } 
            	else if (selectedId==R.id.rdRouteDemoLarge) { fontIndex = 2; bSuperLarge = false; } 
            	else if (selectedId==R.id.rdRouteDemoSuperLarge) { fontIndex = 2; bSuperLarge = true; }
            	// OK saves the size again from the adapter's current row and the checked button.
            	// The stored index then matches what the dialog shows, even if an earlier listener
            	// failed quietly.
            	RecentFontSize.setFontSize(adapterRouteDemo.getIndex()*3+fontIndex, bSuperLarge);
            	
            	
            	// 粗體字要重新設定
            	try {
            		CheckBox cbBoldFace = (CheckBox)dialogView.findViewById(R.id.cbBoldFace);
            		// Bold face is stored as "1" or "0".
            		RecentBoldFace.writeRecentLanguage((cbBoldFace.isChecked()?"1":"0"));
            		int currentFontSize = RecentFontSize.getFontIndex();
            		// The row part of the index selects the fixedFontIndex entry.
            		// FontFace.getNextFont is called only when that entry is non-null.
            		if(RecentFontSize.fixedFontIndex[currentFontSize/3]!=null) {
            			FontFace.getNextFont(mLanguage);
            		}
            	} catch(Exception ex) {}
            	            	
            	dialogRouteDemo.dismiss();
			} catch(Exception ex) {}
		}
	};
	
	
    // ##### Font ##### 
	View.OnClickListener clickRouteDemoFont = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The new-item mark for the font menu is cleared before the font list opens.
				NewMenuItem.remove(NewMenuItem.DISPLAYFONT);
				selectFont();
			} catch(Exception ex) {
			}
			
		}		
	};
	
	View.OnClickListener clickRouteDemoCancel = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			dialogRouteDemo.dismiss();
		}
	};
	
	CompoundButton.OnCheckedChangeListener clickCheckBox = new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	try {
		    	CheckBox cbBoldFace = (CheckBox)dialogView.findViewById(R.id.cbBoldFace);
		    	RecentBoldFace.writeRecentLanguage((cbBoldFace.isChecked()?"1":"0"));
		    	int currentFontSize = RecentFontSize.getFontIndex();
		    	if(RecentFontSize.fixedFontIndex[currentFontSize/3]!=null) {
		    		FontFace.getNextFont(mLanguage);
		    	}
	    	} catch(Exception ex) {}
	    }
		
	};
	
	RadioGroup.OnCheckedChangeListener clickFontSize = new RadioGroup.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	try {	    		
		    	// 取得FontSize
		    	int fontIndex = 0;
		    	boolean bSuperLarge = false;
		    	RadioGroup radiogroup = (RadioGroup)dialogView.findViewById(R.id.rgRouteDemoSize);
		    	int selectedId = radiogroup.getCheckedRadioButtonId();
		    	if (selectedId == R.id.rdRouteDemoSmall) { fontIndex = 0; bSuperLarge = false;} 
		    	else if (selectedId==R.id.rdRouteDemoMiddle) { fontIndex = 1; bSuperLarge = false; } 
		    	else if (selectedId==R.id.rdRouteDemoLarge) { fontIndex = 2; bSuperLarge = false; } 
		    	else if (selectedId==R.id.rdRouteDemoSuperLarge) { fontIndex = 2; bSuperLarge = true; }
		    	// A size change keeps the row held by the adapter and replaces only the size part.
		    	RecentFontSize.setFontSize(adapterRouteDemo.getIndex()*3+fontIndex, bSuperLarge);
		    	
	    	} catch(Exception e) {}
	    }
	
	};
	
	View.OnClickListener clickPreview = new View.OnClickListener () {
	    @Override
	    public void onClick(View v) {
	    
	    	SetCustomColor.previewCustomColor(mContext, mLanguage);
	    			    				
	    }
	};
	
	public void displayFont() {
		try {
			FontFace.setFont(mLanguage, mContext, tvRouteDemoFontDetail);
			String currentFont = FontFace.getCurrentFont(mLanguage);
			tvRouteDemoFontMain.setText(Translation.translation(mLanguage, "設定字體\n請點此處", "Font: "));
			tvRouteDemoFontDetail.setText(currentFont +"\n"+ Translation.translation(mLanguage, "12345abcdeABCDE", "12345abcdeABCDE"));
			
		} catch(Exception ex) {}
	}
	
	/**
	 * Passed to the font list dialog, so the preview text shows the newly chosen font when that
	 * list closes.
	 */
	DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
	    @Override
	    public void onDismiss(DialogInterface dialog) {
	    	try {
		    	displayFont();
	    	} catch(Exception ex) {}
	    }
	};
	
	
	// ##### ADS #####
	public void showADS(View view) {
		
		try {
			LinearLayout llAdviewText = (LinearLayout)view.findViewById(R.id.llAdviewText);
			ShowDetailInfo.adjustLayoutHeightForAds(mActivity, mContext, llAdviewText);		
		} catch(Exception ex) {}
		
		try {		
			// An ad is loaded only when page IPAGE allows ads, the showads string is "1" and
			// Config.SHOWADS is set. In every other case the ad view and its text container are
			// hidden.
			if (Config.isShowADS(IPAGE)) {
				if (mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
				{
					AdView adView = (AdView)view.findViewById(R.id.adView);
				    adView.loadAd(Config.getAdquest());
				}
				else {
					// This has its own try, so a missing text container does not stop the ad view
					// from being hidden.
					try { RelativeLayout rlAdviewText = (RelativeLayout)view.findViewById(R.id.rlAdviewText); rlAdviewText.setVisibility(View.GONE);} catch(Exception ex) {}
					AdView adView = (AdView)view.findViewById(R.id.adView);
					adView.setVisibility(View.GONE);
				}
			}
			else {
				try { RelativeLayout rlAdviewText = (RelativeLayout)view.findViewById(R.id.rlAdviewText); rlAdviewText.setVisibility(View.GONE);} catch(Exception ex) {}
				AdView adView = (AdView)view.findViewById(R.id.adView);
				adView.setVisibility(View.GONE);					
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

	// ##### Select font #####
	public void selectFont() {	
		SelectFont selectFont = new SelectFont (mContext, mActivity, mLanguage);		
		selectFont.showFontList(onDismissListener);
	}
	
	
	
}
