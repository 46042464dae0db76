package com.calretro.busquerysystematl.traininfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.train.GetTRAOrderInfo;
import com.calretro.busquery.train.TrainTicketInfo;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrainMapActivity extends Activity {
	WebView web;
	String mTrailType;
	String mFromStation;
	String mFromStationId;
	String mToStation;
	String mToStationId;
	String mDate;
	String mTrainNo;
	String mOrderURL;
	String mPersonalId;
	String mURLType;
	TrainTicketInfo mTrainTicketInfo = null;
	String mLanguage;
	boolean bCancelOrder = false;
	String mCancelOrderURL;
	String mFacilityURL;
	String mRefer;
	String mCheckSeatURL;
	private Context mContext;
	ProgressDialog barProgressDialog;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_map);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		web = (WebView) findViewById(R.id.wvTrainMap);
		TextView tvTip = (TextView)findViewById(R.id.tVTrainMapHint);
		tvTip.setVisibility(View.GONE);
		mContext = this;
		Intent intent = getIntent();
		mTrailType = intent.getStringExtra("TRAILtype");
		mLanguage = intent.getStringExtra("Language");
		mCheckSeatURL = intent.getStringExtra("checkseat");
		mPersonalId = intent.getStringExtra("PERSONALID");
		// Personal ID and URL type default to "" so later equals() calls and script building never
		// meet null.
		if ( mPersonalId == null ) {
			mPersonalId = "";
		}
		mURLType = intent.getStringExtra("URLTYPE");
		if ( mURLType == null ) {
			mURLType = "";
		}
		mCancelOrderURL = intent.getStringExtra("cancelorderticket");
		
		if ( mCancelOrderURL != null ) {
			bCancelOrder = true;
			// The "Language" extra must be present, since it is compared here and in the title and
			// script text below.
			if ( mLanguage.equals("Zh_tw") ) {
				getActionBar().setTitle("取消訂票");
			} else {
				getActionBar().setTitle("Cancel Order");
			}
		} else {
			mFromStation = intent.getStringExtra("fromstation");
			mToStation = intent.getStringExtra("tostation");
			mDate = intent.getStringExtra("scheduledate");
			mTrainNo = intent.getStringExtra("trainno");
			mOrderURL = intent.getStringExtra("orderticket");
			mFacilityURL = intent.getStringExtra("facility");
			if ( mFacilityURL != null ) {
				tvTip.setVisibility(View.VISIBLE);
				tvTip.setTextColor(Color.parseColor("#0000ff"));
				tvTip.setText("資料來源:\n"
								+ "1."+"交通部台灣鐵路管理局("+PrepareDataFacade.dec(1)+"ods.railway.gov.tw/tra-ods-web/ods)"+"\n"
								+ "2."+"交通部TDX平台");
				getActionBar().setTitle(mFromStation);
			}  else if ( mCheckSeatURL != null ) {
				if ( mLanguage.equals("Zh_tw") ) {
					getActionBar().setTitle("查詢剩餘座位");
				}  else {
					getActionBar().setTitle("Available Seats");
				}
			} else {
				if ( mURLType.equals("2") ) {
					getActionBar().setTitle(chooseLangText(mLanguage,"查詢訂位代號","Inquiry Booking Code"));
				} else
				if ( mLanguage.equals("Zh_tw") ) {
					if ( mTrailType.equals("TRA") ) {
						getActionBar().setTitle("台鐵訂票");
					} else {
						getActionBar().setTitle("高鐵訂票");
					}
				} else {
					getActionBar().setTitle("Order Ticket");
				}
			}
		}
		
		showADS();
		
		loadingTrainHtml();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation reports RESULT_CANCELED to the caller.
		switch ( item.getItemId() ) {
			case android.R.id.home:
				Intent intent = new Intent();
	            setResult(RESULT_CANCELED, intent);
				finish();
				return true;
	        }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns the key whose value contains the search text, ignoring case, preferring the smallest
	 * length difference. For example, "taipei" against "Taipei" (difference 0) and "New Taipei"
	 * (difference 4) gives the key of "Taipei". Ties keep whichever key the HashMap iterates
	 * first. No match or an empty map gives "". value and every map value must be non-null.
	 */
	public String getValue(HashMap<String,String> listMapID, String value) {
		String keyValue = "";
		value = value.toLowerCase();
		int offset = 100000;
		for ( String key : listMapID.keySet() ) {
			String tempValue = listMapID.get(key);
			if ( tempValue.toLowerCase().contains(value) ) {
				int curroffset = tempValue.length()-value.length();
				if ( curroffset < 0 ) curroffset = -curroffset;
				if ( curroffset < offset ) {
					offset = curroffset;
					keyValue = key;
				}
			}
		}
		return keyValue;
	}
	@SuppressLint("SetJavaScriptEnabled") 
	private void startWebViewImage(String url) {
		try {
			WebView mWv = web;
			mWv.getSettings().setBuiltInZoomControls(true);
			mWv.getSettings().setJavaScriptEnabled(true);
			mWv.getSettings().setDisplayZoomControls(false);
			// The URL is wrapped in an img tag so the image is shown with the zoom settings above.
			// The same URL is also shown in the address field.
			String startHtml = "<html><img src='"+url+"' /></html>";
			((EditText)findViewById(R.id.edTrainMapUrl)).setText(url);
			mWv.loadData(startHtml, "text/html", "UTF-8");
		} catch (Exception e) {
			
		}
	}
	@SuppressLint("SetJavaScriptEnabled") 
	private void startWebView(String url) {
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setDisplayZoomControls(false);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		web.setWebChromeClient(new WebChromeClient());
	    // The names "HtmlViewer" and "ExtractBookingNo" must match the objects the injected
	    // scripts in onPageFinished call.
	    web.addJavascriptInterface(new MyJavaScriptInterface(this,this), "HtmlViewer");
	    web.addJavascriptInterface(new MyJavaScriptInterfaceExtractBookinNo(), "ExtractBookingNo");
	    WebView.setWebContentsDebuggingEnabled(true);//để debug trực tiếp webview
	    
	    // A desktop browser user agent is sent, together with the wide viewport and overview mode
	    // above.
	    String ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36";
	    web.getSettings().setUserAgentString(ua);
	    
		web.setWebViewClient(wvClient);
		
		// A Referer header is only sent when the TRA info fetch supplied one.
		if ( mRefer != null ) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Referer", mRefer);
			web.loadUrl(url, extraHeaders);
		} else 
			web.loadUrl(url);
	}
	
	public void loadingTrainHtml() {
		// Only the TRA order flow first fetches ticket info in the background, which sets
		// mOrderURL and mRefer before the page loads. Every other flow loads a URL straight from
		// the intent.
		if ( mTrailType.equals("TRA") && bCancelOrder == false && mFacilityURL == null) {
			new ProcessTrainHtmlTask().execute("");
		} else {
			if ( bCancelOrder ) {
				// Cancelling is handed to an external viewer and this screen closes.
				finish();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCancelOrderURL));
				startActivity(intent);
			} else 
			if ( mCheckSeatURL != null ){
				startWebView(mCheckSeatURL);
			} else
			if ( mFacilityURL != null ){
				startWebViewImage(mFacilityURL);
			} else {
				startWebView(mOrderURL);
			}	
		}
	}
	public void showADS() {
		try {
			LinearLayout mLLAdviewText = (LinearLayout)findViewById(R.id.llAdviewText);
			ShowDetailInfo.adjustLayoutHeightForAds(this, this, mLLAdviewText);
		} catch (Exception e) {
			
		}
		
		// Ads load only when all three switches allow them; otherwise both the ad view and its
		// text row are hidden.
		if ( Config.isShowADS(24) && this.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS ) {
			AdView adView = (AdView)findViewById(R.id.adView);
			adView.loadAd(Config.getAdquest());
		} else {
			try {
				((RelativeLayout)findViewById(R.id.rlAdviewText)).setVisibility(View.GONE);
			} catch (Exception e) {
				
			}
			AdView adView = (AdView)findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}
	/**
	 * Any language code containing "en" picks the English text; everything else, including
	 * "Zh_tw", picks Chinese. mLang must be non-null.
	 */
	public String chooseLangText(String mLang, String chineseText, String engText) {
		if ( mLang.toLowerCase().contains("en") ) {
			return engText;
		} else {
			return chineseText;
		}
	}
	public final int IPAGE = 24;
	WebViewClient wvClient = new WebViewClient() {
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        // Any load error replaces the page with a blank one.
	        web.loadUrl("about:blank");
	    }
		
		@Override 
	     public void onLoadResource(WebView view, String url) {  
			
		}
		
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		    ((EditText) findViewById(R.id.edTrainMapUrl)).setText(url);
		    // The order page itself gets its form pre-filled below. Any other page is either a
		    // booking-query result (URL type "2") or the TRA verification page, which is restyled
		    // and given the typed code.
		    if ( !url.equals(mOrderURL) ) {
		    	if ( mURLType.equals("2")) {
		    		String js = "";
		    		// Booking numbers are only scraped from cfind.jsp result pages.
		    		if ( url.contains("cfind.jsp") ) {
		    			js = "javascript:var number=ExtractBookingNo.extractBookingNo(document.getElementsByTagName('html')[0].innerHTML);";
		    			view.loadUrl(js);
		    		}
		    	} else 
		    	if ( mTrailType.equals("TRA") ) {
		    		String mNumberOfImage = chooseLangText(mLanguage,"請輸入圖形中的數字", "Input Number");
					String mSend = chooseLangText(mLanguage,"送出驗證", "Send");
					String mReGenerate = chooseLangText(mLanguage,"重新產生驗證碼", "Re-Generate");
					String js = "javascript:document.body.style.backgroundImage='none';var div=document.getElementsByTagName('div')[0];div.parentNode.removeChild(div);" +
			    			"var a=document.getElementsByTagName('a');" +
				    			"for (var i=0;i<a.length;++i) {" +
				    				"a[i].style.visibility = 'hidden';" +
				    				"a[i].parentNode.removeChild(a[i]);" +
				    				"i=i-1;" +
				    			"} " +
		    				"a=document.getElementsByTagName('font');" +
			    				"for (var i=0;i<a.length;++i) {" +
			    					"a[i].style.color = '#55aabb';" +
			    				"} " +
			    			"a=document.getElementsByTagName('div');" +
				    			"for (var i=0;i<a.length;++i) {" +
				    				"a[i].setAttribute('align', 'left');" +
				    			"} " +
		    				"a=document.getElementsByTagName('table');" +
			    				"for (var i=0;i<a.length;++i) {" +
			    					"a[i].style.border='0';" +
			    					"a[i].style.cellpadding='0';" +
			    					"a[i].style.cellspacing='0';" +
			    				"} " +
		    				"var h3=document.getElementsByTagName('h3')[0];h3.textContent='"+mNumberOfImage+"';h3.style.color='#55aabb';" +
		    				"h3=document.getElementsByTagName('label')[0];h3.textContent='';" +
			    			"var sbutton=document.getElementById('sbutton');sbutton.style.color='#ffffff';" +
			    			"sbutton.style.backgroundcolor='#55aabb';" +
			    			"sbutton.value='"+mSend+"';" +
			    			"sbutton.focus();var sbutton2=document.getElementsByTagName('button')[0];" +
			    			"sbutton2.textContent='"+mReGenerate+"';"+
		    				"var number=HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>','','','','');" + 
		    				"alert(number);"+
		    				"var x4=document.getElementById('randInput').value = number;";
					
					view.loadUrl(js);	
		    	}
		    } else 
		    try {
			    if (bCancelOrder == false) {
			    	if (mTrailType.equals("TRA")) {
			    		if ( mTrainTicketInfo != null ) {
					    	String mFromID = getValue(mTrainTicketInfo.stationList, mFromStation);
							String mToID = getValue(mTrainTicketInfo.stationList, mToStation);
							// Dashes become slashes, because the form fields expect
							// slash-separated dates.
							String Date = mDate.replaceAll("-", "/");;
							String js = "";
							// URL type "2" fills the booking-query form. An empty type fills the
							// order form. Both are checked before the seat and fallback branches.
							if ( mURLType.equals("2") ) {
								js = "javascript:var x2=document.getElementById('startStation').value = '"+mFromID+"';" + 
										"var x3=document.getElementById('endStation').value = '"+mToID+"';" +
										"var x5=document.getElementById('pid').value = '"+mPersonalId+"';"+
										"var x7=document.getElementById('calendar1').value = '"+ Date +"';" +
										"var x8=document.getElementById('option1').checked = false;"+
										"var x9=document.getElementById('option2').checked = true;"+
										"showDiv('TRN_INFO');";
							} else 
							if ( mURLType == null || mURLType.isEmpty() ) {
								js = "javascript:var x2=document.getElementById('startStation').value = '"+mFromID+"';" + 
										"var x3=document.getElementById('endStation').value = '"+mToID+"';" +
										"var x5=document.getElementById('pid').value = '"+mPersonalId+"';"+
										"var x4=document.getElementById('rideDate1').value = '"+ Date +"';" +
										"var x6=document.getElementById('trainNoList1').value = '"+mTrainNo+"';";
							} else 
							if ( mCheckSeatURL != null ) {
								js = 
									"javascript:var x2=document.getElementById('from_station').value = '"+mFromID+"';" + 
										"var x3=document.getElementById('to_station').value = '"+mToID+"';" +
										"var x4=document.getElementById('getin_date').value = '"+Date+"';" ;
							} else {
								js = "javascript:var x=document.getElementById('train_no').value = '"+mTrainNo+"';"+
										"var x2=document.getElementById('from_station').value = '"+mFromID+"';" + 
										"var x3=document.getElementById('to_station').value = '"+mToID+"';" +
										"var x5=document.getElementById('person_id').value = '"+mPersonalId+"';"+
										"var x4=document.getElementById('getin_date').value = '"+ Date +"';" +
										"document.getElementsByTagName('html')[0].style.visibility = 'hidden';";
							}
							view.loadUrl(js);	
			    		}
			    	}else if(mLanguage.equals("Zh_tw")){
		    			String js = "";
		    			if ( mURLType.equals("2") ) {
		    				js = "javascript:var x=document.getElementsByName('SelectPNRView:toTrainIDInputField')[0].value = '"+mTrainNo+"';" +
		    						"var x2=document.getElementsByName('SelectPNRView:selectStartStation')[0].value = '"+mFromStation+"';" + 
										"var x3=document.getElementsByName('SelectPNRView:selectDestinationStation')[0].value = '"+mToStation+"';" +
										"var x4=document.getElementsByName('SelectPNRView:toTimeInputField')[0].value = '"+mDate.replaceAll("-", "/")+"';" +
										"var x5=document.getElementsByName('SelectPNRView:idPnrInputRadio:rocPnrId')[0].value = '"+mPersonalId+"';" +
										"var x6=document.getElementsByName('idInputRadio:rocId')[0].value = '"+mPersonalId+"';";
		    			} else {
		    				js = "javascript:var x=document.getElementsByName('toTrainIDInputField')[0].value = '"+mTrainNo+"';" +
		    						"var x2=document.getElementsByName('selectStartStation')[0].value = '"+mFromStation+"';" + 
										"var x3=document.getElementsByName('selectDestinationStation')[0].value = '"+mToStation+"';" +
										"var x4=document.getElementsByName('toTimeInputField')[0].value = '"+mDate.replaceAll("-", "/")+"';" +
										"var x5=document.getElementById('bookingMethod2').checked = true;" + 
										"var x6=document.getElementById('bookingMethod1').checked = false;";
		    			}
		    			view.loadUrl(js);
			    	}
			    }
		    } catch (Exception e) 
		    {
		    	    	
		    }
		}
		
	};
	private class DownLoadImageTaskTrain extends AsyncTask<String, Void, Bitmap>{
		ImageView imageView;
			
		public DownLoadImageTaskTrain(ImageView imageView){
			this.imageView = imageView;
		}
		
		/*
		 * 這裡doinBackground這個函數裡面的內容是在背景執行，
		 * 意思就是你讀取資料的時候不會影響
		 * UI的呈現
		 */
		protected Bitmap doInBackground(String...urls){
			String urlOfImage = urls[0];
			Bitmap logo = null;
			try{
				InputStream is = new URL(urlOfImage).openStream();
				/*
	         	 * decodeStream(InputStream is)
	         	 * creates a Bitmap from the given inputstream
	         	 */
				logo = BitmapFactory.decodeStream(is);
			}catch(Exception e){ // Catch the download exception
				e.printStackTrace();
				// A failed download yields null, which leaves the dialog's image empty.
				return null;
			}
			return logo;
		}
		/*
		 * onPostExecute(Bitmap result)
		 * doInBackground執行後，把讀取到的圖片
		 * 擺到UI上
		 */
		protected void onPostExecute(Bitmap result){
			imageView.setImageBitmap(result);
		}
		
		protected void onPreExecute(){
			
		}
	}
	class MyJavaScriptInterface {
	    private Context ctx;
	    private Activity activity;
	    MyJavaScriptInterface(Context ctx,Activity activity) {
	        this.ctx = ctx;
	        this.activity = activity;
	    }
	    
	    @JavascriptInterface
	    public String showHTML(String html,String left,String h3text,String width,String height) {
	        System.out.println(html);
	        System.out.println(left+" "+h3text+" "+width+" "+height);
	        Pattern myPattern = Pattern.compile("<img id=\"idRandomPic\" src=\"(.*?)\" alt=\"Verification Code\">");
	        Matcher myMatcher = myPattern.matcher(html);
	        String imageCode ="";
	        while (myMatcher.find()) {
	        	 String imagePath = myMatcher.group(1);
	        	 // The image address is the PrepareDataFacade.dec(1) prefix, then the host, then
	        	 // the path taken from the page's img tag.
	        	 inputImageText(PrepareDataFacade.dec(1)+"railway.hinet.net"+imagePath);
	        	 if ( number != null ) {
	        		 imageCode = number;
	        	 }
	        	 break;
	        }

	        return imageCode;
	    }
	    public View dialogView;
	    Dialog dialog;
	    EditText edNumber;
	    String number;
	    public void inputImageText(String imagePath) {
			try {
			 	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	            LayoutInflater inflater = activity.getLayoutInflater();
	            // The dialog view is kept in a field so the OK listener and the later read of
	            // edNumber refer to this same dialog.
	            builder.setView(dialogView = inflater.inflate(R.layout.adaptor_trainorderrandomnumber, null));
	            Button btnOK = (Button)dialogView.findViewById(R.id.btnAdaptorRandomNoBack);
	            btnOK.setText("確認");
	            btnOK.setOnClickListener(clickBack);
	            edNumber = (EditText)dialogView.findViewById(R.id.edAdaptorRandomNoText);
	            ImageView image = (ImageView)dialogView.findViewById(R.id.imeAdaptorRandomNo);
	            new DownLoadImageTaskTrain(image).execute(imagePath);
	            View v = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
				LinearLayout mLayout = (LinearLayout)v.findViewById(R.id.layoutCustomDialogTitle);
			    mLayout.setBackgroundColor(Config.getTitleColor(mContext));
			    TextView tvInfo = (TextView) v.findViewById(R.id.tvCustomTitle);
			    tvInfo.setText("請輸入圖片中的數字");
	            builder.setCustomTitle(v);
	            dialog = builder.show();
				try{
					Looper.getMainLooper();
					// Looper.loop() pumps the message loop of the thread that built the dialog, so
					// the dialog's button click is handled here; the loop only ends by the
					// RuntimeException thrown from the OK listener, so showHTML does not return
					// until the user has typed the number.
					Looper.loop();//BLOCK THE CODE
				} catch (RuntimeException e) {
				  
				}
			} catch(Exception e) {
				
			}
	    }
	    View.OnClickListener clickBack = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				number = edNumber.getText().toString();
				dialog.dismiss();
				// The throw is what unwinds Looper.loop() in inputImageText, which catches it;
				// number is stored before the throw so showHTML can read it afterwards.
				throw new RuntimeException();//BREAK THE CODE
			}
			
		};
	}
	class MyJavaScriptInterfaceExtractBookinNo {
	    @JavascriptInterface
	    public String extractBookingNo(String html) {
	    	// Newlines are removed first because '.' in the pattern does not match a line break,
	    	// so rows spanning lines would not match.
	    	html = html.replace("\n", ""); 
	    	  String regex = "<td.*?><a onclick=\"goquery.*?>(.*?)<\\/a><\\/td>.*?<td.*?>(.*?)<\\/td>";
	            Pattern pattern = Pattern.compile(regex);  
	            Matcher matcher = pattern.matcher(html);
	            while (matcher.find()) {
	                    String orderNumber = matcher.group(1);
	                    String idNumber = matcher.group(2);
	                    // 下面兩行為ORDERNUMBER和ID NUMBER，記錄起來
	                    System.out.println(orderNumber+" "+idNumber);
	                    // Each order number and ID pair found is recorded under the current travel
	                    // date. The method always returns "".
	                    WriteOrderLog.updateRecord(mDate,idNumber,orderNumber);
	            }
	        return "";
	    }
	}

	private class ProcessTrainHtmlTask extends
			AsyncTask<String, Void, TrainTicketInfo> {
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(TrainMapActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        barProgressDialog.setContentView(R.layout.progress_bar);
		}

		protected TrainTicketInfo doInBackground(String... params) {
			// mOrderURL and mRefer are written here, on the worker thread, and read by
			// startWebView in onPostExecute. When the URL type is neither empty nor "2", the
			// intent's order URL is kept.
			TrainTicketInfo mTrainInfo = GetTRAOrderInfo.getTrainTicketInfo(mLanguage);
			if (mTrainInfo != null) {
				if ( mURLType == null || mURLType.isEmpty() ){
					mOrderURL = mTrainInfo.orderTicketUrl;
				} else 
				if ( mURLType.equals("2")){
					mOrderURL = mTrainInfo.queryTicketUrl;
				}
				mRefer = mTrainInfo.referUrl;
			}
			return mTrainInfo;
		}

		protected void onPostExecute(TrainTicketInfo trainInfo) {
			try {
				if ( barProgressDialog!=null && barProgressDialog.isShowing() ) {
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
				
			}
			mTrainTicketInfo = trainInfo;
			// Seat checks leave this screen for an external viewer even after the info fetch.
			if ( mCheckSeatURL != null ) {
				finish();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCheckSeatURL));
				startActivity(intent);
			} else {
				try {
					// When the fetch returned null, nothing is loaded and the WebView stays empty.
					if (mTrainTicketInfo != null) {
						if ( mURLType.equals("2")) {
							startWebView(mOrderURL);
						}else {
							startWebView(mOrderURL);
						}
					}
				} catch (Exception e) {
					
				}
			}

		}
	};
}
