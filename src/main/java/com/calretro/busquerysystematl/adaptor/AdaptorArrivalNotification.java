package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquerysystematl.ArrivalTimeActivity;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.GetPermission;
import com.calretro.busquerysystematl.MIUIUtils;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystematl.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.service.BusArrivalNotification;
import com.calretro.busquerysystematl.traininfo.TrainnoActivity;

import java.util.ArrayList;

/**
 * Builds the arrival-reminder dialogs for a bus stop or a train station and stores the chosen
 * reminder. One instance keeps the state of its last call. Fields set by one overload are not
 * cleared by another, so only those for the current mType may be relied on.
 */
public class AdaptorArrivalNotification {

    public Activity activity;
    public Context mContext;
    public String mLanguage;
    StopInfo mClickedStopInfo;
    ArrivalTimeActivity parentArrivalTimeActivity;
    TrainStationInfo mClickedTrainStationInfo;
    AdaptorTrainTransferType.TrainStationInfo mTrainStationInfo;

    String mTrainNo;

    /**
     * Only the train overload sets this. It stays "" for bus stops.
     */
    String mScheduledArrivalTime = "";
    int mMinutes;

    /*
    0: from RouteStopActivity.java ,
    1: from TrainnoActivity.java ,
    2: from ArrivalTimeActivity.java
     */
    int mType = 0;

    RouteStopActivity parentRouteStopActivity;

    TrainnoActivity parentTrainnoActivity;

    /**
     * Train entry point. strArrivalTime is later stored with ':' replaced by '-' as part of the
     * reminder key.
     */
    public void clickBusStopArrivalNotification(Activity activity, Context mContext, String mLanguage,
                                                TrainStationInfo mClickedTrainStationInfo,
                                                TrainnoActivity parentTrainnoActivity,
                                                String mTrainNo, String strArrivalTime) {

        this.activity = activity;
        this.mContext = mContext;
        this.mLanguage = mLanguage;
        this.mClickedTrainStationInfo = mClickedTrainStationInfo;
        this.parentTrainnoActivity = parentTrainnoActivity;
        mScheduledArrivalTime = strArrivalTime;
        mType = 1;
        this.mTrainNo = mTrainNo;

        clickBusStopArrivalNotificationMain();

    }

    public void clickBusStopArrivalNotification(Activity activity, Context mContext, String mLanguage,
                                                StopInfo mClickedStopInfo,
                                                RouteStopActivity parentRouteStopActivity) {

        this.activity = activity;
        this.mContext = mContext;
        this.mLanguage = mLanguage;
        this.mClickedStopInfo = mClickedStopInfo;
        this.parentRouteStopActivity = parentRouteStopActivity;
        mType = 0;

        clickBusStopArrivalNotificationMain();
    }

    public void clickBusStopArrivalNotification(Activity activity, Context mContext, String mLanguage,
                                                StopInfo mClickedStopInfo,
                                                ArrivalTimeActivity parentArrivalTimeActivity) {

        this.activity = activity;
        this.mContext = mContext;
        this.mLanguage = mLanguage;
        this.mClickedStopInfo = mClickedStopInfo;
        this.parentArrivalTimeActivity = parentArrivalTimeActivity;
        mType = 2;

        clickBusStopArrivalNotificationMain();

    }

    /**
     * Tries three targets in turn: the MIUI permission editor, then the alternative MIUI editor
     * component, then the app's system details page. Only the first two are guarded by a fallback.
     */
    private void onDisplayPopupPermission() {
        try {
            //this code for MIUI
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            ComponentName componentName = new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.setComponent(componentName);
            intent.putExtra("extra_pkgname", mContext.getPackageName());
            mContext.startActivity(intent);
        } catch (Exception e) {

            try {
                // fall back to the alternative MIUI permission editor
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                ComponentName componentName = new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.setComponent(componentName);
                intent.putExtra("extra_pkgname", mContext.getPackageName());
                mContext.startActivity(intent);
            } catch (Exception ex) {
                // fall back to the app's system settings page
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                intent.setData(uri);
                mContext.startActivity(intent);
            }
        }

    }

