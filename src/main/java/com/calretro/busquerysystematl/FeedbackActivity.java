package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.adaptor.AdaptorFeedback;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
* 使用者意見分享即時系統
* **/
public class FeedbackActivity extends Activity {

	final static public String version = "2.0";

	public Context mContext;
	public Activity mActivity;

	int refreshTimer;
	Timer timer1 = null;
	Timer timer2 = null;

	String mCityCode = "";

	boolean bFirstTime = true;
	boolean hasContent = false;
	public String mLanguage = "Zh_tw";

	public String myId = "";

    public final int IPAGE = 5;
	boolean bAdsShowed = false;

	ProgressDialog barProgressDialog;
	public final static int RESULT_SPEECH = 1000;

    public Dialog dialogRename;
    public View dialogViewRename;

	ListView lv;
	AdaptorFeedback adapterFeedback;
	AdaptorFeedback.FeedbackInfo clickedItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);

		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;

		bAdsShowed = false;

		mCityCode = Config.cityId.get(0);

		myId = RecentFilterNearStopHint.readRecentMode(42);
		if (myId==null || myId.isEmpty())
			myId = Config.mSerialNo.substring(0,2).toUpperCase();

		lv = (ListView)findViewById(R.id.lvFeedback);
		lv.setOnItemClickListener(lvclickFeedback);

		Intent intent = getIntent();

		bFirstTime = true;

		mLanguage = intent.getStringExtra("Language");
		if (mLanguage==null)
			mLanguage = "Zh_tw";

		if (myId==null || myId.isEmpty())
			myId = Translation.translation(mLanguage, "我", "Me");

		setTitleBar();

		EditText edFeedbackInput = (EditText)findViewById(R.id.edFeedbackInput);
		edFeedbackInput.setHint(Translation.translation(mLanguage, "輸入您的搭車經驗或建議", "Your Experience or Feedback"));
		edFeedbackInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND
				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					handleEnterKey();
					handled = true;
				}
				return handled;
			}
		});

		ImageButton btnFeedbackEnter = (ImageButton)findViewById(R.id.btnFeedbackEnter);
		btnFeedbackEnter.setOnClickListener(clickFeedbackEnter);

		// 執行 doFeedback async task，包含 refresh (refresh 有用 handler 排程，不卡 UI thread)
		new doFeedbackTask(null, null, 0, false, true, false).execute();

		setupRefreshTimer();
	}

	public void setTitleBar() {
		try {
			String title = Translation.translation(mLanguage, "經驗分享與問題回報", "Experience or Feedback")+" - " + myId;
			getActionBar().setTitle(title);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

 	/**
 	 * 建立 menu 項目
 	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback, menu);
		try {
			MenuItem menuItem = menu.findItem(R.id.feedback_userid);
			if (menuItem!=null)
				menuItem.setTitle(Translation.translation(mLanguage, "設定\n代號", "Setup\nID"));
		} catch (Exception e) {
		}
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch ( item.getItemId() )
        {
	        case android.R.id.home:
	            finish();
	            break;

			case R.id.feedback_userid:
				getPopupText(Translation.translation(mLanguage, "確定", "Ok"), myId, clickRenameOk);
				break;
		}
		return true;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		cancelTimer();

	}

	public void showFeedback(String text, boolean refresh, boolean scroll, boolean reply) {

		try {
			final AdaptorFeedback.FeedbackInfo realLatestFeedback;
			int latestFeedbackSeq = 0;
			if (!refresh) {
				// 第一次連線
				adapterFeedback = new AdaptorFeedback(mActivity, mContext, text, mLanguage);
				lv.setAdapter(adapterFeedback);
				latestFeedbackSeq = adapterFeedback.getCount();

			} else {
				// refresh 連線
				latestFeedbackSeq = adapterFeedback.getCount();
				adapterFeedback.setData(text);
				adapterFeedback.notifyDataSetChanged();
			}

			if (scroll)
				// 回應要捲到最底下，比較容易看到回應的內容
				lv.setSelection(adapterFeedback.getCount()-1);
			else {
				// 非捲到最底下，就用 toast 顯示最新一筆訊息 (非回應)
				if (!reply && latestFeedbackSeq!=adapterFeedback.getCount()) {
					// 有新訊息，才顯示最新一筆
					realLatestFeedback = (AdaptorFeedback.FeedbackInfo)adapterFeedback.getItem(adapterFeedback.getCount()-1);
					ToastCompat.makeText(mContext, realLatestFeedback.id.substring(0, 2).toUpperCase()+":"+realLatestFeedback.comment, Toast.LENGTH_LONG).show();
				}
			}

			lv.setDivider(null);
			lv.setDividerHeight(0);

			hasContent = true;
			if (adapterFeedback.getCount()==0) {
				String notify = null;
				TextView tvHint = (TextView)findViewById(R.id.tvFeedbackHint);

				InputStream is = getResources().openRawResource(getResources().getIdentifier("feedbacknote", "raw", getPackageName()));

				String content[] = FileUtil.readLine(is);

				if (content.length>=4) {
					notify = Translation.translation(mLanguage, content[2], content[3]);
					tvHint.setText(notify);
					tvHint.setVisibility(View.VISIBLE);
				}
			}

			if (adapterFeedback.getCount()<10)
				hasContent = false;

			// 第一次載入時顯示 ADS
			if (bFirstTime) {
				showADS();
				bFirstTime = false;
			}
		} catch (Exception e) {
		}
	}

    public void cancelTimer() {
		refreshTimer = Config.RefreshTime;
		if (timer1!=null)
			timer1.cancel();
		if (timer2!=null)
			timer2.cancel();
	}

	public void setupRefreshTimer() {
		refreshTimer = 60;
		timer1 = new Timer();
		timer1.schedule(new timerRefresh(), refreshTimer*1000, refreshTimer*1000);
	}

	public void refresh() {
		// 下載放在 Background thread，更新畫面回到 UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String content = BusQueryFacade.getFeedback(mCityCode, null, null, getPackageName(), Config.mSerialNo, 0, version);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showFeedback(content, true, false, false);
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}

	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
		}
	};

	public void showADS() {
		try {
            ShowDetailInfo.adjustLayoutHeightForAds(mActivity, mContext, (LinearLayout)findViewById(R.id.llAdviewText));
		} catch (Exception e) {
		}
        if (Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS && hasContent) {
            // SHOW ADS
            if (!bAdsShowed) {
                AdView adView = (AdView)findViewById(R.id.adView);
                adView.loadAd(Config.getAdquest());
                bAdsShowed = true;
            }
        } else {
            // HIDE ADS
            try {
                RelativeLayout rlAdviewText = (RelativeLayout)findViewById(R.id.rlAdviewText);
                rlAdviewText.setVisibility(View.GONE);
            } catch (Exception e) {
            }
            AdView adView = (AdView)findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }
	}

	View.OnClickListener clickFeedbackEnter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleEnterKey();
		}
	};

	public void handleEnterKey() {
		try {
			// 執行 doFeedback async task，包含 refresh (refresh 有用 handler 排程，不卡 UI thread)
			// 顯示訊息並捲到最下面
			EditText edFeedbackInput = (EditText)findViewById(R.id.edFeedbackInput);
			String comment = edFeedbackInput.getText().toString();
			if (comment.isEmpty())
				return;

			new doFeedbackTask(myId, comment, 0, true, true, false).execute();
		} catch (Exception e) {
		}
	}

	public void speechRecognition(String hint, int result) {
		try {
			Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

			if (mLanguage.toLowerCase().contains("en")) {
				speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en_US");
				speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
			} else {
				speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
			}

			speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

			speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, hint);

			startActivityForResult(speechIntent, result);
		} catch (ActivityNotFoundException anfe) {
			// 裝置沒有安裝語音辨識器
			ToastCompat.makeText(getApplicationContext(), Translation.translation(mLanguage, "裝置未安裝語音辨識器", "Speech Recognizer not installed!"),
				Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
		}		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_SPEECH) {
			try {
				if (resultCode == RESULT_OK) {
					ArrayList<String> text = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

					if (text != null && text.size()!=0) {
						String whattosay = text.get(0);
						ToastCompat.makeText(mContext, whattosay, Toast.LENGTH_SHORT).show();
						EditText edFeedbackInput = (EditText)findViewById(R.id.edFeedbackInput);
						edFeedbackInput.setText(whattosay);

						handleEnterKey();
					}
				} else {
					ToastCompat.makeText(mContext, "抱歉 輸入句子無法理解 請再重說一次", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {

			}
		}
	}

    AdapterView.OnItemClickListener lvclickFeedback = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            try {

                PopupMenu pm;

                pm = new PopupMenu(mContext, v);
                pm.setOnMenuItemClickListener(clickPopupMenuItem);

                if (mLanguage.toLowerCase().contains("en"))
                    pm.inflate(R.menu.feedbackitemmenuen);
                else
                    pm.inflate(R.menu.feedbackitemmenu);

                MenuItem menuItem = pm.getMenu().findItem(R.id.feedbackmenu_delete);
                clickedItem = (AdaptorFeedback.FeedbackInfo)l.getItemAtPosition(position);

                // 刪除項目一律隱藏
                if (menuItem!=null)
                    menuItem.setVisible(false);

                pm.show();

            } catch (Exception e) {
            }
        } //end for onItemClick
    }; //end for OnItemClickListener

    PopupMenu.OnMenuItemClickListener clickPopupMenuItem = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.feedbackmenu_delete:

                    break;

                case R.id.feedbackmenu_response:
                    getPopupText(Translation.translation(mLanguage, "送出", "Reply"), "", clickSendFeedack);
                    break;

                default: return false;
            }

            return true;
        }
    };



    public void getPopupText(String okName, String initialText, View.OnClickListener funcDoOK) {
        try {

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = mActivity.getLayoutInflater();

			dialogViewRename = inflater.inflate(R.layout.adaptor_favoritestopfolderrename, null);
			builder.setView(dialogViewRename);

			EditText editText = (EditText) dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
			editText.setText(initialText);
			editText.requestFocus();

			Button btnRenameOk = (Button) dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
			btnRenameOk.setText(okName);
			btnRenameOk.setOnClickListener(funcDoOK);

			Button btnRenameCancel = (Button) dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
			btnRenameCancel.setText(Translation.translation(mLanguage, "取消", "Cancel"));
			btnRenameCancel.setOnClickListener(clickRenameCancel);

			dialogRename = builder.show();

        } catch (Exception e) {
        }
    }

    View.OnClickListener clickRenameOk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                dialogRename.dismiss();
                EditText edAdaptorFavoriteStopFolderRename = (EditText) dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
                String newName = edAdaptorFavoriteStopFolderRename.getText().toString();
                if (newName.isEmpty())
                    return;
                RecentFilterNearStopHint.writeRecentMode(newName, 42);
                myId = newName;
				setTitleBar();
            } catch (Exception e) {
            }
        }
    };

    View.OnClickListener clickRenameCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogRename.dismiss();
        }
    };

    View.OnClickListener clickSendFeedack= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogRename.dismiss();
            EditText edAdaptorFavoriteStopFolderRename = (EditText) dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
            String newName = edAdaptorFavoriteStopFolderRename.getText().toString();
            if (newName.isEmpty())
                return;

            int seq = clickedItem.feedbackSeq;
            if (seq==0)
                seq = clickedItem.seq;

            new doFeedbackTask(myId, newName, seq, true, false, true).execute();
        }
    };


    private class doFeedbackTask extends AsyncTask<Void, Void, String> {

		String mId;
		String mComment;
		Boolean mRefresh;
		Boolean mScroll;
		int mFeedbackSeq;
		Boolean mReply;

		public doFeedbackTask(String id, String comment, int feedbackSeq, Boolean refresh, Boolean scroll, Boolean reply) {
			mId = id;
			mComment = comment;
			mRefresh = refresh;
			mScroll = scroll;
			mFeedbackSeq = feedbackSeq;
			mReply = reply;
		}

    	// 執行在UI thread
    	@Override
  	    protected void onPreExecute(){
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
    		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
    	}

  	    // 真正執行的工作，放在 Background thread
  	    @Override
  	    protected String doInBackground(Void... unused) {
			return BusQueryFacade.getFeedback(mCityCode, mId, mComment, getPackageName(), Config.mSerialNo, mFeedbackSeq, version);
  	    }

  	    // 工作完成，更新 UI 資訊
  	    @Override
  	    protected void onPostExecute(String result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}
			EditText edFeedbackInput = (EditText)findViewById(R.id.edFeedbackInput);
			edFeedbackInput.setText("");
			showFeedback(result, mRefresh, mScroll, mReply);
  	    }

	};

}
