package com.calretro.busquerysystematl.nearby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * List adapter for nearby places. Rows come from itemInfo, plus one extra "Show More..." row while
 * nextToken is non-null. Images are fetched in the background into imageQueue, keyed by placeId.
 */
public class AdaptorNearby extends BaseAdapter {
    View dialogView;
    Context context;
    Activity activity;
    double lat;
    double log;
    String mLanguage;
    /**
     * Guarded by syncKey, because download threads write while the UI thread reads. A download
     * that yields no bitmap stores null, and get() returns null for that and for a missing key
     * alike, so readers cannot tell the two apart.
     */
    HashMap<String, Bitmap> imageQueue = null;
    int mCurrentPhotoIndex = 0;
    NearbyInfo ndi = null;
    public String nextToken;
    public  int iType;
    /**
     * Starts true. downloadItemImage clears it and multiThreadDownloadImage sets it again when the
     * batch ends. Read and written only under waitObject.
     */
    boolean bDownloadComplete = true;
    Object syncKey = new Object();
    Object waitObject = new Object();
    public ArrayList<NearbyInfo> itemInfo = new ArrayList<NearbyInfo>();

    private class ViewHolder {
        ImageView mImage;
        TextView mName;
        ImageView m5Star;
        TextView mAddress;
        TextView mDistance;
        LinearLayout mLayoutImage;
        ProgressBar mPb;
        TextView mTvMaskInfo;
        TextView mNote;
    }

    /**
     * Fills one row's image by polling imageQueue rather than downloading; the batch download
     * started in setData does the fetching.
     */
    private class ShowImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        ProgressBar pb;

        Object tag;

