/*
 * Shows new courseware items fetched by an HTTP POST in a simple list. setData shows the loading
 * indicator, empties the list and starts DoGetNewCourse with the key and room id. When the request
 * ends, onPostExecute hides the loading indicator, parses the JSON array into CatalogData rows and
 * toggles the empty view. Tapping a row whose id is not "0" opens CourswareDetailActivity.
 */
package com.melmedex.ebanhui.view;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.CourswareDetailActivity;
import com.melmedex.ebanhui.data.CatalogData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCourseListView_old extends BasePageView implements AdapterView.OnItemClickListener {

    View emptyView;
    ListView newCourseList;

    List<CatalogData> dataList;
    CatalogData.CatalogAdapter adapter;
    public NewCourseListView_old(BaseActivity activity) {
        super(activity);
        thisView = activity.getLayoutInflater().inflate(R.layout.page_simple_list,null);

        newCourseList = (ListView)thisView.findViewById(R.id.simple_list);
        emptyView = thisView.findViewById(R.id.simple_list_empty);

        newCourseList.setDividerHeight(0);
        dataList = new ArrayList<CatalogData>();
        // The adapter is given this same dataList, so adding to or clearing the list followed by
        // notifyDataSetChanged is how rows reach the screen.
        adapter = new CatalogData.CatalogAdapter(activity,dataList);
        newCourseList.setAdapter(adapter);
        newCourseList.setOnItemClickListener(this);
    }
    public void setData() {
        activity.showLoading(true);
        // Old rows are cleared and the list redrawn before the request, so repeated calls don't
        // stack results.
        dataList.clear();
        adapter.notifyDataSetChanged();
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("k", SettingHelper.getK(activity)));
        nameValuePairs.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(activity)));
        new DoGetNewCourse(activity, nameValuePairs, "https://i.school.example/clist/newcourse").execute();
    }

    /**
     * An inner class, so that when the request ends it can fill the outer dataList, adapter and
     * emptyView directly.
     */
    class DoGetNewCourse extends DoHttpPostBase {

        public DoGetNewCourse(BaseActivity activity, ArrayList<NameValuePair> nameValuePairs, String url) {
            super(activity, nameValuePairs, url);
        }

        /**
         * Runs after the POST completes; getResult() holds the response body, which is expected to
         * be a JSON array.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            NewCourseListView_old.this.activity.showLoading(false);
            try {
                LOG.D("DoGetNewCourse", getResult());
                // A body that is not a JSON array, or a row missing any of the six keys, throws
                // JSONException; that stops parsing and is only printed.
                JSONArray jarray = new JSONArray(getResult());
                // An empty array shows the empty view instead of rows.
                if (jarray.length() != 0) {
                    emptyView.setVisibility(View.GONE);
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jobj = jarray.getJSONObject(i);
                        CatalogData data = new CatalogData();
                        data.setId(jobj.getString("id"));
                        data.setName(jobj.getString("name"));
                        data.setFiletype(jobj.getString("filetype"));
                        data.setDateline(jobj.getString("dateline"));
                        data.setUsername(jobj.getString("username"));
                        data.setFace(jobj.getString("face"));
                        dataList.add(data);
                    }
                    adapter.notifyDataSetChanged();
                }else{
                    emptyView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CatalogData data = dataList.get(position);

        // Rows with id "0" are ignored on tap; any other id opens the detail screen with its
        // title, id and filetype.
        if (!data.getId().equals("0")) {
            Intent intent = new Intent(activity, CourswareDetailActivity.class);
            intent.putExtra("title", data.getName());
            intent.putExtra("id", data.getId());
            intent.putExtra("filetype", data.getFiletype());
            activity.startActivity(intent);
        }
    }
}
