/*
 * Shows a paged catalog list for the "fid" passed in the intent. ListViewHelper drives loading
 * through onRefresh and onGetMore, which set its inUpdate, hasMore and isGettingMore flags and
 * call getData to POST the key, fid and page number. The response handler appends rows, updates
 * hasMore, clears the busy flags and loads the next page at once while the last row is still
 * visible. Tapping an entry opens the courseware detail screen, a "more" row removes itself and
 * loads the next page, and id "0" does nothing.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.data.CatalogData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.ListViewHelper;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.BottomBar;
import com.melmedex.ebanhui.view.TopBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LearningCatalogActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        ListViewHelper.OnListViewUpdateListener {
    
    TopBar topBar;
    BottomBar bottomBar;
    
    ListView catalogList;
    CatalogData.CatalogAdapter adapter;
    List<CatalogData> dataList;
    ListViewHelper listViewHelper;
    /**
     * 1-based page number: onRefresh sets it to 1, each load-more raises it first, and a failed
     * load lowers it again.
     */
    int pageNow;
    
    DoGetCatalogList doGetCatalogList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning_catalog);
        hasLoadingView = true;
        
        String title = getIntent().getStringExtra("title");
        topBar = new TopBar(this, title, true);
        
        bottomBar = new BottomBar(this);
        bottomBar.setCount(null);
        bottomBar.setSelectedItem(0);
        
        catalogList = (ListView) findViewById(R.id.learnling_catalog_list);
        dataList = new ArrayList<CatalogData>();
        adapter = new CatalogData.CatalogAdapter(this, dataList);
        catalogList.setAdapter(adapter);
        catalogList.setOnItemClickListener(this);
        listViewHelper = new ListViewHelper(catalogList, dataList);
        listViewHelper.setOnUpdateListener(this);
        listViewHelper.refresh();
    }
    
    public void getData() {
        // Cancels any request still running, so only one page request is in progress at a time.
        if (doGetCatalogList != null) {
            doGetCatalogList.cancel(true);
            doGetCatalogList = null;
        }
        
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
        postParams.add(new BasicNameValuePair("fid", getIntent().getStringExtra("fid")));
        // Sent as a string, for example "2" for the second page.
        postParams.add(new BasicNameValuePair("page", "" + pageNow));
        doGetCatalogList = new DoGetCatalogList(this, postParams, "https://i.api.example/clist");
        doGetCatalogList.execute();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CatalogData data = dataList.get(position);
        // A "more" row is removed and the next page is requested directly, without the inUpdate
        // check that onGetMore makes.
        if (data.getId().equals("more")) {
            dataList.remove(data);
            ++pageNow;
            getData();
            
        } else {
            // Entries with id "0" ignore the tap; all others open their detail screen with type 0.
            if (!data.getId().equals("0")) {
                Intent intent = new Intent(this, CourswareDetailActivity.class);
                intent.putExtra("title", data.getName());
                intent.putExtra("id", data.getId());
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        }
    }
    
    @Override
    public void onRefresh() {
        // Ignored while a load is in progress; otherwise restarts from page 1 with an empty list
        // and hasMore reset to true.
        if (!listViewHelper.inUpdate) {
            pageNow = 1;
            dataList.clear();
            listViewHelper.inUpdate = true;
            listViewHelper.hasMore = true;
            getData();
        }
    }
    
    @Override
    public void onGetMore() {
        // Loads more only when no load is running and the previous page returned rows.
        if (!listViewHelper.inUpdate) {
            if (listViewHelper.hasMore) {
                pageNow++;
                listViewHelper.inUpdate = true;
                listViewHelper.isGettingMore = true;
                getData();
            }
        }
    }
    
    @Override
    public void finish() {
        // Calls showMessage(null) before closing.
        showMessage(null);
        super.finish();
    }
    
    class DoGetCatalogList extends DoHttpPostBase {
        
        public DoGetCatalogList(BaseActivity activity, ArrayList<NameValuePair> postParams, String posturl) {
            super(activity, postParams, posturl);
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LOG.D("DoGetCatalogList", getResult());
            // An empty page sets hasMore to false, and the "no more" message appears only for
            // load-more, not for a refresh.
            if (isSucceed()) {
                try {
                    JSONArray jsonArray = new JSONArray(getResult());
                    if (jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            CatalogData data = new CatalogData();
                            data.setId(jsonObject.getString("id"));
                            data.setName(jsonObject.getString("name"));
                            data.setFiletype(jsonObject.getString("filetype"));
                            data.setDateline(jsonObject.getString("dateline"));
                            data.setUsername(jsonObject.getString("username"));
                            data.setFace(jsonObject.getString("face"));
                            dataList.add(data);
                        }
                        
                        adapter.notifyDataSetChanged();
                        listViewHelper.hasMore = true;
                    } else {
                        listViewHelper.hasMore = false;
                        if (listViewHelper.isGettingMore)
                            showMessage("没有更多");
                    }
                } catch (JSONException e) {
                    LOG.D(e.getMessage());
                }
                // Reset after parsing, even after a JSON error, so the next refresh or load-more
                // is allowed.
                listViewHelper.inUpdate = false;
                listViewHelper.isGettingMore = false;
                // Load the next page right away if the list doesn't fill the screen
                if (listViewHelper.hasMore)
                    catalogList.post(new Runnable() {
                        @Override
                        public void run() {
                            // With 10 rows and position 9 as the last visible one, the list does
                            // not fill the screen, so the next page is requested.
                            if (catalogList.getLastVisiblePosition() == dataList.size() - 1)
                                listViewHelper.getMore();
                        }
                    });
            } else {
                // the failed page is asked for again on the next load-more
                if (listViewHelper.isGettingMore)
                    pageNow--;
                // Clearing the flags lets the user retry; the notify redraws the rows already
                // held.
                listViewHelper.inUpdate = false;
                listViewHelper.isGettingMore = false;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
