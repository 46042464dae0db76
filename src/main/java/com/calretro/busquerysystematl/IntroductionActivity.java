package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.adaptor.AdaptorIntroduction;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentQuery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class IntroductionActivity extends Activity {
    Context mContext;
    String mDMResponse;
    String mCopyRight;
    String mLanguage;
    ListView lvDetailInfo;

    ArrayList<String> recentQuery;
    ArrayList<Integer> recentQueryIndex;
    int mClickIntroCount;// 點介紹上方的次數

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);

        // 顯示左上角圖示
        getActionBar().setBackgroundDrawable(
                new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(
                new ColorDrawable(getResources().getColor(
                        android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;
        lvDetailInfo = (ListView) findViewById(R.id.lvIntroductionDetailInfo);
        Intent it = getIntent();
        mDMResponse = it.getStringExtra("DMResponse");
        mCopyRight = it.getStringExtra("CopyRightD");
        mLanguage = it.getStringExtra("Language");
        if (mLanguage == null)
            mLanguage = "Zh_tw";
        mClickIntroCount = 0;
        recentQuery = RecentQuery.readRecentQuery();
        showIntroduction();
    }

    /**
     * Action bar的返回鍵按下時回傳取消結果並結束
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:// Action bar的icon按下後
                Intent it = new Intent();
                setResult(Activity.RESULT_CANCELED, it);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 結束時回傳取消結果
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent it = new Intent();
        setResult(Activity.RESULT_CANCELED, it);
    }

    // 選擇最近查詢過的某一筆查詢
    AdapterView.OnItemClickListener lvclickRecentQuery = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                long l) {
            // Only consecutive taps on row 0 count; any other row resets the count. The toast
            // fires on exactly the seventh tap, because later taps move past 7.
            if (i == 0) {
                mClickIntroCount++;
                if (mClickIntroCount == 7) {// 點七次關閉廣告
                    Config.SHOWADS = false;
                    ToastCompat.makeText(mContext,
                            Translation.translation("BINGO!"), Toast.LENGTH_SHORT).show();
                }
            } else
                mClickIntroCount = 0;
            if (recentQueryIndex.contains(i)) {
                TextView txtSelectString = ((TextView) view
                        .findViewById(R.id.tvAdaptorIntroductionMainText));
                // The returned query is whatever text the adapter rendered in the row, not the raw
                // recentQuery entry.
                String selectString = txtSelectString.getText().toString();
                Intent it = new Intent();
                it.putExtra("query", selectString);
                setResult(Activity.RESULT_OK, it);
                finish();
            }
        }
    };

    /* 讀取檔案 */
    public ArrayList<String> readFile(InputStream fis) {
        ArrayList<String> temp = new ArrayList<>();
        try {
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            while ((line = br.readLine()) != null)
                if (!line.isEmpty())
                    temp.add(line);
            br.close();
            fis.close();
        } catch (IOException e) {
        }
        return temp;
    }

    public void showIntroduction() {
        getActionBar().setTitle(getResources().getString(R.string.app_name));
        ArrayList<String> alIntro = new ArrayList<>();// 顯示的內容
        recentQueryIndex = new ArrayList<>();
        String[] lsIntro = null;
        if (mCopyRight != null) {// raw
            ArrayList<String> cityTest = null;
            try {
                // The data source of the first configured city takes precedence. An empty cityId
                // list or a failed lookup is caught and falls back to the raw resource.
                String temp = BusQueryFacade.getDataSource(Config.cityId.get(0));
                if(temp != null && !temp.trim().isEmpty()) {
                    String[] cityTestS = temp.split("\n");
                    cityTest = new ArrayList<>();
                    for (int i = 0; i < cityTestS.length; i++)
                        cityTest.add(cityTestS[i]);
                }
            } catch (Exception ignored) {
            }
            try {
                if(cityTest == null)
                    cityTest = readFile(getResources().openRawResource(getResources().getIdentifier(mCopyRight, "raw", getPackageName())));
                if(cityTest != null)
                    alIntro.addAll(cityTest);
                ArrayList<String> dbInfoList = Config.getDBInfo();
                if(dbInfoList != null && dbInfoList.size() > 0) {
                    if(mLanguage.toLowerCase().contains("en"))
                        alIntro.add("RouteInfo:");
                    else
                        alIntro.add("路線資料:");
                    alIntro.addAll(dbInfoList);
                }
                alIntro.add((Translation.translation(mLanguage, "連線伺服器主機: ", "Server: ")) + RecentFilterNearStopHint.readRecentMode(41));
                if (Config.configString != null && !Config.configString.isEmpty())
                    alIntro.add("設定:" + Config.configString);
            } catch (Exception ignored) {
            }
        } else {
            String fileName = Config.introFile;
            lsIntro = FileUtil.readLine(fileName);
            if (mDMResponse != null) {
                String trans;
                trans = Translation.translation(mDMResponse);
                alIntro.add(trans);
                alIntro.add("");
            }
            // Recent queries are listed only when there is no DM response, so the header is
            // guaranteed to be row 0.
            if (!mLanguage.equals("En") && mDMResponse == null && recentQuery.size() > 0) {// 顯示最近的使用情況
                alIntro.add("[H]最近常用查詢句(可直接點選):");
                for (int i = 0; i < recentQuery.size(); i++)
                    alIntro.add("[R]" + recentQuery.get(i));
                // This starts at 1 to skip the header. For example, 3 recent queries give
                // clickable rows 1, 2 and 3.
                for (int i = 1; i < alIntro.size(); i++)
                    recentQueryIndex.add(i);
                alIntro.add("");
            }
            if (!mLanguage.equals("En") && lsIntro != null)
                alIntro.addAll(Arrays.asList(lsIntro));
        }
        AdaptorIntroduction adaptor = new AdaptorIntroduction(this, alIntro);
        adaptor.setIsCopyRight(mCopyRight != null);
        lvDetailInfo.setAdapter(adaptor);
        lvDetailInfo.setOnItemClickListener(lvclickRecentQuery);
        lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvDetailInfo.setItemsCanFocus(true);
    }

}