    Dialog dialogXiaoMi;

    /**
     * Shown instead of the minute list when MIUI blocks the floating window. Checking the box
     * writes recent mode 14, which suppresses this hint on later calls.
     */
    public void showArrivalServiceAlertXiaoMiHint(String strMessage, String strMessageEng) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = activity.getLayoutInflater();

            builder.setCancelable(false);
            builder.create();

            View dialog_layout = inflater.inflate(R.layout.adaptor_confirmdialog, null);

            builder.setView(dialog_layout);
            TextView tvAdaptorConfirmText = dialog_layout.findViewById(R.id.tvAdaptorConfirmText);

            tvAdaptorConfirmText.setText(Translation.translation(mLanguage, strMessage, strMessageEng));

            CheckBox cbAdaptorConfigm = dialog_layout.findViewById(R.id.cbAdaptorConfigm);
            cbAdaptorConfigm.setText(Translation.translation(mLanguage,
                    "下次不再顯示", "Never show again"));

            Button btnAdaptorConfirm = dialog_layout.findViewById(R.id.btnAdaptorConfirm);

            btnAdaptorConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
            btnAdaptorConfirm.setTag(cbAdaptorConfigm);

            btnAdaptorConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btn = (Button) v;
                    CheckBox cb = (CheckBox) btn.getTag();
                    if (cb.isChecked()) {
                        RecentFilterNearStopHint.writeRecentMode("1", 14);
                    }

