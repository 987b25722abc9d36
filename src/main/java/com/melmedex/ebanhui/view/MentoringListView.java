/*
 * Shows one paged list of mentoring questions for a given type code, fetched page by page from the
 * server, and opens a detail screen for a tapped row. ListViewHelper drives paging by calling
 * onRefresh and onGetMore. Both set its inUpdate flag and call getData, which starts a
 * DoGetMentoringList task. That task's onPostExecute parses the JSON array into dataList, notifies
 * the adapter and clears the helper's flags. dataList is one list shared by the adapter, the
 * helper and the task.
 */
package com.melmedex.ebanhui.view;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.MentoringDetailActivity;
import com.melmedex.ebanhui.data.MentoringData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.ListViewHelper;
import com.melmedex.ebanhui.util.SettingHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MentoringListView extends BasePageView implements AdapterView.OnItemClickListener, ListViewHelper.OnListViewUpdateListener{
	
	
	ListView mentoringList;
	/**
	 * Backing list of the adapter and the helper; the task appends each page's rows and onRefresh
	 * empties it, so a clicked position is looked up here directly.
	 */
	List<MentoringData> dataList;
	
	
	LayoutAnimationController controller;
	
	OnListEmptyListener emptyListener;
	
	/**
	 * Page sent to the server: onRefresh resets it to 1 and onGetMore increments it before each
	 * request.
	 */
	int pageNow;
	/**
	 * Sent unchanged as the request's type parameter; MentoringView builds one list with 1 and one
	 * with 0.
	 */
	int type;
	
	ListViewHelper listViewHelper;
	
	MentoringData.MentoringAdapter adapter;
	
	/**
	 * Kept so getData can cancel a running request before starting the next.
	 */
	DoGetMentoringList doGetMentoringList;
	
	
	/**
	 * Made visible when a first page comes back empty, and hidden as soon as any rows arrive.
	 */
	View emptyView;
	
	
	public MentoringListView(BaseActivity activity, int type, OnListEmptyListener emptyListener) {
		super(activity);
		this.type = type;
		thisView = activity.getLayoutInflater().inflate(R.layout.page_simple_list, null);
		mentoringList = (ListView) thisView.findViewById(R.id.simple_list);
		emptyView = thisView.findViewById(R.id.simple_list_empty);

		dataList = new ArrayList<MentoringData>();
		adapter = new MentoringData.MentoringAdapter(activity, dataList);
		mentoringList.setAdapter(adapter);
		mentoringList.setOnItemClickListener(this);
		
		listViewHelper = new ListViewHelper(mentoringList,dataList);
		listViewHelper.setOnUpdateListener(this);
		
		this.emptyListener = emptyListener;
		
		AnimationSet set = new AnimationSet(false);
		// Each row slides in from 1200 pixels to the right over 400 ms; the controller delay of 1f
		// starts each child one full duration after the previous, so row index 2 starts at 800 ms.
		Animation animation = new TranslateAnimation(1200, 0, 0, 0);
	    animation.setDuration(400);
	    set.addAnimation(animation);
	    controller = new LayoutAnimationController(set, 1f);
	    mentoringList.setLayoutAnimation(controller);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The question id is the only value passed to the detail screen.
		String qid = dataList.get(position).getQid();
		Intent intent = new Intent(activity, MentoringDetailActivity.class);
		intent.putExtra("qid", qid);
		activity.startActivity(intent);
		
	}
	

	@Override
	public void setData() {
		// A refresh is requested from the helper only while no request is running, so repeated
		// page switches don't stack requests.
		if(!listViewHelper.inUpdate){
			listViewHelper.refresh();
		}
		
	}

	/**
	 * Starts over at page 1: dataList is emptied first so the reply replaces the rows instead of
	 * appending, and hasMore is reset so paging works again after an earlier empty page.
	 */
	public void onRefresh() {
		if(!listViewHelper.inUpdate){
			pageNow = 1;
			dataList.clear();
			listViewHelper.inUpdate = true;
			listViewHelper.hasMore = true;
			getData();
		}
		
		
	}

	/**
	 * Fetches the next page only when idle and the last reply had rows; isGettingMore makes an
	 * empty reply show a message instead of the empty view.
	 */
	public void onGetMore() {
		if(!listViewHelper.inUpdate && listViewHelper.hasMore){
			pageNow++;
			listViewHelper.inUpdate = true;
			listViewHelper.isGettingMore = true;
			getData();
		}
		
		
	}


	public void getData() {

		// Any earlier task is cancelled and dropped before a new one is made.
		if (doGetMentoringList != null) {
			doGetMentoringList.cancel(true);
			doGetMentoringList = null;
		}
		
		// Stops the slide-in animation in progress before rows change.
		mentoringList.getLayoutAnimation().getAnimation().cancel();

		ArrayList<NameValuePair> ps = new ArrayList<NameValuePair>();
		ps.add(new BasicNameValuePair("k", SettingHelper.getK(activity)));
		ps.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(activity)));
		// Page and type are sent as decimal strings.
		ps.add(new BasicNameValuePair("page", ""+pageNow));
		ps.add(new BasicNameValuePair("type", ""+type));
		
		doGetMentoringList = new DoGetMentoringList(activity, ps, "https://i.service.example/ask");
		doGetMentoringList.execute();
	}
	

	
	/**
	 * Loads one page; the result is read in onPostExecute through getResult and isSucceed from
	 * DoHttpPostBase.
	 */
	class DoGetMentoringList extends DoHttpPostBase{

		public DoGetMentoringList(BaseActivity activity,
				ArrayList<NameValuePair> ps, String url) {
			super(activity, ps, url);
		
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LOG.D("JSONException", getResult());
			if(isSucceed()){
				try {
					JSONArray array = new JSONArray(getResult());
					// An empty array ends paging; for a follow-up page it only shows a message,
					// for a first page it shows the empty view.
					if(array.length() == 0){
						listViewHelper.hasMore = false;
						if(listViewHelper.isGettingMore){
							activity.showMessage("没有更多");
						}
						else{

							emptyView.setVisibility(View.VISIBLE);
							// Fires at most once: the listener is nulled after the first call, so
							// later empty refreshes don't switch pages again.
							if(emptyListener != null){
								emptyListener.onEmpty();
								emptyListener = null;
							}

						}
					}
					else{
						emptyView.setVisibility(View.GONE);
						JSONObject object;
						for(int i = 0; i < array.length(); i++){
							object = array.getJSONObject(i);
							MentoringData menData = new MentoringData();
							menData.setQid(object.getString("qid"));
							menData.setTitle(object.getString("title"));
							menData.setAuthor(object.getString("author"));
							menData.setCatname(object.getString("catname"));
							menData.setDate(object.getString("date"));
							menData.setAnswerdate(object.getString("answerdate"));
							menData.setAnswercount(object.getString("answercount"));
							// hasbest is an integer flag; only 1 counts as true.
							menData.setHasbest(object.getInt("hasbest") == 1);
							menData.setFace(object.getString("face"));
							dataList.add(menData);
						}
						adapter.notifyDataSetChanged();
						// Any non-empty page keeps paging open, so the end is only found by one
						// more request that returns nothing.
						listViewHelper.hasMore = true;
	
					}
				} catch (JSONException e) {
					// A reply that is not a JSON array is shown to the user as is and stops
					// paging.
					activity.showMessage(getResult());
					listViewHelper.hasMore = false;
				}
				// Flags are cleared on every successful reply, parsed or not, so the next refresh
				// or get-more can run.
				listViewHelper.inUpdate = false;
				listViewHelper.isGettingMore = false;
				if(listViewHelper.hasMore){
					// Posted so it runs after the list lays out the new rows: if the last row is
					// visible, for example 5 rows with last visible position 4, the screen isn't
					// full yet and the next page is fetched at once.
					mentoringList.post(new Runnable() {
						
						public void run() {
							if(mentoringList.getLastVisiblePosition() == dataList.size() - 1){
								listViewHelper.getMore();
							}
							
						}
					});
				}
				
			}
			else{
				// On a failed request the flags are still cleared, so a later refresh or get-more
				// is not blocked.
				adapter.notifyDataSetChanged();
				listViewHelper.inUpdate = false;
				listViewHelper.isGettingMore = false;
			}
		}
		
	}
	
	/**
	 * Callback for a first page that comes back empty.
	 */
	public abstract static class OnListEmptyListener{
		public abstract void onEmpty();
	}

}