        public ShowImageTask(ImageView imageView, ProgressBar pb) {
            this.imageView = imageView;
            this.pb = pb;
            // Snapshot of the row's tag, so onPostExecute can tell whether the recycled view was
            // rebound to another item in the meantime.
            this.tag = imageView.getTag();
        }

        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        protected Bitmap doInBackground(String... param) {
            String placeId = param[0];
            Bitmap imagePlace = null;
            try {
                int sleepTotal = 0;
                // Polls every 20 ms and gives up after 5000 ms in total (250 checks), returning
                // null.
                do {
                    synchronized (syncKey) {
                        imagePlace = imageQueue.get(placeId);
                    }

                    // With Config.enableAPIFlag false, waiting is skipped for every placeId except
                    // those starting with "luggage".
                    if (imagePlace != null || (!Config.enableAPIFlag && !placeId.startsWith("luggage"))) {
                        break;
                    } else {
                        sleepTotal += 20;
                        if (sleepTotal >= 5000) break;
                        Thread.sleep(20);
                    }
                } while (true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return imagePlace;
        }

        protected void onPostExecute(Bitmap result) {
            // Reference comparison: getView sets a new tag on every bind, so a mismatch means this
            // result belongs to another item and is dropped.
            if (imageView.getTag() != tag) return;
            pb.setVisibility(View.GONE);
            if (result != null) {
                imageView.setImageBitmap(result);
            } else {
                imageView.setImageResource(R.drawable.noimage256);
            }
        }
    }

    public AdaptorNearby(Activity activity, Context context, NearbyQueryInfo nfi, double lat, double log, String m_language) {
        imageQueue = new HashMap<String, Bitmap>();
        this.activity = activity;
        this.context = context;
        this.lat = lat;
        this.log = log;
        mLanguage = m_language;
        setData(nfi);
    }

    /**
     * Appends rather than replaces, so successive pages accumulate. A null nfi clears nextToken,
     * which removes the "Show More" row.
     */
    public void setData(NearbyQueryInfo nfi) {
        if (nfi != null) {
            itemInfo.addAll(nfi.nearbyInfoList);
            nextToken =  nfi.nextToken;
            iType = nfi.iType;
        }
        else nextToken = null;

        // With no items at all, one placeholder row carries the message. Its empty placeId makes
        // getView draw it as a text-only row, and no image download starts.
        if (itemInfo.size() == 0) {
            //Not Found
            itemInfo = new ArrayList<>();
            String m = "找不到相關的資料 可用放大鏡放大搜尋範圍或用地圖搜尋試試";
            if (mLanguage.equals("En")) m = "Not Found! Try to enlarge the searching radius or use map search by using the magnifier tool icon";
            NearbyInfo ndi = new NearbyInfo(0.0, 0.0, m, "", "", 0, "");
            itemInfo.add(ndi);
        } else {
            downloadItemImage(itemInfo);
        }
    }

    @Override
    public int getCount() {
        // The position one past the data is the "Show More..." row.
        if (nextToken != null) return itemInfo.size()+1;
        return itemInfo.size();
    }

    @Override
    public Object getItem(int position) {
        // The extra row returns a synthetic item carrying iType as text and nextToken.
        if (position == itemInfo.size()) {
            NearbyInfo ndi = new NearbyInfo(0.0, 0.0, "", iType+"", nextToken, 0, "");
            return ndi;
        }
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
            convertView = inflater.inflate(R.layout.adaptor_nearby, null);
            holder = new ViewHolder();
            holder.mImage = (ImageView) convertView.findViewById(R.id.ivNearby);
            holder.mName = (TextView) convertView.findViewById(R.id.tvNearbyName);
            holder.m5Star = (ImageView) convertView.findViewById(R.id.ivfivestar);
            holder.mAddress = (TextView) convertView.findViewById(R.id.tvNearbyAddress);
            holder.mDistance = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyDistance);
            holder.mLayoutImage = (LinearLayout) convertView.findViewById(R.id.layoutAdaptorNearbyImage);
            holder.mPb = (ProgressBar) convertView.findViewById(R.id.ivNearbyImgProgress);
            holder.mTvMaskInfo = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyMaskInfo);
            holder.mNote = (TextView) convertView.findViewById(R.id.tvNearbyNote);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        String tvName = null;
        // Recycled views keep their previous state, so star and note are reset on every bind.
        holder.m5Star.setVisibility(View.INVISIBLE);
        holder.mNote.setVisibility(View.GONE);
        if (position == itemInfo.size()) {
            if (mLanguage.equals("En")) holder.mName.setText("Show More...");
            else holder.mName.setText("顯示更多...");
            holder.mName.setBackgroundResource(R.drawable.roundcornerformoreitem);
            holder.mAddress.setVisibility(View.GONE);
            holder.mImage.setVisibility(View.GONE);
            holder.mDistance.setVisibility(View.GONE);
            holder.mLayoutImage.setVisibility(View.GONE);
            // Cleared so a pending ShowImageTask for the previous item sees the tag change and
            // leaves this view alone.
            holder.mImage.setTag(null);
        } else {
            holder.mName.setBackgroundResource(R.drawable.roundcornerfornearbyitem);
            holder.mAddress.setVisibility(View.VISIBLE);
            holder.mDistance.setVisibility(View.VISIBLE);
            holder.mImage.setVisibility(View.VISIBLE);
            holder.mLayoutImage.setVisibility(View.VISIBLE);

            NearbyInfo info;
            info = itemInfo.get(position);
            holder.mImage.setTag(info);
            // An empty placeId marks the "not found" message row.
            if (info.placeId.isEmpty()) {
                holder.mName.setBackgroundResource(R.drawable.roundcornerformoreitem);
                holder.mAddress.setVisibility(View.GONE);
                holder.mImage.setVisibility(View.GONE);
                holder.mDistance.setVisibility(View.GONE);
                holder.mLayoutImage.setVisibility(View.GONE);
            }

            double d = GPSDistance.GetDistance(lat, log, info.lat, info.log);

            if (info.placeId.startsWith("trafficcamera")) {
                // For a first city id starting with "sin", traffic camera names are replaced by a
                // Geocoder lookup made while binding. A null or empty result keeps info.name.
                if (Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).startsWith("sin")) {
                    String addr = getAddress(info.lat, info.log);
                    if (addr != null && !addr.isEmpty()) tvName = addr;
                }
            }
            if (tvName == null) holder.mName.setText(info.name);
            else holder.mName.setText(tvName);
            if (!info.placeId.isEmpty()) {
                holder.mDistance.setText(ShowDetailInfo.resolveDisplayUnit(mLanguage, d));
                holder.mName.setSingleLine(true);
            } else {
                holder.mDistance.setText("");
                holder.mName.setSingleLine(false);
            }
            int rating = 0; if (!info.placeId.isEmpty()) rating = (int)Math.round(info.rating);
            if (rating == 5) holder.m5Star.setVisibility(View.VISIBLE);

