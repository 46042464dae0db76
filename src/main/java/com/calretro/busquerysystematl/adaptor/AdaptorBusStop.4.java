package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.ArrivalTimeColor;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.LowFloorBus;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.SelectFavoriteStopFolder;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// List adapter that shows the stops of a route with their arrival times.
public class AdaptorBusStop extends BaseAdapter implements
        OnMapReadyCallback {

    public ArrayList<StopInfo> stopInfoList = null;
    public ArrayList<String> nearStopLocationId = null;
    public ArrayList<String> mNextBusTime = null;
    public HashMap<String, HashSet<String>> mBusNearStopInfo = null;
    public HashMap<String, String> favoriteStop = null;
    View mClickedFavoriteStopView;
    HashMap<String, String> mDirHasArrivalTime = null;  //儲存各方向是否有預測到站時間
    Context mContext = null;
    Activity activity = null;
    int mShowType = 0;
    boolean bShowSeqCircle = false;
    boolean bShowSeqCircleFilled = false;
    public boolean bShowCarInfoHint = true;
    int mRecentFontIndex = 0;
    boolean bFlashPlateNum = false;

    static public String noEnRoute = "No current prediction";
    static public String noEnRouteZh = "目前無預測到站時間";

    static public String noOtherRoute = "No other prediction";

    String mGoBack = null;
    String mLanguage = null;
    HashMap<String, ArrayList<String>> mAllSchedule = null;
    HashMap<String, String> mHasStopSchedule = null;
    EstimatedDepart mEstimatedDepart = null;
    boolean bShowEstimatedDepart = false;
    public Integer mPlateNumHeight = null;
    HashMap<String, String> fullStopSchedule = new HashMap<>();

    boolean mShowHorizontal = false;   //Show route all stops horizontally
    boolean mShowNextBusFlag;
    HashMap<String, Integer> mStopIdArrivalTime = null;

    boolean bBoldFace = false;

    //record the first min value
    int minD1Seq = 1;
    int minD0Seq = 1;

    Integer[] customRouteColor = null;

    HashMap<String, HashMap<Integer, String>> mFareSection = null;
    String secondHighlightStopName = null;
    DialogInterface.OnDismissListener onAddFavoriteStopDismissListener;
    View.OnClickListener clickPlateNum;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final LayoutInflater inflater = activity.getLayoutInflater();

        boolean extraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);
        boolean bubbleType = RecentFontSize.isBubbleType(mRecentFontIndex);
        boolean middleType = RecentFontSize.isMiddleType(mRecentFontIndex);
        boolean imgLineVisible = RecentFontSize.isImgLineVisible(mRecentFontIndex);
        float circleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mContext, mRecentFontIndex);
        Float timeDigitSize = RecentFontSize.getTimeDigitFontSize(mContext, mRecentFontIndex);
        String [] arrivalTimeText = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
        Integer[] trianglePointerType  = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
        Integer verticalImgLine = RecentFontSize.getVerticalImgLine(mRecentFontIndex);
        Integer borderBg = RecentFontSize.getBorderBackground(mRecentFontIndex);
        Integer stopNameTextColor = RecentFontSize.getStopNameColor(mRecentFontIndex);

        try {
            if (customRouteColor != null) {
                stopNameTextColor = customRouteColor[0]; //[0]stop name font color
            }
        } catch (Exception ex) {
        }

        RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex);

        if(mShowHorizontal) {
            return getViewRouteStopHorizontal(position, convertView, parent);
        }

        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            //defaultView
            rowView = inflater.inflate(R.layout.adaptor_busstop, null);

            holder = new ViewHolder();

            holder.mStopName = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopStopName);
            FontFace.setFont(mLanguage, mContext, holder.mStopName, bBoldFace);

            holder.mArrivalTime = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgTriangleSrc = (ImageView) rowView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangleSrc);
            holder.mPlateNum = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopPlateNum);
            FontFace.setFont(mLanguage, mContext, holder.mPlateNum);
            holder.mPlatform = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopPlatform);
            FontFace.setFont(mLanguage, mContext, holder.mPlatform);
            holder.mAdditionalMsg = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopAdditionalMsg);
            holder.mArrivalTimePb = (ProgressBar) rowView.findViewById(R.id.tvAdaptorBusStopArrivalTimeProgress);
            holder.mArrivalTimeImg = (ImageView) rowView.findViewById(R.id.ivAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgLine = (ImageView) rowView.findViewById(R.id.ivAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLine = (RelativeLayout) rowView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLineMain = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineMain);
            holder.mArrivalTimeTvLineSub = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineSub);
            holder.mArrivalTimeImgTriangle = (ImageView) rowView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangle);
            holder.mFavorite = (ImageButton) rowView.findViewById(R.id.imgBtnAdaptorBusStopFavorite);
            holder.mStopNameHead = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopStopNameHead);
            FontFace.setFont(mLanguage, mContext, holder.mStopNameHead);
            holder.mStopNo = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopStopNo);
            holder.mAdaptor = (LinearLayout)rowView.findViewById(R.id.LinearLayoutBusStop);
            holder.mllArrivalTime = (RelativeLayout)rowView.findViewById(R.id.llBusStopArrivalTime);
            holder.mllParentArrivalTime = (LinearLayout)rowView.findViewById(R.id.LinearLayoutParentBusStopArrivalTime);
            holder.mllLinkedLine = (RelativeLayout)rowView.findViewById(R.id.llLinkLine);
            holder.mLlNextBusInfo = (LinearLayout)rowView.findViewById(R.id.llAdaptorBusStopNextBusInfo);
            holder.mTvNextBusInfo1 = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopNextBusInfo1);
            holder.mTvNextBusInfo2 = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopNextBusInfo2);
            holder.mRefresh = (ImageButton) rowView.findViewById(R.id.imgBtnAdaptorBusStopRefresh);
            holder.mShowSchedule = (ImageButton) rowView.findViewById(R.id.imgBtnAdaptorBusStopShowSchedule);
            holder.mBufferStart = (TextView)rowView.findViewById(R.id.tvAdaptorBusStopBufferStart);
            holder.mBufferEnd = (TextView)rowView.findViewById(R.id.tvAdaptorBusStopBufferEnd);
            holder.mSeqCircle = (TextView)rowView.findViewById(R.id.imgLinkLineCircle);
            holder.mImgLinkedLine = (ImageView)rowView.findViewById(R.id.imgLinkLine);

            try {
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace);
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace);
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub);
                FontFace.setFont(mLanguage, mContext, holder.mStopNo);
                FontFace.setFont(mLanguage, mContext, holder.mSeqCircle, bBoldFace);
            }catch (Exception ex) {

            }

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        holder.mBufferStart.setTextColor(Color.parseColor("#bbbbbb"));
        holder.mBufferStart.setBackgroundColor(Color.parseColor("#efffff"));
        holder.mBufferEnd.setTextColor(Color.parseColor("#bbbbbb"));
        holder.mBufferEnd.setBackgroundColor(Color.parseColor("#efffff"));
        if(mRecentFontIndex / 3 == RecentFontSize.customIndex/3) {
            //light separation buffer color
            Integer binputTextColor = RecentFontSize.getStopNameColor(RecentFontSize.customIndex);
            if (binputTextColor != null) {
                binputTextColor = RecentFontSize.lighter(binputTextColor, 0.3f);
                holder.mBufferStart.setTextColor(binputTextColor);
                holder.mBufferEnd.setTextColor(binputTextColor);
            }

            Integer binputTextBg = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
            if (binputTextBg != null) {
                binputTextBg = RecentFontSize.lighter(binputTextBg, 0.3f);
                holder.mBufferStart.setBackgroundColor(binputTextBg);
                holder.mBufferEnd.setBackgroundColor(binputTextBg);
            }
        }

        holder.mBufferStart.setVisibility(View.INVISIBLE);
        holder.mBufferEnd.setVisibility(View.INVISIBLE);

        holder.mllLinkedLine.setVisibility(View.GONE);

        holder.mPlateNum.setVisibility(View.VISIBLE);
        holder.mPlatform.setVisibility(View.GONE);
        holder.mAdditionalMsg.setVisibility(View.GONE);
        holder.mArrivalTime.setVisibility(View.VISIBLE);
        holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);

        holder.mArrivalTimePb.setVisibility(View.GONE);
        holder.mArrivalTimeImg.setVisibility(View.GONE);
        holder.mArrivalTimeImgLine.setVisibility(View.GONE);

        holder.mArrivalTimeTvLine.setVisibility(View.GONE);
        holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);

        holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);

        holder.mStopNameHead.setVisibility(View.GONE);

        holder.mLlNextBusInfo.setVisibility(View.GONE);

        holder.mRefresh.setVisibility(View.GONE);
        holder.mShowSchedule.setVisibility(View.GONE);

        holder.mStopNo.setVisibility(View.GONE);

        holder.mArrivalTimeTvLineMain.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        holder.mllArrivalTime.setVisibility(View.VISIBLE);

        holder.mStopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if(extraStyle) {
            //black text
            holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
        }

        try {
            if (mPlateNumHeight == null) {
                holder.mPlateNum.setText("ONE");
                holder.mPlateNum.measure(0, 0);
                mPlateNumHeight = holder.mPlateNum.getMeasuredHeight();
            }
            holder.mAdditionalMsg.setAlpha(1);
            holder.mAdditionalMsg.clearAnimation();
        } catch (Exception ex) {
        }
        StopInfo item = stopInfoList.get(position);

        //set favorite stop icon
        try {
            if (favoriteStop != null) {
                if (favoriteStop.keySet().contains(item.stopId + ":" + item.routeId)) {

                    holder.mStopName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite24, 0, 0, 0);
                    holder.mStopName.setCompoundDrawablePadding(0);
                }
            }
        } catch (Exception ex) {

        }

        holder.mBufferStart.setText("");
        holder.mBufferEnd.setText("");
        holder.mBufferStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        holder.mBufferEnd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        if(isInFareBufferStart(item)) {
            holder.mBufferStart.setVisibility(View.VISIBLE);
            holder.mBufferStart.setText(Translation.translation(mLanguage, "分段緩衝區開始", ""));
        }

        if(isInFareBufferEnd(item)) {
            holder.mBufferEnd.setVisibility(View.VISIBLE);
            holder.mBufferEnd.setText(Translation.translation(mLanguage, "分段緩衝區結束", ""));
        }

        if (mShowType == 0) {
            holder.mFavorite.setVisibility(View.GONE);

            //show menu icon
            Drawable onPressDrawable = activity.getResources().getDrawable(R.drawable.menulist48zh);
            if(mLanguage.toLowerCase().contains("zh")) {
                onPressDrawable = activity.getResources().getDrawable(R.drawable.menulist48zh2);
            }

            holder.mFavorite.setImageDrawable(onPressDrawable);
        } else {
            holder.mFavorite.setVisibility(View.VISIBLE);

            if (favoriteStop.keySet().contains(item.stopId + ":" + item.routeId)) {
                Drawable onPressDrawable = activity.getResources().getDrawable(R.drawable.favorite48);
                holder.mFavorite.setImageDrawable(onPressDrawable);

            } else {
                Drawable offPressDrawable = activity.getResources().getDrawable(R.drawable.favoriteempty48);
                holder.mFavorite.setImageDrawable(offPressDrawable);
            }
        }

        holder.item = item;

        String[] strInfo = getNextBusInfo(item.plateNum);
        String strLowFloorRoute = strInfo[0];
        String strNextBusRoute = strInfo[1];
        String strShownNextBusRoute = strNextBusRoute;

        if(Config.showNextBus.equals("0") || !mShowNextBusFlag) {
            strShownNextBusRoute = null;
        }

        //layout of the arrival time column
        try {
            if(RouteStopActivity.bUsedLinkedLineArrival(item.routeId) || extraStyle || middleType) {

                RelativeLayout.LayoutParams paramsTvPlateNum = null;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                holder.mllParentArrivalTime.setLayoutParams(params);

                paramsTvPlateNum = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );

                int margin = ((int) (5 * mContext.getResources().getDisplayMetrics().density));
                paramsTvPlateNum.setMargins(margin, margin, margin, margin);
                holder.mArrivalTime.setLayoutParams(paramsTvPlateNum);
                holder.mAdaptor.setPadding(0, 0, 0, 0);

                if(!RouteStopActivity.bUsedLinkedLineArrival(item.routeId) && !extraStyle) {
                    holder.mllLinkedLine.setVisibility(View.VISIBLE);
                    holder.mSeqCircle.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
                    holder.mImgLinkedLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticallong));
                } else {
                    if(!imgLineVisible && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                        holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE);
                    } else {
                        holder.mArrivalTimeImgLine.setVisibility(View.VISIBLE);
                    }
                    holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.VISIBLE);

                    Drawable background;
                    if(borderBg != null) {
                        background = activity.getResources().getDrawable(borderBg);
                    } else {
                        background = activity.getResources().getDrawable(R.drawable.border_rectangle);
                    }

                    if(mRecentFontIndex / 3 == RecentFontSize.customIndex/3) {
                        GradientDrawable bgShape = (GradientDrawable) background;
                        Integer binputTextBg = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
                        try {
                            if (customRouteColor != null) {
                                binputTextBg = customRouteColor[1]; //[1]stop name background color
                            }
                        } catch (Exception ex) {
                        }
                        if(binputTextBg != null) {
                            bgShape.setColor(binputTextBg);
                        } else {
                            background = activity.getResources().getDrawable(R.drawable.border_rectangle);
                        }
                    }

                    holder.mllParentArrivalTime.setBackground(background);

                    LinearLayout.LayoutParams paramsArrivalTime = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    if(!extraStyle) {
                        paramsArrivalTime.setMargins(toPixel(mContext, 5), 0, toPixel(mContext, 10), 0);
                    }
                    holder.mllArrivalTime.setLayoutParams(paramsArrivalTime);
                }

                if(extraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTime.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(verticalImgLine));
                }

                if(middleType) {
                    holder.mArrivalTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
                }

                if(item.routeId.startsWith("lot")) {
                    holder.mArrivalTimeTvLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mllLinkedLine.setVisibility(View.GONE);
                }
            }

            if(!bubbleType && !extraStyle && !middleType || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                RelativeLayout.LayoutParams paramsTvPlateNum = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );
                paramsTvPlateNum.setMargins(toPixel(mContext, 3), 0, toPixel(mContext, 6), 0);
                holder.mArrivalTime.setLayoutParams(paramsTvPlateNum);
            }
        } catch (Exception ex) {
        }

        if(bShowSeqCircle) {
            try {
                if (item.goBack.equals("1")) {
                    holder.mSeqCircle.setText("" + ((item.sequenceNo - minD1Seq) + 1));
                } else {
                    holder.mSeqCircle.setText("" + ((item.sequenceNo - minD0Seq) + 1));
                }

                holder.mllLinkedLine.setVisibility(View.VISIBLE);

                //bigger
                holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));

                setSeqCircleAndVerticalLine(activity, mRecentFontIndex, bShowSeqCircleFilled,
                        holder.mSeqCircle,
                        holder.mImgLinkedLine, null, null, null);

                //change background color, if bkColor is set
                if(borderBg != null) {
                    Drawable background = activity.getResources().getDrawable(borderBg);
                    Integer binputTextBg = RecentFontSize.getStopNameBackgroundColor(mRecentFontIndex);
                    if(binputTextBg != null) {
                        GradientDrawable bgShape = (GradientDrawable) background;
                        bgShape.setColor(binputTextBg);

                        bgShape.setStroke(1, binputTextBg);
                    }
                }

                flashSeqCircle(item, holder.mSeqCircle);
            } catch (Exception ex) {

            }
        }

        holder.mStopName.setSingleLine(false); //default

        if (item.routeId.startsWith("edb") || DownloadEstimateTime.isOCTGroupCity(item.routeId)) {
            holder.mRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View selectParent = (View)view.getParent();
                    for(int i = 0; selectParent.getTag() == null && i < 10; i++) {
                        selectParent = (View)selectParent.getParent();
                    }
                    if(selectParent != null) {
                        final ViewHolder tag = (ViewHolder)selectParent.getTag();
                        enableDownloadLondonBusStatus(tag, 2);
                    }
                }
            });

            holder.mShowSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View selectParent = (View)view.getParent();
                    for(int i = 0; selectParent.getTag() == null && i < 10; i++) {
                        selectParent = (View)selectParent.getParent();
                    }
                    if(selectParent != null) {
                        ViewHolder tag = (ViewHolder)selectParent.getTag();
                        try {
                            StopInfo selectItem = tag.item;

                            if(fullStopSchedule.containsKey(selectItem.stopId)) {
                                fullStopSchedule.remove(selectItem.stopId);

                                //show all loc stops' arrival time
                                enableDownloadLondonBusStatus(tag, 2);
                            } else {
                                //show one loc stop's arrival time
                                enableDownloadLondonBusStatus(tag, 1);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }

        if(DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                || item.routeId.startsWith("bru") || item.routeId.startsWith("wil")
                || item.routeId.startsWith("ire")
                || PrepareDataHelper.isNYCGroupCity(item.routeId)
                || DownloadEstimateTime.isHKGroupCity(item.routeId)
                || DownloadEstimateTime.isCTAGroupCity(item.routeId)
                || DownloadEstimateTime.isOCTGroupCity(item.routeId)
                || item.routeId.startsWith("bar") || item.routeId.startsWith("lot")
                || PrepareDataHelper.isLOSGroupCity(item.routeId)) {

            holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StopInfo item = (StopInfo)view.getTag();

                    mClickedFavoriteStopView = view;

                    if (item != null) {
                        if (mShowType == 0) {
                            //Click the parent, then show menu
                            View selectParent = (View)view.getParent();
                            for(int i = 0; selectParent.getTag() == null && i < 10; i++) {
                                selectParent = (View)selectParent.getParent();
                            }
                            clickStop(selectParent, item);
                        } else {
                            //Click the child, add to favorite
                            ImageButton clickButton = (ImageButton)view;

                            if(favoriteStop.keySet().contains(item.stopId + ":" + item.routeId)) {
                                favoriteStop.remove(item.stopId + ":" + item.routeId);
                                FavoriteStop.remove(item.stopId + ":" + item.routeId);
                                FavoriteStop.updateFavoriteStopWidget(mContext);

                                clickButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.favoriteempty48));
                                ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
                            } else {
                                new SelectFavoriteStopFolder().showFavoriteStopFolder(activity, mContext, mLanguage,
                                        item.stopId + ":" + item.routeId, item.stopLocationId,
                                        onAddFavoriteStopDismissListener);
                            }
                        }
                    }
                }
            });
        }

         if(item.routeId.startsWith("bru") || item.routeId.startsWith("wil")
                 || item.routeId.startsWith("ire")
                 || PrepareDataHelper.isNYCGroupCity(item.routeId)
                 || DownloadEstimateTime.isHKGroupCity(item.routeId)
                 || DownloadEstimateTime.isCTAGroupCity(item.routeId)
                 || DownloadEstimateTime.isOCTGroupCity(item.routeId)
                 || item.routeId.startsWith("bar")
                || item.routeId.startsWith("lot")) {
             holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     final ViewHolder tag = (ViewHolder)view.getTag();

                     if(  tag.item.routeId.startsWith("bru") || tag.item.routeId.startsWith("wil")
                             || tag.item.routeId.startsWith("ire")
                             || PrepareDataHelper.isNYCGroupCity(tag.item.routeId)
                             || DownloadEstimateTime.isHKGroupCity(tag.item.routeId)
                             || DownloadEstimateTime.isCTAGroupCity(tag.item.routeId)
                             || DownloadEstimateTime.isOCTGroupCity(tag.item.routeId)
                             || tag.item.routeId.startsWith("bar")
                             || tag.item.routeId.startsWith("lot")) {

                         enableDownloadNYCBusStatus(tag);
                     }
                 }
             });

            if(extraStyle) {
                holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ViewHolder tag = (ViewHolder)view.getTag();

                        if(  tag.item.routeId.startsWith("bru") || tag.item.routeId.startsWith("wil")
                                || tag.item.routeId.startsWith("ire")
                                || PrepareDataHelper.isNYCGroupCity(tag.item.routeId)
                                || DownloadEstimateTime.isHKGroupCity(tag.item.routeId)
                                || DownloadEstimateTime.isCTAGroupCity(tag.item.routeId)
                                || DownloadEstimateTime.isOCTGroupCity(tag.item.routeId)
                                || tag.item.routeId.startsWith("bar")
                                || tag.item.routeId.startsWith("lot")) {

                            enableDownloadNYCBusStatus(tag);
                        }
                    }
                });
            }

            holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ViewHolder tag = (ViewHolder)view.getTag();

                    if(  tag.item.routeId.startsWith("bru") || tag.item.routeId.startsWith("wil")
                            || tag.item.routeId.startsWith("ire")
                            || PrepareDataHelper.isNYCGroupCity(tag.item.routeId)
                            || DownloadEstimateTime.isHKGroupCity(tag.item.routeId)
                            || DownloadEstimateTime.isCTAGroupCity(tag.item.routeId)
                            || DownloadEstimateTime.isOCTGroupCity(tag.item.routeId)
                            || tag.item.routeId.startsWith("bar")
                            || tag.item.routeId.startsWith("lot")) {
                        enableDownloadNYCBusStatus(tag);
                    }
                }
            });
        }

        if((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                || item.routeId.startsWith("ttc")
                || (DownloadEstimateTime.isSupportedGFTSCity(item.routeId))
                || item.routeId.startsWith("lon") ) {
            holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ViewHolder tag = (ViewHolder)view.getTag();

                    enableDownloadLondonBusStatus(tag, 0);
                }
            });

            if(extraStyle) {
                holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ViewHolder tag = (ViewHolder)view.getTag();

                        enableDownloadLondonBusStatus(tag, 0);
                    }
                });
            }

            holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ViewHolder tag = (ViewHolder)view.getTag();

                    enableDownloadLondonBusStatus(tag, 0);
                }
            });
        }

        rowView.setBackgroundColor(Color.parseColor("#ffffff"));

        isInFareBuffer(item);

        boolean bNearByBus = false;
        if(secondHighlightStopName != null && item.name().contains(secondHighlightStopName)) {
            bNearByBus = true;
        }


        if (bNearByBus) {
            holder.mStopName.setTextColor(Color.parseColor("#8b0f04"));
            holder.mStopName.setBackgroundColor(Color.parseColor("#16ccf0"));

        } else if (nearStopLocationId.contains(item.stopLocationId)) {
            holder.mStopName.setTextColor(Color.parseColor("#8b0f04"));
            holder.mStopName.setBackgroundColor(Color.parseColor("#f0cc16"));

        } else {
            if(stopNameTextColor != null) {
                holder.mStopName.setTextColor(stopNameTextColor);
            } else {
                holder.mStopName.setTextColor(Color.parseColor("#000000"));
            }

            holder.mStopName.setBackground(null);
        }

        if (mShowType == 0) {

            if(PrepareDataHelper.isLOSGroupCity(item.routeId) || PrepareDataHelper.isNYCGroupCity(item.routeId)) {
                String stopName = item.name();
                String stopLocNo = "";

                stopName = stopName.replace("MTA_", "");

                try {
                    String patternStr = "(.*?)#(\\d+$)";

                    if(item.routeId.startsWith("wdt")) {
                        patternStr = "(.*?)#(.*?\\d+$)";
                    }

                    Pattern pattern = Pattern.compile(patternStr);
                    Matcher matcher = pattern.matcher(stopName);
                    if (matcher.find()) {
                        stopName = matcher.group(1);
                        stopLocNo = matcher.group(2);
                    }
                } catch (Exception ex) {

                }

                holder.mStopNo.setVisibility(View.VISIBLE);
                holder.mStopName.setText(stopName);
                holder.mStopNo.setText("" + stopLocNo);

            } else if(!PrepareDataFacade.isShowStopLocationIdGTFSCity(item.routeId) && !item.routeId.startsWith("wil") && !item.routeId.startsWith("ire")
                    && !item.routeId.startsWith("ptl") && !item.routeId.startsWith("sin")
                    && !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                    && !DownloadEstimateTime.isOCTGroupCity(item.routeId)
                    && !item.routeId.startsWith("bar")
                    && !PrepareDataFacade.isShowStopLocationIdGTFSCity(item.routeId)) {
                holder.mStopName.setText(item.name());
            } else {
                holder.mStopNo.setVisibility(View.VISIBLE);

                String stopName = item.name();
                String stopLocNo = item.stopLocationId.substring(3);

                if(item.routeId.startsWith("bar")) {
                    String[] stopLocNoTmp = stopLocNo.split("\\.");
                    if(stopLocNoTmp.length >= 2) {
                        stopLocNo = stopLocNoTmp[1];
                    }
                } else if(item.routeId.startsWith("sin")) {
                    stopLocNo = "<font color=\"#555555\"><b>" + stopLocNo + "</b></font>";
                    try {
                        String num = ReadBusInfoDB.londonLaptIdStopId.get(item.stopLocationId);
                        if (num != null) {
                            stopLocNo += "&nbsp;" + num;
                        }
                    } catch (Exception ex) {

                    }
                } else if(PrepareDataFacade.isShowStopLocationIdGTFSCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId)) {
                    String tmp = ReadBusInfoDB.londonLaptIdStopId.get(stopLocNo);
                    if(tmp != null) {
                        stopLocNo = tmp;
                    }

                    try {
                        if(!item.routeId.startsWith("wd2") && !item.routeId.startsWith("wt2")) {
                            stopName = stopName.replace("MTA_", "");
                            String patternStr = "(.*?)#(\\d+$)";

                            if(item.routeId.startsWith("wdt")) {
                                patternStr = "(.*?)#(.*?\\d+$)";
                            }

                            Pattern pattern = Pattern.compile(patternStr);
                            Matcher matcher = pattern.matcher(stopName);
                            if (matcher.find()) {
                                stopName = matcher.group(1);
                                stopLocNo = matcher.group(2);
                            }
                        }
                    } catch (Exception ex) {

                    }
                }

                holder.mStopName.setText(stopName);

                if(item.routeId.startsWith("sin")) {
                    holder.mStopNo.setTextColor(Color.parseColor("#aaaaaa"));
                    holder.mStopNo.setText(Html.fromHtml("" + stopLocNo));
                } else if(item.routeId.startsWith("cta")) {
                    String html = "<font color=\"#888888\">" + stopLocNo + "</font>";
                    holder.mStopNo.setText(Html.fromHtml("" + html));
                } else {
                    holder.mStopNo.setText("" + stopLocNo);
                }

                if(PrepareDataFacade.isShowStopLocationIdGTFSCity(item.routeId)) {
                    holder.mStopNo.setTextColor(Color.parseColor("#666666"));
                }

                if(!Config.bShowLocationId) {
                    holder.mStopNo.setVisibility(View.GONE);
                }
            }
        } else if (mShowType == 1) {

            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(item.routeId);
            String destination = "";
            if(routeInfo != null) {
                if (item.goBack.equals("0")) {
                    destination = Translation.translation("to") + " " + routeInfo.destination;
                } else {
                    destination = Translation.translation("to") + " " + routeInfo.departure;
                }
            }

            holder.mStopName.setTypeface(holder.mStopName.getTypeface(), Typeface.BOLD);
            holder.mStopName.setTextColor(Color.parseColor("#55aabb"));

            if(!DownloadEstimateTime.isLOSGroupCity(item.routeId) && !DownloadEstimateTime.isSupportedGFTSCity(item.routeId) && !item.routeId.startsWith("nyc")
                    && !item.routeId.startsWith("bru")&& !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                    && !DownloadEstimateTime.isOCTGroupCity(item.routeId) && !item.routeId.startsWith("bar")) {
                holder.mStopName.setText(RecentCustomRouteAlias.routeName(item.routeId) + " " + destination);
            } else {
                holder.mStopNameHead.setVisibility(View.VISIBLE);
                String head = "";
                if(ShowDetailInfo.formatRouteColor(holder.mStopNameHead, item.routeId)) {
                    head =  " ";
                }

                holder.mStopNameHead.setTypeface(holder.mStopNameHead.getTypeface(), Typeface.BOLD);
                holder.mStopNameHead.setText(head + RecentCustomRouteAlias.routeName(item.routeId) + " ");

                holder.mStopName.setText(destination);
            }
        }

        Drawable arrivalTimeBgDrawable = null;

        //set arrival time textview background
        {
            Integer textColor = RecentFontSize.getArrivalTimeColorBusStop(mRecentFontIndex, item.estimateTime);
            if(textColor == null) {
                textColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(item.estimateTime);
            }

            holder.mArrivalTime.setTextColor(textColor);
            holder.mArrivalTimeTvLineMain.setTextColor(textColor);
            holder.mArrivalTimeTvLineSub.setTextColor(textColor);

            arrivalTimeBgDrawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(this.activity, item.estimateTime, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3));
            holder.mArrivalTime.setBackground(arrivalTimeBgDrawable);

            if(bubbleType || middleType) {
                holder.mArrivalTimeImgTriangleSrc
                        .setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(this.activity, item.estimateTime, trianglePointerType));
            }
        }

        //used for enableDownloadLondonBusStatus:
        holder.mArrivalTime.setTag(holder);

        if (extraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
            //setting background
            holder.mArrivalTimeTvLine.setBackground(arrivalTimeBgDrawable);
            Drawable trianglePointerBgDrawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(this.activity, item.estimateTime, trianglePointerType);
            if(trianglePointerBgDrawable == null) {
                holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);
            } else {
                holder.mArrivalTimeImgTriangle.setBackground(trianglePointerBgDrawable);
            }
        }

        //used for enableDownloadLondonBusStatus:
        holder.mArrivalTimeTvLine.setTag(holder);
        holder.mArrivalTimeImg.setTag(holder);

        //used by click listeners that look up the row's holder:
        holder.mAdaptor.setTag(holder);

        //used by the favorite button click:
        holder.mFavorite.setTag(item);

        if(item.routeId.startsWith("cta") || item.routeId.startsWith("nyc")) {
            holder.mArrivalTimeTvLine.setBackground(mContext.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
            holder.mArrivalTimeTvLineMain.setVisibility(View.VISIBLE);
            holder.mArrivalTimeTvLineSub.setVisibility(View.VISIBLE);
            holder.mArrivalTimeTvLineMain.setText("");
            holder.mArrivalTimeTvLineSub.setText("");

            holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
            holder.mArrivalTimeTvLineSub.setTextColor(Color.parseColor("#555555"));
        }

        holder.mArrivalTime.getLayoutParams().height = holder.mStopName.getLayoutParams().height;

        holder.bHasMRTFareInfo = false;
        if(mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack)
                && mDirHasArrivalTime.get(mGoBack).equals("4") ) {
            //has mrt fare information
            holder.bHasMRTFareInfo = true;
        }

        if(holder.bHasMRTFareInfo && ((mAllSchedule != null && mAllSchedule.size() > 0)
                || (mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack)))) {
            ArrayList<String> allSchedule = mAllSchedule.get(mGoBack);

            if((allSchedule != null && allSchedule.size() > 0)
                    || (mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack))) {
                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.expand);
                if(!middleType) {
                    holder.mArrivalTime.getLayoutParams().height = 135;
                }
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;

                holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ViewHolder tag = (ViewHolder) v.getTag();

                        showMRTFareInfo(tag.item, "");
                    }
                });

                if(extraStyle) {
                    holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final ViewHolder tag = (ViewHolder) view.getTag();

                            showMRTFareInfo(tag.item, "");
                        }
                    });
                }
                holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ViewHolder tag = (ViewHolder) view.getTag();

                        showMRTFareInfo(tag.item, "");
                    }
                });
            }
        }

        boolean bShowSchedule = false;

        if (!item.routeId.startsWith("bru") && !item.routeId.startsWith("wil")
                && !item.routeId.startsWith("ire")
                && !PrepareDataHelper.isNYCGroupCity(item.routeId)
                && !DownloadEstimateTime.isHKGroupCity(item.routeId)
                && !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                && !DownloadEstimateTime.isOCTGroupCity(item.routeId)
                && !item.routeId.startsWith("bar")
                && !item.routeId.startsWith("lot")) {

            if (!PrepareDataFacade.isHKRealtimeWholeRoute(item.routeId)
                    && Config.cityId != null && Config.cityId.size() > 0 && (Config.cityId.get(0).equals("hkb")
                    || !Config.bAllowSGShowAllRouteStops && item.routeId.startsWith("sin"))) {
                showSeqAndBkcolor(holder, borderBg, position, trianglePointerType, extraStyle, bubbleType);
            } else if(mNextBusTime != null && position < mNextBusTime.size()
                    && (item.estimateTime == -1 || item.estimateTime == -99) && !mNextBusTime.get(position).isEmpty()) {
                //has schedule - arrival time
                if(extraStyle) {
                    holder.mArrivalTimeTvLineMain.setText(mNextBusTime.get(position));
                } else {
                    holder.mArrivalTime.setText(mNextBusTime.get(position));
                }
            } else if (item.routeId.startsWith("sin")) {
                if (extraStyle) {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, DownloadEstimateTime.downloadQueueId(item), circleDigitFontSize, arrivalTimeText);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                }
            } else if((item.routeId.startsWith("alr") || item.routeId.startsWith("dlr") || item.routeId.startsWith("smr")
                    || (item.routeId.startsWith("kmr") || item.routeId.startsWith("klr")) && (DownloadEstimateTime.downloadSourceTypeMRT == 0)
                    || item.routeId.startsWith("tmr") || item.routeId.startsWith("tam") || item.routeId.startsWith("tcr"))
                    && position == 0) {
                //show mrt travel time on the first stop
                if (extraStyle) {
                    holder.mArrivalTimeTvLineMain.setText(Translation.translation(mLanguage, "捷運\n預計\n行車\n時間", "Travel\nTime"));
                } else {
                    holder.mArrivalTime.setText(Translation.translation(mLanguage, "捷運預計行車時間", "Travel Time"));
                }
            } else if(item.estimateTime == -98 && item.platform != null
                    && (DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
                //update time by server
                if (timeDigitSize != null) {
                    holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitSize);
                }

                String []subPlatform = item.platform.split("@@");
                if (extraStyle) {
                    holder.mArrivalTimeTvLineMain.setText(subPlatform[0].substring(0, 5));
                } else {
                    holder.mArrivalTime.setText(subPlatform[0].substring(0, 5));
                }
            } else if(item.estimateTime == -98 && item.platform != null) {
                //update time by server
                if(item.routeId.startsWith("hk")) {
                    holder.mArrivalTime.setText("-");
                    holder.mArrivalTimeTvLineMain.setText("-");

                    holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
                } else {
                    if (timeDigitSize != null) {
                        holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitSize);
                    }
                    String []subPlatform = item.platform.split("@@");
                    if (extraStyle) {
                        holder.mArrivalTimeTvLineMain.setText(subPlatform[0]);
                    } else {
                        holder.mArrivalTime.setText(subPlatform[0]);
                    }
                    if (subPlatform.length > 1) {
                        holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                        holder.mAdditionalMsg.setText(Html.fromHtml(subPlatform[1]));
                    }
                }
            } else if(item.routeId.startsWith("ptl")) {
                if(extraStyle) {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, DownloadEstimateTime.downloadQueueId(item), circleDigitFontSize, arrivalTimeText);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                }

            } else if (extraStyle) {
                ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, item.routeId, circleDigitFontSize, arrivalTimeText);
            } else {
                holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, item.routeId));
            }
        } else {
            String schedule = "";
            if(fullStopSchedule.containsKey(item.stopId)) {
                schedule = fullStopSchedule.get(item.stopId);
            }

            holder.mStopName.setEllipsize(null);
            holder.mStopName.setSingleLine(false);
            holder.mArrivalTime.setEms(2);

            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));

            if (mShowType == 0) {
                holder.mStopName.setTextColor(Color.parseColor("#000000"));
            }

            if (item.nameEng.equals("0")) {
                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.schedule);
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                if(!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mPlateNum.setVisibility(View.VISIBLE);

                if(item.routeId.startsWith("nyc")) {
                    showItemArrivalTime(item, holder, false);
                }
            } else if(item.nameEng.equals("2")) {
                //Extend arrival time
                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);

                if (!item.routeId.startsWith("bru") && !item.routeId.startsWith("wil")
                        && !item.routeId.startsWith("ire")
                        && !DownloadEstimateTime.isHKGroupCity(item.routeId)
                        && !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                        && !DownloadEstimateTime.isOCTGroupCity(item.routeId)
                        && !item.routeId.startsWith("bar")
                        && !PrepareDataHelper.isLOSGroupCity(item.routeId)
                        && !PrepareDataHelper.isNYCGroupCity(item.routeId)) {
                    if (!item.routeId.startsWith("lot") && !item.routeId.startsWith("ctaL")) {
                        if (item.platform != null && !item.platform.isEmpty()) {
                            String[] stopLocParts = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (stopLocParts.length >= 2) {
                                holder.mAdditionalMsg.setText(stopLocParts[1] + "\n" + item.platform);
                            } else if (stopLocParts.length > 0) {
                                holder.mAdditionalMsg.setText(stopLocParts[stopLocParts.length - 1] + "\n" + item.platform);
                            }
                        } else {
                            String[] stopLocParts = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (stopLocParts.length >= 2) {
                                holder.mAdditionalMsg.setText(stopLocParts[1] + "\n" + noEnRoute);
                            } else if (stopLocParts.length > 0) {
                                holder.mAdditionalMsg.setText(stopLocParts[stopLocParts.length - 1] + "\n" + noEnRoute);
                            }
                        }
                    } else if (item.platform != null && !item.platform.isEmpty()) {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                    } else {
                        holder.mAdditionalMsg.setText(noEnRoute);
                    }
                } else {
                    String waitingStr;
                    String stopId = "";
                    if(!item.routeId.startsWith("sin") && !item.routeId.startsWith("hk")) {
                        stopId = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
                    }

                    if(item.routeId.startsWith("bar")) {
                        stopId = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
                    }

                    if(item.routeId.startsWith("nyc") && ShowDetailInfo.isMRTRoute(item.routeId)) {
                        holder.mAdditionalMsg.setText(Html.fromHtml(schedule));
                    } else if (item.platform != null && !item.platform.isEmpty()) {

                        if(item.routeId.startsWith("wil") || item.routeId.startsWith("ire")) {
                            //only use subplatform value
                            waitingStr = item.platform.split("@@")[0];
                            holder.mAdditionalMsg.setText(Html.fromHtml(stopId + waitingStr + schedule));
                        } else {
                            if (item.estimateTime == -98 && item.platform != null && (DownloadEstimateTime.isHKGroupCity(item.routeId)
                                    || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
                                String[] subPlatform = item.platform.split("@@");
                                if (subPlatform.length > 1) {
                                    holder.mAdditionalMsg.setText(Html.fromHtml(stopId + subPlatform[1] + schedule));
                                } else {
                                    if (DownloadEstimateTime.isHKGroupCity(item.routeId) && !item.platform.isEmpty()) {
                                        holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                                    } else {
                                        holder.mAdditionalMsg.setText(Translation.translation(mLanguage, noEnRouteZh, noEnRoute));
                                    }
                                }
                            } else {
                                String strHorizontalPlatform = horizontalPlatform(item);
                                holder.mAdditionalMsg.setText(Html.fromHtml(stopId + strHorizontalPlatform + schedule));
                            }
                        }
                    } else {
                        holder.mAdditionalMsg.setText(Html.fromHtml(stopId + Translation.translation(mLanguage, noEnRouteZh, noEnRoute) + schedule));
                    }

                    bShowSchedule = true;
                }

                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.scheduleclose);
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                if(!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }

                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mFavorite.setVisibility(View.VISIBLE);

                if(item.routeId.startsWith("edb") || DownloadEstimateTime.isOCTGroupCity(item.stopId)) {
                    holder.mShowSchedule.setVisibility(View.VISIBLE);
                }

                if(item.routeId.startsWith("nyc")) {
                    showItemArrivalTime(item, holder, true);
                }

            } else if(item.nameEng.equals("1")) {
                holder.mArrivalTime.setText("");
                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if(!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
            }

            if(Config.showOCTGroupSeq && mShowType == 0) {
                showSeqAndBkcolor(holder, borderBg, position, trianglePointerType, extraStyle, bubbleType);
            }
        }

        if((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)
                && !item.routeId.startsWith("sin") && !PrepareDataHelper.isLOSGroupCity(item.routeId))
                || item.routeId.startsWith("ttc")
                || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                || item.routeId.startsWith("lon")) {
            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));

            if(item.nameEng != null && item.nameEng.equals("0")) {
                if((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                        || item.routeId.startsWith("ttc")
                        || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                        || item.routeId.startsWith("sin")
                        || PrepareDataHelper.isLOSGroupCity(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }

                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.expand);
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;

                if(!middleType && DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
                    //set arrival time box height to a value
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }

                if(!middleType && mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {
                    //set arrival time box height to a value
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }

                holder.mPlateNum.setVisibility(View.VISIBLE);
            } else if(item.nameEng != null && item.nameEng.startsWith("2")) {
                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                        || item.routeId.startsWith("ttc")
                        || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                        || item.routeId.startsWith("lon")) {
                    if(item.nameEng.length() < 2) {
                        holder.mAdditionalMsg.setText(noOtherRoute);
                    } else {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.nameEng.substring(1)));
                    }

                } else if (item.platform != null && !item.platform.isEmpty()) {
                    holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                } else {
                    holder.mAdditionalMsg.setText(noOtherRoute);
                }

                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.collapse);
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;

                if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                        || item.routeId.startsWith("ttc")
                        || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                        || item.routeId.startsWith("sin")
                        || PrepareDataHelper.isLOSGroupCity(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }

            } else if(item.nameEng != null && item.nameEng.equals("1")) {
                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if(!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
            }
        }

        if(item.routeId.startsWith("tmr")) {
            if(!holder.bHasMRTFareInfo) {
                holder.mArrivalTimeImg.setVisibility(View.VISIBLE);

                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.expand);
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;
            }
        }

        holder.mPlateNum.setText("");
        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonred));

        try {
            if(RecentFontSize.plateNumBackground[mRecentFontIndex/3] != null) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(RecentFontSize.plateNumBackground[mRecentFontIndex/3]));
            }
            if(RecentFontSize.getPlateNumTextColor(mRecentFontIndex) != null) {
                holder.mPlateNum.setTextColor(RecentFontSize.getPlateNumTextColor(mRecentFontIndex));
            }
        } catch (Exception ex) {
        }

        holder.mPlatform.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        if (!item.routeId.startsWith("hk")
                && !item.routeId.startsWith("tmr")
                && !item.routeId.startsWith("klr")
                && !item.routeId.startsWith("tcr")
                && !item.routeId.startsWith("tam")
                && !item.routeId.startsWith("kmr")
                && !item.routeId.startsWith("htp")
                && !item.routeId.startsWith("kee")
                && !item.routeId.startsWith("hkb")
                && !item.routeId.startsWith("hkg")
                && !item.routeId.startsWith("hkt")
                && !item.routeId.startsWith("hkf")
                && !item.routeId.startsWith("wil")
                && !item.routeId.startsWith("ire")
                && !item.routeId.startsWith("tpe")
                && !item.routeId.startsWith("ntp")
                && !item.routeId.startsWith("tao") && !item.routeId.startsWith("tai")
                && !item.routeId.startsWith("hua") && !item.routeId.startsWith("yil")
                && !item.routeId.startsWith("nan") && !item.routeId.startsWith("chc")
                && !item.routeId.startsWith("cyc") && !item.routeId.startsWith("cyi")
                && !item.routeId.startsWith("yun") && !item.routeId.startsWith("mia")
                && !item.routeId.startsWith("hsn") && !item.routeId.startsWith("hsc")
                && !item.routeId.startsWith("pin") && !item.routeId.startsWith("pen")
                && !item.routeId.startsWith("tch") && !item.routeId.startsWith("ksn")
                && !item.routeId.startsWith("tan") && !item.routeId.startsWith("kin")
                && !item.routeId.startsWith("int") && !PrepareDataHelper.isLOSGroupCity(item.routeId)
                && !PrepareDataHelper.isNYCGroupCity(item.routeId)
                && !item.routeId.startsWith("ptl")
                && !item.routeId.startsWith("sin") && !item.routeId.startsWith("bru")
                && !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                && !DownloadEstimateTime.isOCTGroupCity(item.routeId)
                && !item.routeId.startsWith("bar")
                && !item.routeId.startsWith("lot") && item.platform != null && !item.platform.isEmpty()) {

            if(item.routeId.startsWith("lon")) {
                holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatform));
            } else {
                holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundblue));
            }

            holder.mPlatform.setVisibility(View.VISIBLE);
            holder.mPlatform.setText(item.platform);


        }

        if(DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
            holder.mPlatform.setVisibility(View.GONE);
        }

        //set stop name text size
        if(PrepareDataHelper.isLOSGroupCity(item.routeId) || item.routeId.startsWith("lon")) {
            holder.mStopName.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mStopName.setSingleLine(false);
        } else  if(item.routeId.startsWith("nyc") || item.routeId.startsWith("cta")) {
            holder.mStopName.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
        } else if (DownloadEstimateTime.isOCTGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId)) {
            holder.mStopName.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else if((item.routeId.startsWith("bru") || item.routeId.startsWith("wil")
                || item.routeId.startsWith("ire")
                || PrepareDataHelper.isNYCGroupCity(item.routeId)
                || item.routeId.startsWith("bar")
            || item.routeId.startsWith("lot"))) {
            holder.mStopName.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else if(Config.bDisplaySmallFont && !PrepareDataHelper.isLOSGroupCity(item.routeId)
                && !PrepareDataHelper.isNYCGroupCity(item.routeId)
                && !item.routeId.startsWith("ptl")
                && !item.routeId.startsWith("sin") && !item.routeId.startsWith("bru")
                && !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                && !DownloadEstimateTime.isOCTGroupCity(item.routeId)
                && !item.routeId.startsWith("bar")
                && !item.routeId.startsWith("ire") && !item.routeId.startsWith("wil")
                && !item.routeId.startsWith("lot")) {
            holder.mStopName.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        }

        holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));

        if(!Config.bShowSingleSGVehicle && item.routeId.startsWith("sin") && strLowFloorRoute != null && !strLowFloorRoute.isEmpty()
                && item.estimateTime >= 0) {
            strLowFloorRoute = strLowFloorRoute.split("@")[0];
            holder.mPlateNum.setText("");
            if(strLowFloorRoute.startsWith("0")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));
            } else if(strLowFloorRoute.startsWith("1")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));
            } else {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));
            }

            if(strLowFloorRoute.endsWith("1")) {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair, 0, 0, 0);
            } else {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.empty, 0, 0, 0);
            }
        }

        if(middleType || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
            holder.mStopName.setSingleLine(false);
        }

        //show the plate number of the approaching bus
        boolean bShowCarInfo = false;
        if((item.routeId.startsWith("hkm")
                || item.routeId.startsWith("dlr") || item.routeId.startsWith("htp")
                || item.routeId.startsWith("tao") || item.routeId.startsWith("tai")
                || item.routeId.startsWith("hua") || item.routeId.startsWith("yil")
                || item.routeId.startsWith("nan") || item.routeId.startsWith("chc")
                || item.routeId.startsWith("cyc") || item.routeId.startsWith("cyi")
                || item.routeId.startsWith("yun") || item.routeId.startsWith("mia")
                || item.routeId.startsWith("hsn") || item.routeId.startsWith("hsc")
                || item.routeId.startsWith("pin") || item.routeId.startsWith("pen")
                || item.routeId.startsWith("tch") || item.routeId.startsWith("ksn")
                || item.routeId.startsWith("tan") || item.routeId.startsWith("kin")
                || item.routeId.startsWith("int") || item.routeId.startsWith("ntp")
                || item.routeId.startsWith("kee") || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                || item.routeId.startsWith("lon") || PrepareDataHelper.isLOSGroupCity(item.routeId)
                || (item.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1 || DownloadEstimateTime.downloadSourceTypeTpe == 11))
                || (item.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1 || DownloadEstimateTime.downloadSourceTypeNtp == 11))
                || (item.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 13)
                || (item.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 13)
                || (item.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 5)
                || (item.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 5)
                || (item.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 15)
                || (item.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 15))
                && strLowFloorRoute != null && !strLowFloorRoute.isEmpty()) {

            String plateNum = strLowFloorRoute;
            if(plateNum.startsWith("@@")) {
                plateNum = plateNum.replace("@@", "");
                bShowCarInfo = true;
            }

            if(LowFloorBus.isLowFloorBus(plateNum)) {
                bShowCarInfo = true;
            }

            holder.mPlateNum.setText(plateNum);

            try {
                holder.mBufferStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                holder.mBufferEnd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            } catch (Exception ex) {

            }

            flashSeqCircleCar(item, holder.mSeqCircle, holder.mPlateNum);

            if(!bFlashPlateNum) {
                if(item.name().contains(">r<")) {
                    holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ferrywhite32, 0, 0, 0);
                } else if(bShowCarInfo) {
                    if(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, plateNum) != null) {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, plateNum), 0, 0, 0);
                    } else if(Config.flashPlateNum) {
                        try {
                            holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.animationplatenumwheelwhair, 0, 0, 0);
                            AnimationDrawable wheelChairAnimationDrawable = (AnimationDrawable)holder.mPlateNum.getCompoundDrawables()[0];
                            wheelChairAnimationDrawable.setEnterFadeDuration(10);
                            wheelChairAnimationDrawable.setExitFadeDuration(10);

                            wheelChairAnimationDrawable.start();
                        } catch (Exception ex) {

                        }
                    } else {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
                    }
                } else {
                    if(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, plateNum) != null) {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, plateNum), 0, 0, 0);
                    } else {
                        try {
                            if(Config.flashPlateNum) {

                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.animationplatenum, 0, 0, 0);
                                AnimationDrawable animationDrawable = (AnimationDrawable) holder.mPlateNum.getCompoundDrawables()[0];
                                animationDrawable.setEnterFadeDuration(10);
                                animationDrawable.setExitFadeDuration(10);

                                animationDrawable.start();
                            } else {
                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            }

            holder.mPlateNum.setOnClickListener(clickPlateNum);

            //used for PlateNumClick
            holder.mPlateNum.setTag(item);

            if(bShowCarInfoHint) {
                showCarInfoHint(plateNum);
            }
        }

        try {
            if (strNextBusRoute != null && !strNextBusRoute.isEmpty() && strLowFloorRoute != null) {
                if(strLowFloorRoute.contains("\n")) {
                    String tvBusNo1Text = "";
                    String tvArrivalTime2_1 = "";

                    String []plateNumTime = strNextBusRoute.split("@@");
                    for(int i = 0; i < 2 && i < plateNumTime.length; i++) {
                        String str = plateNumTime[i];
                        String []sub = str.split("@");
                        if(sub.length >= 2) {
                            if(strLowFloorRoute.contains(sub[0])) {
                                if (i == 0) {
                                    tvBusNo1Text = formatNextBusString(mLanguage, sub[0], sub[1]);
                                } else {
                                    tvArrivalTime2_1 = formatNextBusString(mLanguage, sub[0], sub[1]);
                                }
                            }
                        }
                    }

                    if(!tvBusNo1Text.isEmpty() || !tvArrivalTime2_1.isEmpty()) {
                        holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
                        holder.mTvNextBusInfo1.setText(Html.fromHtml(tvBusNo1Text));
                        holder.mTvNextBusInfo2.setText(Html.fromHtml(tvArrivalTime2_1));
                    }
                }
            }
        } catch (Exception ex) {

        }

        if (strShownNextBusRoute != null && !strShownNextBusRoute.isEmpty()) {
            String tvBusNo1Text = "";
            String tvArrivalTime2_1 = "";

            String []plateNumTime = strShownNextBusRoute.split("@@");
            for(int i = 0; i < 2 && i < plateNumTime.length; i++) {
                String str = plateNumTime[i];
                String []sub = str.split("@");
                if(sub.length >= 2) {
                    if(i == 0) {
                        tvBusNo1Text = formatNextBusString(mLanguage, sub[0], sub[1]);
                    } else {
                        tvArrivalTime2_1 = formatNextBusString(mLanguage, sub[0], sub[1]);
                    }
                }
            }

            holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
            holder.mTvNextBusInfo1.setText(Html.fromHtml(tvBusNo1Text));
            holder.mTvNextBusInfo2.setText(Html.fromHtml(tvArrivalTime2_1));
        }

        if(mBusNearStopInfo != null && !item.routeId.startsWith("lon")
                && !(PrepareDataHelper.isLOSGroupCity(item.routeId))
                && (item.routeId.startsWith("sin") && Config.bShowSingleSGVehicle || !item.routeId.startsWith("sin"))
        && !item.routeId.startsWith("lot")) {
            HashSet<String> stopIdInfo = mBusNearStopInfo.get(item.stopId);

            if(stopIdInfo != null) {

                StringBuilder sb = new StringBuilder();
                boolean bLowFloorBus = false;
                for(String s : stopIdInfo) {
                    if(!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }

                    if(s.startsWith("@@")) {
                        bLowFloorBus = true;
                        s = s.replace("@@", "");
                    }

                    if(LowFloorBus.isLowFloorBus(s)) {
                        bLowFloorBus = true;
                    }

                    sb.append(s);
                }

                //show a single sgplate num
                boolean bNormal = true;
                if(item.routeId.startsWith("sin") && Config.bShowSingleSGVehicle) {
                    String platNum = sb.toString().split("@")[0];
                    if(platNum.length() == 4) {

                        holder.mPlateNum.setText(platNum.substring(1, 3));
                        holder.mPlateNum.setTextColor(Color.parseColor("#000000"));
                    } else {
                        holder.mPlateNum.setText("");
                    }

                    if(platNum.startsWith("0")) {
                        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));
                    } else if(platNum.startsWith("1")) {
                        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));
                    } else {
                        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));
                    }

                    if(platNum.endsWith("1")) {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair, 0, 0, 0);
                    } else {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus32, 0, 0, 0);
                    }

                    bNormal = false;
                }

                if(bNormal || item.routeId.startsWith("ptl") || PrepareDataHelper.isNYCGroupCity(item.routeId)
                        || DownloadEstimateTime.isCTAGroupCity(item.routeId)
                        || DownloadEstimateTime.isOCTGroupCity(item.routeId)
                        || item.routeId.startsWith("bar")
                        || item.routeId.startsWith("wil") || item.routeId.startsWith("ire")) {

                    holder.mPlateNum.setText(sb.toString());

                    flashSeqCircleCar(item, holder.mSeqCircle, holder.mPlateNum);
                    if(!bFlashPlateNum) {
                        if (bLowFloorBus) {

                            if(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, sb.toString()) != null) {
                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, sb.toString()), 0, 0, 0);
                            } else if(Config.flashPlateNum) {
                                try {
                                    holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.animationplatenumwheelwhair, 0, 0, 0);
                                    AnimationDrawable wheelChairAnimationDrawable = (AnimationDrawable) holder.mPlateNum.getCompoundDrawables()[0];
                                    wheelChairAnimationDrawable.setEnterFadeDuration(10);
                                    wheelChairAnimationDrawable.setExitFadeDuration(10);

                                    wheelChairAnimationDrawable.start();
                                } catch (Exception ex) {

                                }
                            } else {
                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
                            }
                        } else {

                            if(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, sb.toString()) != null) {
                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, sb.toString()), 0, 0, 0);
                            } else if(Config.flashPlateNum) {
                                try {
                                    holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.animationplatenum, 0, 0, 0);
                                    AnimationDrawable bsAnimationDrawable = (AnimationDrawable) holder.mPlateNum.getCompoundDrawables()[0];
                                    bsAnimationDrawable.setEnterFadeDuration(10);
                                    bsAnimationDrawable.setExitFadeDuration(10);

                                    bsAnimationDrawable.start();
                                } catch (Exception ex) {

                                }
                            } else {
                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
                            }
                        }
                    }

                    holder.mPlateNum.setOnClickListener(clickPlateNum);

                    //used for PlateNumClick
                    holder.mPlateNum.setTag(item);

                    try {
                        holder.mBufferStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                        holder.mBufferEnd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                    } catch (Exception ex) {

                    }

                    Iterator<String> iterator = stopIdInfo.iterator();
                    while(iterator.hasNext()) {
                        String plate = iterator.next();
                        showCarInfoHint(plate);
                        break;
                    }
                }
            } else {
                //show trip arrival time in the configured format
                try {
                    if((!Config.showCTATripArrivalTimeFormat.isEmpty() && item.routeId.startsWith("cta"))
                            || (!Config.showNYCTripArrivalTimeFormat.isEmpty() && item.routeId.startsWith("nyc"))
                    ) {
                        if(mStopIdArrivalTime != null && mStopIdArrivalTime.size() > 0) {
                            Integer arrivalTime = mStopIdArrivalTime.get(item.stopId);
                            if(arrivalTime != null) {
                                String str = Config.showCTATripArrivalTimeFormat;
                                if(item.routeId.startsWith("nyc")) {
                                    str = Config.showNYCTripArrivalTimeFormat;
                                }

                                String arrivalTimeStr = (arrivalTime/60) + "";
                                str = str.replace("MMMM", arrivalTimeStr);
                                str = str.replace("UUUU", Translation.translation(mLanguage, "分", "m"));

                                holder.mPlateNum.setText(Html.fromHtml(str));
                                holder.mPlateNum.setBackground(null);
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }
        }

        //show estimated depart
        if(mEstimatedDepart != null && mEstimatedDepart.hasEstimatedDepart
                && (item.estimateTime == -99 || item.estimateTime == -1) && position == 0) {
            if(!bShowEstimatedDepart) {
                holder.mPlateNum.setVisibility(View.VISIBLE);
                holder.mPlateNum.setText(Translation.translation(mLanguage, "預測發車", "Predict"));
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.predictdepart32, 0, 0, 0);
                holder.mPlateNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            bShowEstimatedDepart = true;

                            Util.refreshArrivalTime(stopInfoList);

                            mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
                            notifyDataSetChanged();


                            ToastCompat.makeText(mContext, Translation.translation(mLanguage, "啟動下一班車發車時間預測功能", "Active predicting next bus depart time"), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {

                        }
                    }
                });
            } else if(item.platform == null || item.platform.isEmpty()) {
                try {
                    holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                    holder.mAdditionalMsg.setTextColor(Color.parseColor("#55aabb"));
                    holder.mAdditionalMsg.setText(Translation.translation(mLanguage, "預測發車中", "Predicting"));

                    Animation anm = new AlphaAnimation(0.0f, 1.0f);
                    anm.setDuration(300); //You can manage the blinking time with this parameter
                    anm.setStartOffset(20);
                    anm.setRepeatMode(Animation.REVERSE);
                    anm.setRepeatCount(Animation.INFINITE);
                    holder.mAdditionalMsg.startAnimation(anm);
                } catch (Exception ex)  {

                }
            }
        }

        try {
            if(item.routeId.startsWith("hk")) {
                if(mFareSection != null && !bShowSchedule) {
                    String fare = mFareSection.get(item.goBack).get(item.sequenceNo);
                    if(fare != null) {
                        holder.mPlateNum.setTextColor(Color.parseColor("#000000"));
                        holder.mPlateNum.setBackgroundColor(Color.parseColor("#ffffff"));

                        holder.mPlateNum.setVisibility(View.VISIBLE);
                        holder.mPlateNum.setText("$" + fare);
                    }
                }
            }
        } catch (Exception ex) {

        }

        //add support for operator
        try {
            if(item.routeId.equals("OPERATOR")) {
                holder.mStopName.setText(Html.fromHtml(item.stopId));
                holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                holder.mStopName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop2, 0, 0, 0);
                holder.mStopName.setCompoundDrawablePadding(ShowDetailInfo.toPixel(mContext, 10));

                if(mLanguage.toLowerCase().contains("en")) {
                    holder.mBufferEnd.setBackground(activity.getResources().getDrawable(R.drawable.urllinken));
                } else {
                    holder.mBufferEnd.setBackground(activity.getResources().getDrawable(R.drawable.urllinkzh));
                }

                holder.mBufferEnd.setVisibility(View.GONE);
                holder.mllArrivalTime.setVisibility(View.GONE);

                holder.mllLinkedLine.setVisibility(View.GONE);
            } else if(item.routeId.equals("ROUTEEVENT")) {
                holder.mStopName.setText(Html.fromHtml(item.stopId));
                holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                holder.mStopName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop2, 0, 0, 0);
                holder.mStopName.setCompoundDrawablePadding(ShowDetailInfo.toPixel(mContext, 10));

                holder.mBufferEnd.setVisibility(View.GONE);
                holder.mllArrivalTime.setVisibility(View.GONE);

                holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticalthin));
            } else if(item.routeId.equals("DRIVINGLOG")) {
                String currentTime = getDate(0) + "(" + getWeekday(0) + ")";

                String time =getDate(Config.carLogHistoryDays-1) + "(" + getWeekday(Config.carLogHistoryDays-1) + ")";
                String line1 = Translation.translation(mLanguage, "<b>查詢實際歷史行車紀錄</b>",  "<b>Driving Log</b>");
                String link = time.replace("-", "/") + "</b> ~ <b>" + currentTime.replace("-", "/");

                holder.mStopName.setText(Html.fromHtml(line1+ "<br>" + "<b>" + link + "</b>"));
                holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                holder.mStopName.setCompoundDrawablePadding(ShowDetailInfo.toPixel(mContext, 10));

                holder.mBufferEnd.setVisibility(View.GONE);
                holder.mllArrivalTime.setVisibility(View.GONE);

                holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticalthin));

                holder.mStopName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.animationbusroad, 0, 0, 0);
                AnimationDrawable drawableMinitor = (AnimationDrawable) holder.mStopName.getCompoundDrawables()[0];
                drawableMinitor.setEnterFadeDuration(10);
                drawableMinitor.setExitFadeDuration(10);
                drawableMinitor.start();
            }
        } catch (Exception ex) {
        }
       return rowView;
    }

}
