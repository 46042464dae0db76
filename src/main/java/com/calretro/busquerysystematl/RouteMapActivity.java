package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquerysystematl.nearby.TouchImageView;
import com.google.android.gms.ads.AdView;

import java.net.URL;

/**
 * Shows a zoomable route map image fetched for the route id in the "ROUTEID" extra.
 */
public class RouteMapActivity extends Activity {
	  TouchImageView ivRouteMap;
	  ProgressDialog barProgressDialog;
	  public final int IPAGE = 1; 
	  	 
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_route_map);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
	    	getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		    android.app.ActionBar actionBar = getActionBar();	        
		    actionBar.setDisplayHomeAsUpEnabled(true);
		    
		    if(Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {   				
		        AdView mAdView = (AdView) findViewById(R.id.adView);
		        ShowDetailInfo.adjustLayoutHeightForAds(this, this, mAdView);
		        
	    	    mAdView.loadAd(Config.getAdquest());
	    	}
	    	else {
	        	AdView mAdView = (AdView) findViewById(R.id.adView);
	    		mAdView.setVisibility(View.GONE);
	    	}
		    
		    
		    Intent intent = getIntent();
		    String routeName = intent.getStringExtra("RouteName");   
		    String routeMapId =  intent.getStringExtra("ROUTEID");
		    actionBar.setTitle(routeName + "路線圖");
		    
		    ivRouteMap = (TouchImageView) findViewById(R.id.ivRouteMap);
		    
	    	DownLoadImageTask downLoadImageTask = new DownLoadImageTask(ivRouteMap);
	    	downLoadImageTask.execute( routeMapId );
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
	
		private class DownLoadImageTask extends AsyncTask<String,Void,Bitmap>{

		    TouchImageView imageView;
		      
			@Override
			protected void onPreExecute()
			  { 
			     // The spinner is kept in an activity field so onPostExecute can close it.
			     barProgressDialog = ProgressDialog.show(RouteMapActivity.this,null,null,true);
			     barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			     barProgressDialog.setContentView(R.layout.progress_bar); 
			  }

		    public DownLoadImageTask(TouchImageView imageView){
		        this.imageView = imageView;
		    }

		    /*
		        doInBackground(Params... params) contains the code which
		        might take some time for execution. It has been written in
		        non-ui thread.*/


		    @Override
		    protected Bitmap doInBackground(String...url){
		    	// The image URL is resolved first. A null or empty URL, or any failure opening or
		    	// decoding the stream, leaves the bitmap null.
		    	String routeMapUrl = PrepareDataFacade.downloadRouteMapUrl(url[0]);
		    	Bitmap tempBit = null;
		    	if(routeMapUrl != null) {
		    		try {
		    			if(!routeMapUrl.isEmpty()) {
		    				tempBit = BitmapFactory.decodeStream(new URL(routeMapUrl).openStream());
		    			}
		    		}
		    		catch(Exception ex) {
		    			ex.printStackTrace();
		    		}
		    	}
				return tempBit;
		        
		    }

		    /* This method of AsyncTask<Input,Progress,Output> takes the bitmap
		     * decoded in doInBackground() as an input.*/

		    @Override
		    protected void onPostExecute(Bitmap result) {
		    	
		    	// Errors while closing the spinner are ignored so the result below is still
		    	// applied.
		    	try {
					// close the progress dialog
					if (barProgressDialog!=null && barProgressDialog.isShowing()) { 
						barProgressDialog.dismiss();
					}
		 		}
		 		catch(Exception ex) {		 	
		 		}
		 		TextView tvRouteMapNoImage = (TextView)findViewById(R.id.tvRouteMapNoImage);
		 		
		 		// With no bitmap, the image view is hidden and a "no route map" text is shown in
		 		// its place.
		 		if( result != null) {
			        imageView.setImageBitmap(result);		
					tvRouteMapNoImage.setVisibility(View.GONE);						        
		    	}
		    	else {
					imageView.setVisibility(View.GONE);
					tvRouteMapNoImage.setText(Translation.translation("查無路線圖"));
		    	}		 				        	    	 		
		    }
		}	
}
