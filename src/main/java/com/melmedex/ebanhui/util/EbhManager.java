/*
 * Tracks open BaseActivity instances and the home activity in one lazily created instance, so
 * screens can be finished in bulk: all of them, all but NewHomeActivity entries, or all before
 * clearing HttpHelper state and ending the process.
 */
package com.melmedex.ebanhui.util;

import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.NewHomeActivity;
import com.melmedex.ebanhui.http.HttpHelper;

import java.util.ArrayList;
import java.util.List;

public class EbhManager {

	private static EbhManager instance;

	/**
	 * Duplicates are kept, and remove takes out only the first matching entry.
	 */
	private List<BaseActivity> activityList;
	private NewHomeActivity homeActivity;

	private EbhManager() {
		activityList = new ArrayList<BaseActivity>();
	}

	public static EbhManager getInstance() {
		if (instance == null) {
			instance = new EbhManager();
		}
		return instance;
	}

	public void setHomeActivity(NewHomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	public NewHomeActivity getHomeActivity() {
		return homeActivity;
	}

	public void addActivity(BaseActivity activity) {
		activityList.add(activity);
	}

	public void removeActivity(BaseActivity activity) {
		activityList.remove(activity);
	}

	public void finishActivities() {

		// Each entry is finished, then the list is emptied; homeActivity stays set.
		for (BaseActivity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
	
	public void removeActivities(){
		// Entries to finish are copied out first, so activityList can change while finish runs
		// without disturbing the loop.
		ArrayList<BaseActivity> finishList = new ArrayList<BaseActivity>();
		
		for (BaseActivity activity : activityList) {
			if(!(activity instanceof NewHomeActivity)){
				finishList.add(activity);
			}
		}
		
		for (BaseActivity activity : finishList) {
			activity.finish();
			
		}
	}

	public void exit() {
		ArrayList<BaseActivity> finishList = new ArrayList<BaseActivity>();
		for (BaseActivity activity : activityList) {
			finishList.add(activity);

		}
		for (BaseActivity activity : finishList) {
			activity.finish();
		}

		HttpHelper.getInstance().clearAll();
		// Ends the process at once, so nothing after this call runs.
		System.exit(0);
	}
}