                    // dialogXiaoMi is assigned after builder.show(), so it is set by the time the
                    // button can be pressed. The dialog is closed before the settings screen
                    // opens.
                    dialogXiaoMi.dismiss();
                    onDisplayPopupPermission();

                }
            });

            View title = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView txtTitle = title.findViewById(R.id.tvCustomDialogTitleMain);

            txtTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
            builder.setCustomTitle(title);

            dialogXiaoMi = builder.show();

        } catch (Exception ignored) {

        }
    }

    /**
     * The explanation shown after a reminder is stored. It uses recent mode 36, separate from the
     * MIUI hint's mode 14. Once the box has been checked, the early return skips the dialog
     * entirely.
     */
    public void showArrivalServiceAlertMessage(String strMessage, String strMessageEng) {
        try {
            if (RecentFilterNearStopHint.readRecentMode(36) != null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = activity.getLayoutInflater();

            builder.setCancelable(false);
            builder.create();

            View dialog_layout = inflater.inflate(R.layout.adaptor_confirmdialog, null);


            builder.setView(dialog_layout);
            TextView tvAdaptorConfirmText = dialog_layout.findViewById(R.id.tvAdaptorConfirmText);

            // Parsed as HTML because the messages carry <font color> markup. The MIUI hint shows
            // its text unparsed.
            tvAdaptorConfirmText.setText(Html.fromHtml(Translation.translation(mLanguage, strMessage, strMessageEng)));

            CheckBox cbAdaptorConfigm = dialog_layout.findViewById(R.id.cbAdaptorConfigm);
            cbAdaptorConfigm.setText(Translation.translation(mLanguage,
                    "下次不再顯示", "Never show again"));

            Button btnAdaptorConfirm = dialog_layout.findViewById(R.id.btnAdaptorConfirm);

            btnAdaptorConfirm.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
            btnAdaptorConfirm.setTag(cbAdaptorConfigm);

            btnAdaptorConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button btn = (Button) v;
                    CheckBox cb = (CheckBox) btn.getTag();
                    if (cb.isChecked()) {
                        RecentFilterNearStopHint.writeRecentMode("1", 36);
                    }

                    // This dialog reuses the dialogXiaoMi field, which holds whichever of the two
                    // notice dialogs was shown last.
                    dialogXiaoMi.dismiss();

                }
            });

            // The hint picture is optional. A failure here is swallowed on its own so the notice
            // dialog is still shown.
            try {
                if (Config.notificationHintPicture != null) {
                    String strCode = Config.getNotificationHintPicture("notification");

                    String strPath = PrepareDataFacade.getNotificationHintPicPath(strCode, mLanguage);
                    if (strPath != null) {
                        LinearLayout llConfirmDialogWebView = dialog_layout.findViewById(R.id.llConfirmDialogWebView);
                        llConfirmDialogWebView.setVisibility(View.VISIBLE);
                        WebView wvConfirmDialog = dialog_layout.findViewById(R.id.wvConfirmDialog);
                        ShowDetailInfo.showWebView(wvConfirmDialog, strPath);
                    }
                }

            } catch (Exception ignored) {

            }

            View title = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView txtTitle = title.findViewById(R.id.tvCustomDialogTitleMain);

            txtTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
            builder.setCustomTitle(title);

            dialogXiaoMi = builder.show();

        } catch (Exception ignored) {

        }
    }

    /**
     * Shows the list of reminder times for the clicked stop or station. mLanguage must be
     * non-null: the loop below is outside any try.
     */
    public void clickBusStopArrivalNotificationMain() {

        try {
            // The MIUI floating-window check runs only below API 26 and only while recent mode 14
            // is unset.
            if (Build.VERSION.SDK_INT < 26) {
                String strHint = RecentFilterNearStopHint.readRecentMode(14);
                if (strHint == null) {
                    if (ShowDetailInfo.isMiUi() && (!MIUIUtils.isFloatWindowOptionAllowed(mContext))) {

                        showArrivalServiceAlertXiaoMiHint("小米手機必須設定允許顯示浮動資訊框,設定完成後 請再重設到站提醒",
                                "XiaoMi mobile phone must enable display pop-up window. Once enabled, please setup arrival notification again!");

                        // Returning here shows no list. The user must open the reminder again
                        // after granting the permission.
                        return;
                    }
                }
            }

        } catch (Exception ignored) {
        }

        ArrayList<String> arrayList = new ArrayList<>();

        // Ten entries for 1, 3, 5 … 19 minutes. The item click handler derives the minute as
        // index*2+1, so the labels and that formula must change together.
        for (int i = 0; i < 10; ++i) {
            String str;
            if (mLanguage.toLowerCase().contains("en")) {

                str = "Before " + ((i * 2) + 1) + " minutes";
            } else {

                str = "到站前 " + ((i * 2) + 1) + " 分鐘提醒";
            }

            arrayList.add(str);
        }

        if (mType == 0 || mType == 2) {
            showListView(mClickedStopInfo.name(), arrayList, clickSetArrivalTimeNotification, "自訂時間(分鐘)",
                    "Specific Time(Min)",
                    clickCustomArrivalTime);
        } else if (mType == 1) {
            showListView(mClickedTrainStationInfo.name, arrayList, clickSetArrivalTimeNotification, "自訂時間(分鐘)",
                    "Specific Time(Min)",
                    clickCustomArrivalTime);
        }



    }


    EditText edCustomArrivalTime;

    Dialog dialogArrivalTimeList;

    CheckBox cbPlayArrivalTime;

    /**
     * Copies the dialog's controls into the static service flags. This must run before
     * setArrivalTimeNotification, which reads bOverlayNotification. If the controls were never
     * bound, the exception is swallowed and the flags keep their old values.
     */
    public void setSoundEffect() {
        try {

            if (cbPlayArrivalTime.isChecked()) {
                BusArrivalNotification.bSoundEffect = true;
            } else {
                BusArrivalNotification.bSoundEffect = false;
            }

            if (rgShowOverlay.getCheckedRadioButtonId() == R.id.rbShowOverlay0) {
                BusArrivalNotification.bOverlayNotification = true;
            } else {
                BusArrivalNotification.bOverlayNotification = false;
            }
        } catch (Exception ignored) {

        }
    }

    RadioGroup rgShowOverlay;

    View.OnClickListener clickCustomArrivalTime = new View.OnClickListener() {
        public void onClick(View view) {

            try {
                String str = edCustomArrivalTime.getText().toString();
                // -1 remains when parsing fails, including empty text and numbers too large for
                // int, so such input is rejected below. 0 is accepted.
                int minute = -1;
                try {
                    minute = Integer.parseInt(str);
                } catch (Exception ignored) {
                }

                if (minute < 0) {
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage,
                            "請設定適當的提醒時間,以分鐘為單位",
                            "Setup a valid notification time(minutes)"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                setSoundEffect();
                dialogArrivalTimeList.dismiss();

                setArrivalTimeNotification(minute);
            } catch (Exception ignored) {
            }
        }
    };

    AdapterView.OnItemClickListener clickSetArrivalTimeNotification = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            setSoundEffect();
            dialogArrivalTimeList.dismiss();

            // Reverses the label formula. Index 0 gives 1 minute, index 4 gives 9, index 9 gives
            // 19.
            int minute = index * 2 + 1;
            setArrivalTimeNotification(minute);
        }
    };

    CompoundButton.OnCheckedChangeListener clickChangeCheckBox = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            try {
                CheckBox cb = (CheckBox) compoundButton;
                // Only ticking the box shows the toast. Unticking is silent, and the flag itself
                // is applied later by setSoundEffect.
                if (cb.isChecked() == true) {

                    String msg = "到站以鈴聲提醒外,當到站時間有變動時也會播報到站時間";
                    String msgEng = "Also say bus arrival time when time changed!";
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, msg, msgEng),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    };

    public static boolean bFirstTimeSet = true;

    /**
     * Stores a reminder of `minute` minutes before arrival once the overlay permission, if needed,
     * is available.
     */
    public void setArrivalTimeNotification(int minute) {

        try {

            // Saved before the permission check so the value survives the early return.
            // setArrivalTimeNotificationInside can then run later with it.
            mMinutes = minute;

            GetPermission getPermission = new GetPermission();

            // When the permission alert returns false, nothing is stored and no service is
            // started.
            if (BusArrivalNotification.bOverlayNotification) {
                if (!getPermission.showDisplayOverOtherAppAlertMessage(mContext, activity, mLanguage, 101)) {
                    return;
                }
            }

            setArrivalTimeNotificationInside();


        } catch (Exception ignored) {
        }

    }



    /*
    0: from RouteStopActivity.java ,
    1: from TrainnoActivity.java ,
    2: from ArrivalTimeActivity.java
     */
    public void setArrivalTimeNotificationInside() {
        try {

            if (mType == 0 || mType == 2) {
                // Bus key is "stopId:routeId" and the value is the minutes as a string, e.g. "5".
                // The entry is added before the service is started.
                BusArrivalTimeStop.add(mClickedStopInfo.stopId + ":" + mClickedStopInfo.routeId, mMinutes + "");

                BusArrivalNotification.startService(mLanguage, mContext);

                String strMessage = "公車到站時間資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，" +
                        "即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>" +
                        "及設定開啟或關閉<font color=\"#ff0000\">動態播報到站時間</font>(預設為播報)," +
                        "如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>，" +
                        "如此便可在例如：<font color=\"#0000ff\">手錶上看到公車動態到站時間</font>。\n" +
                        "注意:要手動停止本通知功能,請下拉狀態列再點選全部取消來關閉本項背景服務";

                String strMessageEng = "Bus arrival information are shown on notification tool bar. The arrival time " +
                        "is dynamically updated even if APP is closed.\n" +
                        "Note: Using this function will dynamically detect bus status in background, so " +
                        "it will consume more power. Please turn off this function when you don't need this background service.";

                showArrivalServiceAlertMessage(strMessage, strMessageEng);

            } else {
                // Train key is "id@time@name:trainNo". The time's colons become '-' so the only
                // ':' written by this code is the one before the train number. Example: id 1000,
                // "08:15", name X, train 123 gives "1000@08-15@X:123". The name follows mLanguage.
                BusArrivalTimeStop.add(mClickedTrainStationInfo.id + "@" + mScheduledArrivalTime.replace(":", "-")
                        + "@" + Translation.translation(mLanguage, mClickedTrainStationInfo.name, mClickedTrainStationInfo.nameEng) + ":"
                        + mTrainNo, mMinutes + "");

                BusArrivalNotification.startService(mLanguage, mContext);

                String strMessage = "列車到站時間資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，" +
                        "即使關閉APP您仍可下拉狀態列並選擇該列車來檢視<font color=\"#ff0000\">列車位置</font>" +
                        "及設定開啟或關閉<font color=\"#ff0000\">動態播報到站時間</font>(預設為播報)," +
                        "如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>，" +
                        "如此便可在例如：<font color=\"#0000ff\">手錶上看到列車動態到站時間</font>。\n" +
                        "注意:要手動停止本通知功能,請下拉狀態列再點選全部取消來關閉本項背景服務";

                String strMessageEng = "Train arrival information is shown on notification tool bar. The arrival time " +
                        "is dynamically updated even if APP is closed.\n" +
                        "Note: Using this function will dynamically detect train status in background, so " +
                        "it will consume more power. Please turn off this function when you don't need this background service.";

                showArrivalServiceAlertMessage(strMessage, strMessageEng);

            }

        } catch (Exception ignored) {

        }

    }

    /**
     * Persists the overlay choice: "1" when the first option (popup plus ringtone) is chosen, "0"
     * otherwise.
     */
    RadioGroup.OnCheckedChangeListener clickRgGroup = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {

            if (i == R.id.rbShowOverlay0) {
                RecentArrivalOverlayWindow.writeRecentLanguage("1");
            } else {
                RecentArrivalOverlayWindow.writeRecentLanguage("0");
            }

        }
    };

    /**
     * strMore null gives a plain list. Otherwise the custom-minute field, ringtone button, speech
     * checkbox and overlay radio group are shown and bound to the fields read by the click
     * handlers.
     */
    public void showListView(String strTitle, ArrayList<String> arrayList,
                             AdapterView.OnItemClickListener clickListener, String strMore,
                             String strMoreEng, View.OnClickListener clickMoreListener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            AdaptorStopScheduleChoiceOne adaptorStopScheduleChoiceOne = new AdaptorStopScheduleChoiceOne(activity,
                    mContext,
                    arrayList, mLanguage);
            View v_routestopfavorite_add = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builder.setView(v_routestopfavorite_add);
            ListView lvFavoriteAdd;
            lvFavoriteAdd = v_routestopfavorite_add.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lvFavoriteAdd.setAdapter(adaptorStopScheduleChoiceOne);
            lvFavoriteAdd.setOnItemClickListener(clickListener);

            // When this block is skipped, edCustomArrivalTime, cbPlayArrivalTime and rgShowOverlay
            // keep whatever a previous call bound, or stay null.
            if (strMore != null) {

                LinearLayout llStopScheduleArrivalTimeListExtra =
                        v_routestopfavorite_add.findViewById(R.id.llStopScheduleArrivalTimeListExtra);

                llStopScheduleArrivalTimeListExtra.setVisibility(View.VISIBLE);
                Button btnStopScheduleArrivalTimeListExtra =
                        v_routestopfavorite_add.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);

                btnStopScheduleArrivalTimeListExtra.setText(Translation.translation(mLanguage, strMore, strMoreEng));
                btnStopScheduleArrivalTimeListExtra.setOnClickListener(clickMoreListener);

                edCustomArrivalTime = v_routestopfavorite_add.findViewById(R.id.edStopScheduleArrivalTimeListExtra);


                try {
                    Button btnStopScheduleArrivalTimeListChooseMusic =
                            v_routestopfavorite_add.findViewById(R.id.btnStopScheduleArrivalTimeListChooseMusic);

                    btnStopScheduleArrivalTimeListChooseMusic.setText(
                            Translation.translation(mLanguage, "自訂鈴聲", "Ringtone"));

                    btnStopScheduleArrivalTimeListChooseMusic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The selectMusic argument differs for the train screen. The value is
                            // passed through unchanged.
                            if (mType == 0) {
                                parentRouteStopActivity.selectMusic(0);
                            } else if (mType == 1) {
                                parentTrainnoActivity.selectMusic(2);
                            } else if (mType == 2) {
                                parentArrivalTimeActivity.selectMusic(0);
                            }

                        }
                    });

                    LinearLayout llStopScheduleArrivalTimeListSayDynamicTime =
                            v_routestopfavorite_add.findViewById(R.id.llStopScheduleArrivalTimeListSayDynamicTime);

                    llStopScheduleArrivalTimeListSayDynamicTime.setVisibility(View.VISIBLE);

                    cbPlayArrivalTime = v_routestopfavorite_add.findViewById(R.id.cbPlayArrivalTime);

                    cbPlayArrivalTime.setText(
                            Translation.translation(mLanguage, "播報動態到站時間", "Dynamically say arrival time"));

                    // Starts from the current static flag, so the dialog reflects the last applied
                    // choice, not a default.
                    cbPlayArrivalTime.setChecked(BusArrivalNotification.bSoundEffect);
                    cbPlayArrivalTime.setOnCheckedChangeListener(clickChangeCheckBox);

                    rgShowOverlay = v_routestopfavorite_add.findViewById(R.id.rgShowOverlay);

                    // Hiding the group leaves its checked state intact. setSoundEffect still reads
                    // it.
                    if (Config.bShowRadioGroupShowOverlay == true) {
                        rgShowOverlay.setVisibility(View.VISIBLE);
                    } else {
                        rgShowOverlay.setVisibility(View.GONE);
                    }

                    RadioButton rbShowOverlay0 = v_routestopfavorite_add.findViewById(R.id.rbShowOverlay0);
                    rbShowOverlay0.setText(Translation.translation(mLanguage, "使用彈跳視窗及鈴聲做為到站提醒",
                            "Use popup window and Ringtone for notification"));

                    RadioButton rbShowOverlay1 = v_routestopfavorite_add.findViewById(R.id.rbShowOverlay1);
                    rbShowOverlay1.setText(Translation.translation(mLanguage, "祗用鈴聲做到站提醒",
                            "Use only Ringtone for notification"));

                    // Checked before the listener is attached below, so this initial selection
                    // does not trigger a write through clickRgGroup.
                    rgShowOverlay.check((BusArrivalNotification.bOverlayNotification == false) ?
                            R.id.rbShowOverlay1 : R.id.rbShowOverlay0);

                    rgShowOverlay.setOnCheckedChangeListener(clickRgGroup);

                } catch (Exception ignored) {
                }

            }

            View title = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);

            LinearLayout layoutCustomDialogTitle = title.findViewById(R.id.layoutCustomDialogTitle);

            layoutCustomDialogTitle.setBackgroundColor(Config.getTitleColor(mContext));

            TextView tvCustomTitle = title.findViewById(R.id.tvCustomTitle);
            tvCustomTitle.setText(strTitle);
            builder.setCustomTitle(title);

            // The title listener is attached after show() because it dismisses the dialog stored
            // here. Tapping the title closes the list without setting a reminder.
            dialogArrivalTimeList = builder.show();

            tvCustomTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogArrivalTimeList.dismiss();
                }
            });

        } catch (Exception ignored) {
        }

    }

}
