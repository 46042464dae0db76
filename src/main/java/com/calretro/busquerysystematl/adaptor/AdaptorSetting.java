package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.NewMenuItem;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;

import java.util.ArrayList;

/**
 * Settings list adapter. Each entry is "main@detail" or starts with "<hidden>", and rows 1 and 3
 * to 12 are special-cased by position, so the list order must match those positions.
 */
public class AdaptorSetting extends BaseAdapter {
	Activity activity;	
	Context mContext;
	public ArrayList<String> text;
	String mCurrentStyleString = "";
	String mLanguage;

	public AdaptorSetting(Context context, Activity a, ArrayList<String> text, String language) {            
		this.activity = a;
		this.mContext = context;
		this.text = text;	
		this.mLanguage = language;
	}                    	    

	public int getCount() {
		return this.text.size();
	}         

	public Object getItem(int position) {
		return this.text.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void setCurrentStyleString(String style){
		mCurrentStyleString = style;
	}

	private class ViewHolder {
		TextView mTextMain;
		TextView mTextDetail;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();


		//for ListView
		ViewHolder holder = null;
		if(convertView==null){
			convertView = inflater.inflate(R.layout.adaptor_setting, null);

			holder = new ViewHolder();                                
			
			holder.mTextMain = (TextView) convertView.findViewById(R.id.tvAdaptorSettingMain);
			holder.mTextDetail = (TextView) convertView.findViewById(R.id.tvAdaptorSettingDetail);

			convertView.setTag(holder);
		} 
		else{                          
			holder = (ViewHolder) convertView.getTag();	    	
		}

		String displayMessage = this.text.get(position);
		// Rows are recycled, so a hidden row's views must be made visible again below.
		if(displayMessage.startsWith("<hidden>")){
			holder.mTextDetail.setVisibility(TextView.GONE);
			holder.mTextMain.setVisibility(TextView.GONE);
		}
		else{
			holder.mTextDetail.setVisibility(TextView.VISIBLE);
			holder.mTextMain.setVisibility(TextView.VISIBLE);
			String[] values = displayMessage.split("@");
			// Only entries that split into exactly two parts are bound. "a@b@c" is skipped, and a
			// recycled view keeps whatever text it showed before.
			if(values.length==2){
				// The lightning mark is appended on row 1 when the DB status flag is set, and on
				// row 5 while the new-menu file still lists DISPLAYFONT.
				if(position==1 && Config.getDBStatus()==true){
					holder.mTextMain.setText(values[0]+"\u26A1");
				}
				else if(position==5){
					if(NewMenuItem.readFile().contains(NewMenuItem.DISPLAYFONT)){
						holder.mTextMain.setText(values[0]+"\u26A1");
					}
					else{
						holder.mTextMain.setText(values[0]);
					}
				}
				else{
					holder.mTextMain.setText(values[0]);
				}
				// Rows 3 to 12 take their detail text from stored settings rather than from the
				// part after "@".
				if(position==3){
					String size = RecentFontSize.getFontDesc(mLanguage);
					holder.mTextDetail.setText(size);
				}
				else if(position==4){
					String mode = RecentFilterNearStopHint.readRecentMode(39);
					// A missing stored mode counts as meter, so the text offers the switch to
					// mile.
					if(mode!=null && !mode.equals("meter")){
						holder.mTextDetail.setText(Translation.translation(mLanguage, "目前以英哩為單位→變更為以公尺為單位", "Change from Mile \u2192 Meter"));
					}
					else{
						holder.mTextDetail.setText(Translation.translation(mLanguage, "目前以公尺為單位→變更為以英哩為單位", "Change from Meter \u2192 Mile"));
					}
				}
				else if(position==5){
					String current = FontFace.getCurrentFont(mLanguage);
					holder.mTextDetail.setText(current+":"+Translation.translation(mLanguage,"12345abcdeABCDE測試字型","1234567890abcdeABCDE"));
				}
				else if(position==6){
					String mode = RecentFilterNearStopHint.readRecentMode(29);
					if(mode!=null && !mode.equals("colorful")){
						holder.mTextDetail.setText(Translation.translation(mLanguage, "目前為黑白→變更為彩色", "Change from Black/White \u2192 Colorful"));
					}
					else{
						holder.mTextDetail.setText(Translation.translation(mLanguage, "目前為彩色→變更為黑白", "Change from Colorful \u2192 Black/White"));
					}
				}
				else if(position==7){
					String mode = RecentFilterNearStopHint.readRecentMode(28);
					// For rows 7 and 8, a missing value or "0" means off.
					if(mode!=null && !mode.equals("0")){
						holder.mTextDetail.setText(Translation.translation(mLanguage, "顯示", "Yes"));
					}
					else{
						holder.mTextDetail.setText(Translation.translation(mLanguage, "不顯示", "No"));
					}
				}
				else if(position==8){
					String mode = RecentFilterNearStopHint.readRecentMode(38);
					if(mode!=null && !mode.equals("0")){
						holder.mTextDetail.setText(Translation.translation(mLanguage, "允許", "Yes"));
					}
					else{
						holder.mTextDetail.setText(Translation.translation(mLanguage, "不允許", "No"));
					}
				}
				else if(position==9){
					String mode = RecentFilterNearStopHint.readRecentMode(18);
					// Here a missing value or "1" means shown.
					if(mode!=null && !mode.equals("1")){
						holder.mTextDetail.setText(Translation.translation(mLanguage, "不顯示", "No"));
					}
					else{
						holder.mTextDetail.setText(Translation.translation(mLanguage, "顯示", "Yes"));
					}
				}
				else if(position==10){
					String mode = RecentFilterNearStopHint.readRecentMode(19);
					// With no stored value, the default of the first city id is used. "0" means
					// map, "1" means street view, and anything else means neither.
					if(mode==null){
						mode = Config.defaultShowOneStopMode.get(Config.cityId.get(0));
					}
					if(mode!=null && !mode.equals("0")){
						if(mode!=null && mode.equals("1")){
							holder.mTextDetail.setText(Translation.translation(mLanguage, "顯示站牌附近街景", "Show Street View"));
						}
						else{
							holder.mTextDetail.setText(Translation.translation(mLanguage, "不顯示地圖或街景", "Do not Show Map or Street View"));
						}						
					}
					else{
						holder.mTextDetail.setText(Translation.translation(mLanguage, "顯示站牌位置地圖", "Show Map"));						
					}
				}
				else if(position==11){
					String style1 = mCurrentStyleString;
					holder.mTextDetail.setText(Html.fromHtml(style1));
				}
				else if(position==12){
					String mode = RecentFilterNearStopHint.readRecentMode(62);	
					String realMode = "";
					// With no stored value, devices below API 31 show the unsupported text in red;
					// newer ones show "Default".
					if(mode==null){
						if(Build.VERSION.SDK_INT<31){
							mode = Translation.translation(mLanguage, "您的裝置不支援此功能", "Your device is not supported.");
							realMode = "<font color=\"#ff0000\">"+mode+"</font>";
						}
						else{
							mode = Translation.translation(mLanguage, "預設", "Default");
							realMode = "<font color=\"#55aabb\">"+mode+"</font>";
						}
					}
					else{
						realMode = "<font color=\"#0000ff\">"+mode+"</font>";
					}
					holder.mTextDetail.setText(Html.fromHtml(realMode));
				}
				else{
					holder.mTextDetail.setText(values[1]);
				}
				// Row 5 previews the selected font. All other rows are reset to font 0, because a
				// recycled view may have been row 5.
				if(position==5){
					FontFace.setFont(mLanguage, mContext,holder.mTextMain);
					FontFace.setFont(mLanguage, mContext,holder.mTextDetail);
					
				}
				else{
					FontFace.setFont(mContext,holder.mTextMain, 0);
					FontFace.setFont(mContext,holder.mTextDetail, 0);
				}
			}
		}

		return convertView;
	}
}