            //Address
            String[] addr = info.address.split("@@@");
            String addr1 = info.address;
            if (addr.length == 5) addr1 = addr[0];
            // "MASK" addresses pack address@@phone@@adult@@child@@note. Only exactly five fields
            // are parsed; otherwise the count box is blanked.
            if (info.placeId.startsWith("MASK")) {
                //address@@phone@@adult@@child@@note
                String[] maskAddr = info.address.split("@@");
                if (maskAddr.length == 5) {
                    addr1 = "地址:" + maskAddr[0] + "\n電話:" + maskAddr[1];
                    if (mLanguage.equals("En")) addr1 = "Address:" + maskAddr[0] + "\nTel:" + maskAddr[1];
                    holder.mTvMaskInfo.setText("成人:" + maskAddr[2] + "\n兒童:" + maskAddr[3]);
                    if (mLanguage.equals("En")) holder.mTvMaskInfo.setText("Adult:" + maskAddr[2] + "\nChild:" + maskAddr[3]);
                    int c1 = Color.parseColor("#000000");
                    int c2 = Color.parseColor("#FFFFFF");
                    // Compared as exact strings, so only "0" counts as zero. Adult "0" with child
                    // non-zero gives green on black, child "0" gives 55aabb on white, both
                    // non-zero gives blue on white, and both "0" keeps black on white.
                    if (maskAddr[2].equals("0") && !maskAddr[3].equals("0")) {
                        c1 = Color.parseColor("#00ff00");
                        c2 = Color.parseColor("#000000");
                    }
                    else if (!maskAddr[2].equals("0") && maskAddr[3].equals("0")) {
                        c1 = Color.parseColor("#55aabb");
                        c2 = Color.parseColor("#FFFFFF");
                    }
                    else if (!maskAddr[2].equals("0") && !maskAddr[3].equals("0")) {
                        c1 = Color.parseColor("#0000ff");
                        c2 = Color.parseColor("#FFFFFF");
                    }
                    holder.mTvMaskInfo.setBackgroundColor(c1);
                    holder.mTvMaskInfo.setTextColor(c2);
                    // "-" means no note.
                    if (!maskAddr[4].equals("-")) {
                        holder.mNote.setVisibility(View.VISIBLE);
                        holder.mNote.setText(maskAddr[4]);
                        holder.mNote.setTextColor(Color.parseColor("#0000ff"));
                    }
                } else {
                    holder.mTvMaskInfo.setText("");
                }

                // Units are pixels because getDimension already returns pixels.
                holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.abc_text_size_large_material));
                holder.mNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.abc_text_size_large_material));
            }

            String addr2 = addr1;
            if (info.placeId.startsWith("trafficcamera") || info.placeId.startsWith("highwaycamera"))
                addr2 = addr1+"\n"+info.name;
            holder.mAddress.setText(addr2);

            //Image
            if ((info.photoReference.isEmpty() && (info.photoReference.isEmpty() || !info.placeId.startsWith("luggage"))) && !info.placeId.startsWith("speedcamera") && !info.placeId.startsWith("toilet") && !info.placeId.startsWith("parkinglot")) {
                holder.mLayoutImage.setVisibility(View.GONE);
                holder.mPb.setVisibility(View.GONE);
                holder.mImage.setImageResource(R.drawable.noimage256);
            }
            else {
                Bitmap bm = null;
                synchronized (syncKey) {
                    bm = imageQueue.get(info.placeId);
                }
                // Returning here skips the MASK visibility block below.
                if (bm != null) {
                    holder.mPb.setVisibility(View.GONE);
                    holder.mImage.setImageBitmap(bm);
                    return convertView;
                }
                else {
                    holder.mImage.setImageResource(R.drawable.busy);
                    // execute() uses AsyncTask's default serial executor, so rows waiting for
                    // images queue behind each other, each polling for up to 5 s.
                    new ShowImageTask(holder.mImage, holder.mPb).execute(new String[]{info.placeId});
                }
            }
            // MASK rows show the count box in place of an image.
            if (info.placeId.startsWith("MASK")) {
                holder.mLayoutImage.setVisibility(View.VISIBLE);
                holder.mImage.setVisibility(View.GONE);
                holder.mPb.setVisibility(View.GONE);
                holder.mTvMaskInfo.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Picks the image URL by placeId prefix, at 128×128 for Street View. The first test must stay
     * ahead of the plain trafficcamera branch, which would otherwise take tpe/ksn/tch/tan cameras
     * and use photoReference directly.
     */
    static public String getImageUrl(NearbyInfo info) {
        String photoUrl = "";
        if (info.placeId.startsWith("trafficcamera") && Config.cityId != null && Config.cityId.size() > 0 && (Config.cityId.get(0).startsWith("tpe") || Config.cityId.get(0).startsWith("ksn") || Config.cityId.get(0).startsWith("tch") || Config.cityId.get(0).startsWith("tan")))
            photoUrl = StreetViewAPI.getPhotoUrl(128, 128, info.lat, info.log, 0, 0);
        else if (info.placeId.startsWith("highwaycamera"))
            photoUrl = StreetViewAPI.getPhotoUrl(128, 128, info.lat, info.log, 0, 0);
        else if (info.placeId.startsWith("speedcamera") || info.placeId.startsWith("toilet") || info.placeId.startsWith("parkinglot")) {
            photoUrl = StreetViewAPI.getPhotoUrl(128, 128, info.lat, info.log, 0, 0);
        }
        else if (info.placeId.startsWith("trafficcamera")) {
            photoUrl = info.photoReference;
        }
        else if (info.placeId.startsWith("luggage")) {
            photoUrl = info.photoReference;
        }
        else photoUrl = info.getPhotoUrl(128, 128);

        return photoUrl;
    }

    /**
     * Queues only placeIds with no bitmap in imageQueue, so earlier failures (stored null) are
     * retried. Returns at once; the batch runs on its own thread.
     */
    public void downloadItemImage(final ArrayList<NearbyInfo> itemInfo) {
        final HashMap<String, String> placeIdUrlMap = new HashMap<String, String>();
        for(NearbyInfo info : itemInfo) {
            Bitmap bm = null;
            synchronized (syncKey) {
                bm = imageQueue.get(info.placeId);
            }
            if (bm != null) continue;
            else {
                String photoUrl = getImageUrl(info);
                // Duplicate placeIds collapse into a single download.
                placeIdUrlMap.put(info.placeId, photoUrl);
            }
        }
        synchronized (waitObject) {
            // Cleared before the thread starts, so waitDownloadComplete cannot see the flag still
            // true from the previous batch.
            bDownloadComplete = false;
        }
        new DownloadNearbyImageThread(placeIdUrlMap).start();
    }

    /**
     * Runs up to five downloads at once and blocks until all have finished. Returns false if any
     * produced no bitmap; futures that throw are only logged and leave the result unchanged.
     */
    public boolean multiThreadDownloadImage(final HashMap<String, String> placeIdUrlMap) {
        boolean success = true;
        try {
            final ExecutorService service = Executors.newFixedThreadPool(5);
            List < Future<Boolean> > futures = new ArrayList<Future<Boolean>>();
            for (String placeId : placeIdUrlMap.keySet()) {
                String photoUrl = placeIdUrlMap.get(placeId);
                Future<Boolean> future = service.submit(new MyDownloadThread(placeId, photoUrl));
                futures.add(future);
            }
            for (Future<Boolean> future : futures) {
                try {
                    boolean f1 = future.get();
                    success = success && f1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            service.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Reached even when the pool throws, so waiters are released.
        synchronized (waitObject) {
            bDownloadComplete = true;
        }
        return success;
    }

    /**
     * Blocks the caller until the current batch reports completion, with no time limit.
     */
    public void waitDownloadComplete() {
        int sleepTotal = 0;
        while (true) {
            boolean bDownloadCompleteTmp = true;
            synchronized (waitObject) { bDownloadCompleteTmp = bDownloadComplete; }
            if (!bDownloadCompleteTmp) {
                //Wait
                sleepTotal += 20;
                if (sleepTotal > 5000) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            } else {
                System.out.println("*******Download complete...............");
                break;
            }
        }
    }

    /**
     * Stores the result even when it is null, so the key exists afterward. A null or empty URL
     * stores null. Returns whether a bitmap was decoded.
     */
    public class MyDownloadThread implements Callable<Boolean> {
        String placeId;
        String url;
        public MyDownloadThread(String placeId, String url) {
            this.placeId = placeId;
            this.url = url;
        }
        @Override
        public Boolean call() throws Exception {
            Bitmap bm = null;
            try {
                if (url != null && !url.isEmpty()) {
                    InputStream is = new URL(url).openStream();
                    bm = BitmapFactory.decodeStream(is);
                }
                synchronized (syncKey) {
                    if (imageQueue != null) imageQueue.put(placeId, bm);
                }
            } catch (Throwable th) { th.printStackTrace(); }
            if (bm != null) return true;
            else return false;
        }

    };

    /**
     * Keeps the blocking batch download off the thread that called downloadItemImage.
     */
    public class DownloadNearbyImageThread extends Thread {
        HashMap<String, String> placeIdUrlMap;

        public DownloadNearbyImageThread(HashMap<String, String> placeIdUrlMap) {
            this.placeIdUrlMap = placeIdUrlMap;
        }
        @Override
        public void run() {
            multiThreadDownloadImage(placeIdUrlMap);
        }
    }

    public String getAddress(double latitude, double longitude) {
        String result = "";
        try {
            Geocoder geocoder;
            if (mLanguage.equals("En")) geocoder = new Geocoder(context, Locale.ENGLISH);
            else geocoder = new Geocoder(context, Locale.TRADITIONAL_CHINESE);
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                result = address.getAddressLine(0);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Refreshes only the address of rows already present, matched by placeId; entries new in nfi
     * are not added. Any exception, including one from a null nfi, is swallowed.
     */
    public void update(NearbyQueryInfo nfi) {
        try
        {
            HashMap<String, NearbyInfo> hashMap = new HashMap<String, NearbyInfo>();
            ArrayList<NearbyInfo> nfin = nfi.getNearbyInfoList();
            for (int i = 0;i < nfin.size();i++) {
                NearbyInfo infon = nfin.get(i);
                hashMap.put(infon.placeId, infon);
            }
            for (int i = 0;i < itemInfo.size();i++) {
                NearbyInfo info = itemInfo.get(i);
                NearbyInfo infot = hashMap.get(info.placeId);
                if (infot != null) info.address = infot.address;
            }
        }
        catch (Exception ex) {}
    }

}
