package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.adaptor.AdaptorChangeColor;
import com.calretro.busquerysystematl.recentinfo.RecentCustomColor;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Dialog for editing custom colors. A null mRouteId edits the global color sets; a non-null one
 * edits only that route's colors and alias. In route mode the set row and seq-circle options are
 * hidden.
 */
public class SetCustomColor {
    Activity activity;
    Context context;
    String mLanguage;
    String mRouteId;
    /**
     * Used only in route mode. It replaces the normal dismiss listener when the "List" button
     * closes the dialog.
     */
    DialogInterface.OnDismissListener mDismissHandler2 = null;

    AdaptorChangeColor adapter;
    AlertDialog dlgChangeColor;
    View dialogView;
    TextView[] tvColorSet = null;

    AlertDialog dialogRename;
    View dialogViewRename;

    public void setCustomColor(Activity activity,Context context,String mLanguage,String mRouteId,DialogInterface.OnDismissListener mDismissHandler){
        this.setCustomColor(activity,context,mLanguage,mRouteId,mDismissHandler,null);
    }

    public void setCustomColor(Activity activity,Context context,String mLanguage,String mRouteId,DialogInterface.OnDismissListener mDismissHandler,DialogInterface.OnDismissListener mDismissHandler2){
        try{
            this.mRouteId = mRouteId;
            // An id that is not in the route table returns before any field except mRouteId is
            // set, and no dialog is shown. Any failure below is swallowed, so no dialog appears
            // then either.
            if(mRouteId != null && ReadBusInfoDB.getRouteInfo(mRouteId) == null) return;
            this.context = context;
            this.activity = activity;
            this.mLanguage = mLanguage;
            this.mDismissHandler2 = mDismissHandler2;
            RecentFontSize.applyCustomColor(activity,RecentFontSize.customIndex);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            adapter = new AdaptorChangeColor(context,activity,mLanguage,this.mRouteId);
            LayoutInflater inflater = activity.getLayoutInflater();
            dialogView = inflater.inflate(R.layout.activity_change_color, null);
            dialogBuilder.setView(dialogView);
            ListView lvChangeColor = dialogView.findViewById(R.id.lvChangeColor);
            lvChangeColor.setAdapter(adapter);

            Button btnChangeColorDefault = (Button)dialogView.findViewById(R.id.btnChangeColorDefault);
            btnChangeColorDefault.setText(Translation.translation(mLanguage,"預設值","Default"));
            btnChangeColorDefault.setOnClickListener(clickChangeColorDefault);

            Button btnChangeColorCancel = (Button)dialogView.findViewById(R.id.btnChangeColorCancel);
            btnChangeColorCancel.setText(Translation.translation(mLanguage,"確定","OK"));
            btnChangeColorCancel.setOnClickListener(clickChangeColorCancel);

            Button btnChangeColorPreview = (Button)dialogView.findViewById(R.id.btnChangeColorPreview);
            btnChangeColorPreview.setText(Translation.translation(mLanguage,"預覽","Preview"));
            btnChangeColorPreview.setOnClickListener(clickChangeColorPreview);
            if(this.mRouteId != null) btnChangeColorPreview.setText(Translation.translation(mLanguage,"別名列表","List"));

            LinearLayout llChangeColorSet = (LinearLayout)dialogView.findViewById(R.id.llChangeColorSet);
            if(this.mRouteId != null) llChangeColorSet.setVisibility(View.GONE);

            // The visible text of these five views is the set name. setupSetButton compares it
            // with the stored set, and clickSetButton stores it, so layout labels must match saved
            // set names.
            Integer[] textviewsId = {
                    R.id.tvChangeColorSet1,R.id.tvChangeColorSet2,R.id.tvChangeColorSet3,R.id.tvChangeColorSet4,
                    R.id.tvChangeColorSet5
            };
            tvColorSet = new TextView[textviewsId.length];
            for(int i = 0;i<textviewsId.length;i++) {
                tvColorSet[i] = dialogView.findViewById(textviewsId[i]);
                tvColorSet[i].setOnClickListener(clickSetButton);
            }
            TextView tvChangeColorInstruction = dialogView.findViewById(R.id.tvChangeColorInstruction);
            if(this.mRouteId != null) tvChangeColorInstruction.setText(Translation.translation(mLanguage,"請設定路線別名或路線文字或背景顏色","Please set Alias or Color of the route."));
            else tvChangeColorInstruction.setText(Translation.translation(mLanguage,"請設定各種到站時間及站牌名稱的文字或背景顏色,App可以儲存5組不同的顏色樣式,請任選一組使用,設定好可先預覽效果","Please set text color or background color. App porvides 5 color sets. You can select any one of them to use."));

            setupSetButton();
            setupSeqCircleButton();
            if(mRouteId != null) {
                ((LinearLayout)dialogView.findViewById(R.id.llSeqCircle)).setVisibility(View.GONE);
                ((LinearLayout)dialogView.findViewById(R.id.llRouteAlias)).setVisibility(View.VISIBLE);
                this.showRouteAlias();
            }
            // The dismiss listener is attached after show(). Both the OK button and the "List"
            // button trigger it through dismiss().
            dlgChangeColor = dialogBuilder.show();
            if(mDismissHandler != null) dlgChangeColor.setOnDismissListener(mDismissHandler);
        }catch(Exception ex){}
    }

