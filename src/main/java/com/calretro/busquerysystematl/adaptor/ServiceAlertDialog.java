package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

public class ServiceAlertDialog {
    /**
     * Both show methods store their dialog here, and both button handlers dismiss whatever this
     * field holds when clicked, so a newer dialog replaces the older one's reference.
     */
    public static AlertDialog dialogXiaoMi;
    /**
     * Kept so the button handler can open the permission screen with the same context after this
     * method has returned.
     */
    public static Context context;

    public static void showArrivalServiceAlertXiaoMiHint(Activity activity, Context mContext, String language, String alertMessageZh, String alertMessageEn) {
        try {
            context = mContext;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = activity.getLayoutInflater();
            // Not cancelable, so the dialog closes only through the button, which is where the
            // checkbox choice is saved.
            builder.setCancelable(false);
            builder.create();
            View dialog_view = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(dialog_view);
            TextView mTextView = (TextView) dialog_view.findViewById(R.id.tvAdaptorConfirmText);
            mTextView.setText(Translation.translation(language, alertMessageZh, alertMessageEn));
            CheckBox ckb = (CheckBox) dialog_view.findViewById(R.id.cbAdaptorConfigm);
            ckb.setText(Translation.translation(language, "下次不再顯示", "Never show again"));
            Button btn = (Button) dialog_view.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(language, "我瞭解了", "I understand that"));
            // The checkbox travels as the button's tag so the handler can read its state on click.
            btn.setTag(ckb);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox mCheckBox = (CheckBox) ((Button) v).getTag();
                    if (mCheckBox.isChecked()) {
                        // Key 14 is the flag for this hint, separate from key 36; this method does
                        // not read it itself.
                        RecentFilterNearStopHint.writeRecentMode("1", 14);
                    }
                    // Dismissed before the permission screen starts, so the dialog does not stay
                    // over the activity.
                    dialogXiaoMi.dismiss();
                    onDisplayPopupPermission(context);
                }
            });
            View mTitleDialog = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView mTextView2 = (TextView) mTitleDialog.findViewById(R.id.tvCustomDialogTitleMain);
            mTextView2.setText(Translation.translation(language, "注意", "Notice"));
            builder.setCustomTitle(mTitleDialog);
            dialogXiaoMi = builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Uses the pre-checked default.
     */
    public static void showArrivalServiceAlertMessage(Activity activity,Context mContext, String language, String alertMessageZh, String alertMessageEn){
        showArrivalServiceAlertMessage(activity,mContext, language, alertMessageZh, alertMessageEn, false);
    }

    public static void showArrivalServiceAlertMessage(Activity activity,Context mContext, String language, String alertMessageZh, String alertMessageEn, boolean defaultUnchecked){
        try {
            // Shows the message only while key 36 is unset; writing "1" there on confirm
            // suppresses it in later calls.
            String hint = RecentFilterNearStopHint.readRecentMode(36);
            if (hint != null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = activity.getLayoutInflater();
            builder.setCancelable(false);
            builder.create();
            View dialog_view = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(dialog_view);
            TextView mTextView = (TextView) dialog_view.findViewById(R.id.tvAdaptorConfirmText);
            // The message is parsed as HTML here, unlike the hint dialog, which sets plain text.
            Spanned content =Html.fromHtml(Translation.translation(language, alertMessageZh, alertMessageEn));
            mTextView.setText(content);
            CheckBox ckb = (CheckBox) dialog_view.findViewById(R.id.cbAdaptorConfigm);
            ckb.setText(Translation.translation(language, "下次不再顯示", "Never show again"));
            // By default the box starts checked, so a single confirm suppresses the message from
            // then on.
            if(defaultUnchecked) {
                ckb.setChecked(false);
            } else {
                ckb.setChecked(true);
            }
            Button btn = (Button) dialog_view.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(language, "我瞭解了", "I understand that"));
            btn.setTag(ckb);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox mCheckBox = (CheckBox) ((Button) v).getTag();
                    if (mCheckBox.isChecked()) {
                        RecentFilterNearStopHint.writeRecentMode("1", 36);
                    }
                    dialogXiaoMi.dismiss();
                }
            });
            // Has its own catch so that a failure loading the hint picture still lets the dialog
            // show without it.
            try {
                if (null != Config.notificationHintPicture) {
                    String notificationHintPicPath = PrepareDataFacade.getNotificationHintPicPath(Config.getNotificationHintPicture("notification"), language);
                    if (null != notificationHintPicPath) {
                        // The web view area becomes visible only when a picture path was found.
                        LinearLayout ll = (LinearLayout) dialog_view.findViewById(R.id.llConfirmDialogWebView);
                        ll.setVisibility(View.VISIBLE);
                        ShowDetailInfo.showWebView((WebView) dialog_view.findViewById(R.id.wvConfirmDialog), notificationHintPicPath);
                    }
                }
            }catch (Exception e){}
            View mTitleDialog = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView mTextView2 = (TextView) mTitleDialog.findViewById(R.id.tvCustomDialogTitleMain);
            mTextView2.setText(Translation.translation(language, "注意", "Notice"));
            builder.setCustomTitle(mTitleDialog);
            // The stored reference is what the button handler dismisses.
            dialogXiaoMi = builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Tries two security-center permission editor activities in turn, and falls back to the
     * standard app-details settings screen if both fail to start.
     */
    private static void onDisplayPopupPermission(Context context) {
        try {
            Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            ComponentName localComponentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            localIntent.setComponent(localComponentName);
            localIntent.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(localIntent);
        } catch (Exception e) {
            try {
                Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                localIntent.setComponent(componentName);
                localIntent.putExtra("extra_pkgname", context.getPackageName());
                context.startActivity(localIntent);
            } catch (Exception e1) {
                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                settingsIntent.setData(uri);
                context.startActivity(settingsIntent);
            }
        }
    }
}
