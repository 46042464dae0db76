package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretro.busquerysystematl.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Lists items by position, with a name and an image for each. All images start downloading in the
 * constructor and are cached by position, written as a decimal string.
 */
public class AdaptorWidgetExample extends BaseAdapter {
    public ArrayList<String> itemInfo;
    public ArrayList<String> itemNameInfo;
	Activity activity;
	Context context;
	
	// Downloaded images keyed by item position, shared with the download and display tasks
	HashMap<String, Bitmap> imageQueue = null;
	boolean bDownloadComplete = true;
	Object syncKey = new Object();
	Object waitObject = new Object();
	
	public AdaptorWidgetExample(Activity act, Context con, ArrayList<String> _itemInfo, ArrayList<String> _itemNameInfo){
		itemInfo = _itemInfo;
		imageQueue = null;
		imageQueue = new HashMap<String, Bitmap>();
		activity = act;
		context = con;
		itemNameInfo = _itemNameInfo;
		// The cache is brand new at this point, so every position is queued for download.
		downloadItemImage(itemInfo);
	}

	@Override
	public int getCount() {
		return itemInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return itemInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_widgetexample, null);
			holder = new ViewHolder();
			holder.mImage = (ImageView) convertView.findViewById(R.id.ivWidgetImage);
			holder.mName = (TextView) convertView.findViewById(R.id.tvWidgetImageName);
			holder.mLayoutImage = (LinearLayout)convertView.findViewById(R.id.layoutAdaptorWidgetImage);
			holder.mPb = (ProgressBar)convertView.findViewById(R.id.ivWidgetImageProgress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.mName.setText(itemNameInfo.get(position));
		// Tags the recycled view with its current position. ShowImageTask keeps this tag and drops
		// its result if the view has been rebound to another row by then.
		holder.mImage.setTag("" + position);
		
        Bitmap bitmap = null;
        synchronized(syncKey) {
        	bitmap = imageQueue.get("" + position);
		}
		
		if (bitmap != null) {
			holder.mPb.setVisibility(View.GONE);
			holder.mImage.setImageBitmap(bitmap);
			return convertView;
		} else {
			holder.mImage.setImageResource(R.drawable.busy);
		}
		
		// Every bind that finds no cached image starts its own polling task, so scrolling back and
		// forth can leave several waiting on the same position.
		ShowImageTask task = new ShowImageTask(holder.mImage, holder.mPb);
        task.execute(new String[]{"" + position});

		return convertView;
	}
	
	/**
	 * Keys must be the position as a string, matching the lookups in getView and ShowImageTask.
	 * Positions that already have a cached bitmap are skipped.
	 */
	public void downloadItemImage(ArrayList<String> placeUrl) {
		HashMap<String, String> placeIdUrlMap = new HashMap<String, String>();
		
		for (int i = 0; i < placeUrl.size(); i++) {
			Bitmap bitmap = null;
			synchronized(syncKey) {
				bitmap = imageQueue.get("" + i);
			}
			if (bitmap != null) {
				continue;
			}
			
			String url = placeUrl.get(i);
			placeIdUrlMap.put("" + i, url);
		}
		
		synchronized(waitObject) {
			bDownloadComplete = false;
		}
		
		DownloadNearbyImageThread downloadThread = new DownloadNearbyImageThread(placeIdUrlMap);
		downloadThread.start();
	}
	
	/**
	 * Runs on DownloadNearbyImageThread and blocks until every future finishes. Returns true only
	 * if every image decoded; a future that threw leaves the result unchanged. The finally block
	 * always clears the in-progress flag.
	 */
	public boolean multiThreadDownloadImage(HashMap<String, String> placeIdUrlMap) {
		boolean ret = true;
		
		try {
			// At most 5 images download at once.
			ExecutorService pool = Executors.newFixedThreadPool(5);
		    List<Future<Boolean> > dt2leList = new ArrayList<Future<Boolean> >(); 

		    for (String placeId : placeIdUrlMap.keySet()) {
		    	String url = placeIdUrlMap.get(placeId);
		    	dt2leList.add(pool.submit(new MyDownloadThread(placeId, url))); 
		    }
		    		    
		    //for all callables check if they are completed
		    for (Future <Boolean> result : dt2leList){
		       //if not completed wait for result
		       try {
		    	   ret &= result.get();
		       } catch (InterruptedException e) {
		    	   e.printStackTrace();
		       } catch (ExecutionException e) {
		    	   e.printStackTrace();
		       }
		    }
		    
		    pool.shutdown();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		finally {
			synchronized(waitObject) {
				bDownloadComplete = true;
			}
		}

		return ret;
	}
	
	public class MyDownloadThread implements Callable<Boolean> {
		String placeId;
		String url;
		
		public MyDownloadThread(String _placeId, String _url) {
			placeId = _placeId;
			url = _url;
		}
		
		@Override
		public Boolean call() throws Exception {
			Bitmap nearbyPlaceBitmap = null;
			try {
				if (url != null && !url.isEmpty()) {
					URL urlValue = new URL(url);
					nearbyPlaceBitmap = BitmapFactory.decodeStream(urlValue.openStream());
				}
		    	
				synchronized(syncKey) {
					if (imageQueue != null) {
						imageQueue.put(placeId, nearbyPlaceBitmap);
					}
				}
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
			return nearbyPlaceBitmap != null;
		}
	}
	
	private class ShowImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;
		ProgressBar pb;
		Object viewTag;
		public ShowImageTask(ImageView _imageView, ProgressBar _pb) {
			imageView = _imageView;
			pb = _pb;
			viewTag = _imageView.getTag();
		}

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String placeId = params[0];
			
			Bitmap bitmap = null;
			
			// With a 100 ms interval and a 10000 ms limit, the cache is checked 100 times with 99
			// sleeps, about 9.9 s, before the task gives up.
			int iterateCount = 0;
			int maxWaitTime = 10000;
			int interval = 100;
			try {
				// Poll the shared queue until the image arrives or the wait times out
				for (;;) {
	                synchronized(syncKey) {
	                	bitmap = imageQueue.get(placeId);
					}
	                if (bitmap != null) {
	                	break;
	                }
	                iterateCount += interval;
	                if (iterateCount >= maxWaitTime) {
	                	break;
	                }
	                Thread.sleep(interval);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (viewTag == null || !viewTag.equals(imageView.getTag())) {
				return;
			}
			pb.setVisibility(View.GONE);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// Shown when the wait timed out or the download produced no bitmap.
				imageView.setImageResource(R.drawable.noimage256);
			}
		}
	}
	
	private class ViewHolder {
		TextView mName;
		ImageView mImage;
		LinearLayout mLayoutImage;
		ProgressBar mPb;
	}
	
	public class DownloadNearbyImageThread extends Thread {
		HashMap<String, String> placeIdUrlMap;
		
		public DownloadNearbyImageThread(HashMap<String, String> _placeIdUrlMap) {
			placeIdUrlMap = _placeIdUrlMap;
		}
		
        @Override
        public void run() {
        	multiThreadDownloadImage(placeIdUrlMap);
        }
	}
}