    /**
     * Highlights the active set in green and the rest in plain. If no label matches the stored
     * set, none is highlighted. Route mode returns early because the row is hidden.
     */
    public void setupSetButton(){
        try{
            if(mRouteId != null) return;
            String actSetting = RecentCustomColor.readSet();
            for(int i=0;i<tvColorSet.length;i++){
                if(tvColorSet[i].getText().toString().equals(actSetting)){
                    tvColorSet[i].setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybiggreen));
                }else tvColorSet[i].setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybig));
            }
        }catch(Exception ex){

        }
    }

    public void setupSeqCircleButton(){
        try{
            // This is applied again because a set change or reset may have altered the active
            // colors since the dialog opened.
            RecentFontSize.applyCustomColor(activity,RecentFontSize.customIndex);
            CheckBox cbSeqCircle = (CheckBox) dialogView.findViewById(R.id.cbSeqCircle);
            // The seq-circle flags are keyed by customIndex/3, for example customIndex 7 gives key
            // 2. Both listeners must use the same key.
            cbSeqCircle.setChecked(RecentFontSize.getShowSeqCircle(RecentFontSize.customIndex/3));
            cbSeqCircle.setText(Translation.translation(mLanguage,"顯示站牌序號","Show Stop Seq"));
            // On the first call the listener is attached after setChecked, so loading the stored
            // value does not write it back.
            cbSeqCircle.setOnCheckedChangeListener(clickShowStopSeq);

            CheckBox cbSeqCircleFill = (CheckBox) dialogView.findViewById(R.id.cbSeqCircleFill);
            cbSeqCircleFill.setChecked(RecentFontSize.getShowSeqCircleFilled(RecentFontSize.customIndex/3));
            cbSeqCircleFill.setText(Translation.translation(mLanguage,"序號實心圓形","Filled Circle"));
            cbSeqCircleFill.setOnCheckedChangeListener(clickShowStopSeqFilled);
        }catch(Exception ex){}
    }

    /**
     * Opens a route with more than 35 stops as a live preview. Only the first 50 qualifying
     * routes, in HashSet iteration order, are candidates. If none qualify, nothing opens.
     */
    public static void previewCustomColor(Context context,String mLanguage) {
        try {
            HashSet<String> routeIDList = ReadBusInfoDB.allRouteIdList;
            ArrayList<String> selectRouteIDList = new ArrayList<String>();
            for(String routeId : routeIDList){
                ArrayList<StopInfo> stopInfo = ReadStopInfo.getStopInfoByRouteId(routeId);
                if(stopInfo.size() > 35 && selectRouteIDList.size() < 50) selectRouteIDList.add(routeId);
            }
            ArrayList<StopInfo> stopInfo2 = null;
            int selectStop = 0;
            if(selectRouteIDList.size() > 0){
                // Math.random() is below 1, so the product is already below the size, e.g. 0..49
                // for 50 routes. The modulo only guards that bound.
                selectStop = ((int)(Math.random()*selectRouteIDList.size())) % selectRouteIDList.size();
                stopInfo2 = ReadStopInfo.getStopInfoByRouteId(selectRouteIDList.get(selectStop));
            }
            if(stopInfo2 != null && stopInfo2.size() > 0){
                String xRouteId = stopInfo2.get(0).routeId;
                // A non-numeric goBack throws and is swallowed, and no activity starts.
                int xGoBack = Integer.parseInt(stopInfo2.get(0).goBack);
                Intent intent = new Intent(context, RouteStopActivity.class);
                intent.putExtra("GoBack", xGoBack);
                intent.putExtra("RouteID", xRouteId);
                intent.putExtra("Language", mLanguage);
                context.startActivity(intent);
            }
        }catch(Exception ex){}
    }

    View.OnClickListener clickChangeColorDefault = new View.OnClickListener(){
        public void onClick(View v) {
            try {
                if(mRouteId != null){
                    RecentCustomRouteColor.removeRouteColor(mRouteId);
                    RecentCustomRouteAlias.removeRouteAlias(mRouteId);
                    showRouteAlias();
                }else {
                    // This removes only the active set's file. The other four sets keep their
                    // colors.
                    RecentCustomColor.deleteSettingFile(RecentCustomColor.readSet());
                }
                // The checkboxes, highlight and list are rebuilt after every change so they show
                // the stored state.
                setupSeqCircleButton();
                adapter.setupData();
                adapter.notifyDataSetChanged();
            }catch(Exception ex){}
        }
    };

    View.OnClickListener clickChangeColorCancel = new View.OnClickListener(){
        public void onClick(View v) {
            dlgChangeColor.dismiss();
        }
    };

    View.OnClickListener clickSetButton = new View.OnClickListener(){
        public void onClick(View v) {
            RecentCustomColor.writeSet(((TextView)v).getText().toString());
            setupSetButton();
            setupSeqCircleButton();
            adapter.setupData();
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener clickChangeColorPreview = new View.OnClickListener(){
        public void onClick(View v) {
            if(mRouteId != null) {
                try {
                    // setOnDismissListener replaces the earlier listener, so only mDismissHandler2
                    // runs here. If it is null, the original handler runs.
                    if(mDismissHandler2 != null) dlgChangeColor.setOnDismissListener(mDismissHandler2);
                    dlgChangeColor.dismiss();
                }catch(Exception ex){}
                return;
            }
            SetCustomColor.previewCustomColor(context,mLanguage);
        }
    };

    CompoundButton.OnCheckedChangeListener clickShowStopSeq = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                CheckBox cbSeqCircleFill = (CheckBox) dialogView.findViewById(R.id.cbSeqCircleFill);
                boolean isFilled = cbSeqCircleFill.isChecked();
                // Both flags are saved together. The other checkbox's current state is read so it
                // is not lost.
                RecentFontSize.setShowSeqCircle(RecentFontSize.customIndex/3,isChecked,isFilled);
            }catch(Exception ex){}
        }
    };

    CompoundButton.OnCheckedChangeListener clickShowStopSeqFilled = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isFilled) {
            try {
                CheckBox cbSeqCircle = (CheckBox) dialogView.findViewById(R.id.cbSeqCircle);
                boolean isChecked = cbSeqCircle.isChecked();
                RecentFontSize.setShowSeqCircle(RecentFontSize.customIndex/3,isChecked,isFilled);
            }catch(Exception ex){}
        }
    };

    View.OnClickListener clickRenameOk = new View.OnClickListener(){
        public void onClick(View v) {
            try {
                dialogRename.dismiss();
                EditText edName = (EditText)dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
                String strAlias = edName.getText().toString();
                // Empty input keeps any existing alias. Only the Default button removes it.
                if(!strAlias.isEmpty()){
                    RecentCustomRouteAlias.addRouteAlias(mRouteId,strAlias);
                }
                // The aliases are reloaded from storage before display, so the label shows what
                // was saved.
                RecentCustomRouteAlias.readRouteAlias();
                showRouteAlias();
                adapter.setupData();
                adapter.notifyDataSetChanged();
            }catch(Exception ex) {}
        }
    };

    View.OnClickListener clickRenameCancel = new View.OnClickListener(){
        public void onClick(View v) {
            dialogRename.dismiss();
        }
    };

    View.OnClickListener clickRenameRouteAlias = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                String originName = RecentCustomRouteAlias.getRouteAlias(mRouteId);
                RouteInfo ri = ReadBusInfoDB.getRouteInfo(mRouteId);
                // With no alias, the popup is prefilled with the route's own name.
                if(originName == null) originName = ri.name;
                getPopupText(Translation.translation(mLanguage, "確定", "OK"), originName, clickRenameOk);
            }catch(Exception ex) {}
        }
    };

    public void showRouteAlias(){
        try {
            RecentCustomRouteAlias.readRouteAlias();
            String originName = RecentCustomRouteAlias.getRouteAlias(mRouteId);
            TextView tvRouteAlias = ((TextView)dialogView.findViewById(R.id.tvRouteAlias));
            tvRouteAlias.setText(Translation.translation(mLanguage, "別名: ", "Alias: ") + (originName==null?Translation.translation(mLanguage, "<無>", "<None>") : originName));
            Button btnRenameRouteAlias = (Button)dialogView.findViewById(R.id.btnRouteAlias);
            btnRenameRouteAlias.setText(Translation.translation(mLanguage, "設定路線別名", "Set Alias"));
            btnRenameRouteAlias.setOnClickListener(clickRenameRouteAlias);
        }catch(Exception ex){}
    }

    public void getPopupText(String okText,String originName, View.OnClickListener clickListener){
        try{
            AlertDialog.Builder dialogBuilderRename = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            // Each call replaces dialogRename and dialogViewRename. clickRenameOk and
            // clickRenameCancel act on the latest popup.
            dialogViewRename = inflater.inflate(R.layout.adaptor_favoritestopfolderrename, null);
            dialogBuilderRename.setView(dialogViewRename);
            EditText edName = (EditText)dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
            edName.setText(originName);
            edName.requestFocus();
            Button btnOk = (Button)dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
            btnOk.setText(okText);
            btnOk.setOnClickListener(clickListener);
            Button btnCancel = (Button)dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
            btnCancel.setText(Translation.translation(mLanguage, "取消", "Cancel"));
            btnCancel.setOnClickListener(clickRenameCancel);
            dialogRename = dialogBuilderRename.show();
            // The width is set after show(), so the popup spans the full width.
            dialogRename.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }catch(Exception ex){}
    }

}
