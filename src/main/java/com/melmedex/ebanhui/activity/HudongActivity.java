/*
 * Lists interactive-classroom entries fetched by a POST of the saved key and room id, and shows an
 * empty view when none come back. Tapping an entry opens the paint screen after a 500 ms delay,
 * passing the image cache path and the entry's image (or resource) URL. When the paint screen
 * returns RESULT_OK, the cache file is read back, decoded and uploaded as a JPEG with the key and
 * the selected entry's icid. A successful upload reloads the list. selectData links the click to
 * the later result.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.data.HudongData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.BottomBar;
import com.melmedex.ebanhui.view.TopBar;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HudongActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    
    TopBar topBar;
    BottomBar bottomBar;
    
    ListView listView;
    View emptyView;
    List<HudongData> dataList;
    HudongData.HudongAdapter adapter;
    
    DoGetHudongList doGetHudongList;
    
    /**
     * Endpoint that receives the drawn answer image.
     */
    final String uploadUrl = "https://i.api.example/iaclassroomlog/upanswer";
    
    /**
     * Set on each click and read in onActivityResult for the icid, so the upload goes to the entry
     * last tapped.
     */
    HudongData selectData;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hudong);
        
        topBar = new TopBar(this, "互动课堂", true);
        
        listView = (ListView) findViewById(R.id.hudong_list);
        emptyView = findViewById(R.id.hudong_list_empty);
        
        dataList = new ArrayList<HudongData>();
        adapter = new HudongData.HudongAdapter(this, dataList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        getData();
    }
    
    public void getData() {
        // Cancels any request still running before starting a new one, so two loads are not left
        // in progress at once.
        if (doGetHudongList != null) {
            doGetHudongList.cancel(true);
            doGetHudongList = null;
        }
        // Clears the rows and notifies at once, so old entries vanish while the new list loads.
        dataList.clear();
        adapter.notifyDataSetChanged();
        
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
        postParams.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(this)));
        doGetHudongList = new DoGetHudongList(this, postParams, "https://i.api.example/iaclassroomlog");
        doGetHudongList.execute();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The entry comes from the clicked row view's tag, not from dataList by position.
        selectData = (HudongData) view.getTag();
        Intent intent = new Intent(this, PaintActivity.class);
        intent.putExtra("type", "hudong");
        intent.putExtra("image_file_path", getImageCacheFile().getPath());
        // The image URL is used when it is non-empty; for an empty string the resource URL is sent
        // instead.
        if (!selectData.getImg().equals("")) {
            intent.putExtra("url", selectData.getImg());
        } else {
            intent.putExtra("url", selectData.getResource());
        }
        onItemClickStart(intent);
    }
    
    // Guards against starting the paint screen twice before a result comes back
    boolean inOnItemClickStart = false;
    public void onItemClickStart(final Intent intent) {
        
        if (!inOnItemClickStart) {
            
            // The start is delayed 500 ms; only the first tap schedules it, because the flag below
            // stays true until a result arrives.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(intent, 0);
                }
            }, 500);
        }
        
        // Set on every call, so further taps are ignored until onActivityResult clears the flag.
        inOnItemClickStart = true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cleared before the result code is checked, so a cancelled paint screen also unblocks
        // further taps.
        inOnItemClickStart = false;
        if (resultCode == RESULT_OK) {
            // Reads back the file whose path was passed to the paint screen as "image_file_path".
            try (FileInputStream in = new FileInputStream(getImageCacheFile().getPath())) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                
                Map<String, String> postParams = new HashMap<String, String>();
                Map<String, byte[]> fileParams = new HashMap<String, byte[]>();
                postParams.put("k", SettingHelper.getK(this));
                postParams.put("icid", selectData.getIcid());
                
                // If decoding fails, the upload still goes out with the form fields and no file
                // part.
                if (bitmap != null)
                    fileParams.put("FileName.jpg", SettingHelper.getBitmapByteArray(bitmap, 100));
                
                HttpHelper.getInstance().upload(this, uploadUrl, postParams, fileParams, new HttpHelper.OnAsyncTaskListener() {
                    
                    @Override
                    public void onSucceed(String result) {
                        // Success reloads the whole list; start, progress and failure callbacks do
                        // nothing.
                        getData();
                    }
                    
                    @Override
                    public void onProgressUpdate(double progress) {
                    }
                    
                    @Override
                    public void onStart() {
                    }
                    
                    @Override
                    public void onFailed(String error) {
                    }
                });
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Parses the response as a JSON array of entries and checks no success flag first; text that
     * is not an array ends in the JSONException catch.
     */
    class DoGetHudongList extends DoHttpPostBase {
        
        public DoGetHudongList(BaseActivity activity, ArrayList<NameValuePair> postParams, String posturl) {
            super(activity, postParams, posturl);
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LOG.D("DoGetHudongList", getResult());
            
            try {
                JSONArray jsonArray = new JSONArray(getResult());
                // An empty array only shows the empty view; a non-empty one hides it, appends one
                // row per element and notifies the adapter once.
                if (jsonArray.length() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        HudongData data = new HudongData();
                        data.setDateline(jsonObject.getString("dateline"));
                        data.setIcid(jsonObject.getString("icid"));
                        data.setImg(jsonObject.getString("img"));
                        data.setNickname(jsonObject.getString("nickname"));
                        data.setRealname(jsonObject.getString("realname"));
                        data.setTitle(jsonObject.getString("title"));
                        data.setUsername(jsonObject.getString("username"));
                        data.setResource(jsonObject.getString("resource"));
                        dataList.add(data);
                    }
                    
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
