/*
 * Hosts the home screen: a top bar and a bottom bar around one fragment container, where
 * selectFragment swaps in a fragment chosen by a tab index and, for three tabs, by a sub-index
 * held in learningIndex, homeworkIndex or mentoringIndex. Fragments are created on first use and
 * then kept in fields for reuse. Callers change a sub-view through the setXxxIndex methods, which
 * store the index and then reselect the tab. onActivityResult routes results from child screens by
 * request code: it refreshes the current fragment, switches the answering view, or chains the face
 * image editor into a user info reload done by DoGetUserBasic.
 */
package com.melmedex.ebanhui.activity;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.fragment.BaseFragment;
import com.melmedex.ebanhui.fragment.HomeworkFragment;
import com.melmedex.ebanhui.fragment.LearningListFragment;
import com.melmedex.ebanhui.fragment.MentoringFragment;
import com.melmedex.ebanhui.fragment.NewCourseListFragment;
import com.melmedex.ebanhui.fragment.UserCenterFragment;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.EbhManager;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.NewBottomBar;
import com.melmedex.ebanhui.view.TopBar;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitTransaction")
public class NewHomeActivity extends BaseActivity {

	TopBar topBar;
	NewBottomBar bottomBar;
	FragmentTransaction mTransaction;
	/**
	 * The fragment last placed in the container, or null until selectFragment first reaches a
	 * case. It is compared by identity to skip replacing a fragment with itself, and
	 * onActivityResult and onKeyDown read it.
	 */
	BaseFragment currentFragment;
	/**
	 * The instances of each fragment class differ only in the int passed to their constructor, and
	 * each is kept once created, so its state survives tab switches.
	 */
	NewCourseListFragment newCourseListFragment;
	LearningListFragment mineLearningListFragment,allLearningListFragment;
	HomeworkFragment undoneHomeworkFragment,doneHomeworkFragment,unfinishedHomeworkFragment;
	MentoringFragment mineMentoringFragment,allMentoringFragment;
	UserCenterFragment userCenterFragment;

	/**
	 * Sub-view index for each tab, starting at 0; selectFragment handles learning and homework
	 * values 0 to 2 and mentoring values 0 and 1.
	 */
	int learningIndex,homeworkIndex,mentoringIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_home); 
		EbhManager.getInstance().setHomeActivity(this);
		topBar = new TopBar(this, null, false);
		bottomBar = new NewBottomBar(this,topBar);
		// Index 3 is the same number that selectFragment maps to the user center.
		bottomBar.selectItem(3);
		isHomePage=true;
		HttpHelper.getInstance().checkUpdate(this);
	}
	
	/**
	 * A new transaction is begun on every call, but a reused fragment that is already current
	 * returns before commit, so the container is never replaced by itself. Example: tab 1 with
	 * homeworkIndex 2 creates or reuses unfinishedHomeworkFragment, built with 3, sets the
	 * homework title and commits the replace.
	 */
	public void selectFragment(int selectIndex)
	{
		mTransaction = getFragmentManager().beginTransaction();
		switch(selectIndex)
		{
		case 0:
			// A freshly created fragment skips the early-return check, because it cannot already
			// be current.
			if(learningIndex==0){
				if(newCourseListFragment==null)
					newCourseListFragment=new NewCourseListFragment(this);
				else if(currentFragment==newCourseListFragment)
					return;
				currentFragment=newCourseListFragment;
			}
			if(learningIndex==1){
				if(mineLearningListFragment==null)
					mineLearningListFragment=new LearningListFragment(this,0);
				else if(currentFragment==mineLearningListFragment)
					return;
				currentFragment=mineLearningListFragment;
			}
			if(learningIndex==2){
				if(allLearningListFragment==null)
					allLearningListFragment=new LearningListFragment(this,1);
				else if(currentFragment==allLearningListFragment)
					return;
				currentFragment=allLearningListFragment;
			}
			topBar.setTitle("学习课程");
			break;
		case 1:
			if(homeworkIndex==0){
				if(undoneHomeworkFragment==null)
					undoneHomeworkFragment=new HomeworkFragment(this,1);
				else if(currentFragment==undoneHomeworkFragment)
					return;
				currentFragment=undoneHomeworkFragment;
			}
			if(homeworkIndex==1){
				if(doneHomeworkFragment==null)
					doneHomeworkFragment=new HomeworkFragment(this,2);
				else if(currentFragment==doneHomeworkFragment)
					return;
				currentFragment=doneHomeworkFragment;
			}
			if(homeworkIndex==2){
				if(unfinishedHomeworkFragment==null)
					unfinishedHomeworkFragment=new HomeworkFragment(this,3);
				else if(currentFragment==unfinishedHomeworkFragment)
					return;
				currentFragment=unfinishedHomeworkFragment;
			}
			topBar.setTitle("我的作业");
			break;
		case 2:
			if(mentoringIndex==0){
				if(mineMentoringFragment==null)
					mineMentoringFragment=new MentoringFragment(this,1);
				else if(currentFragment==mineMentoringFragment)
					return;
				currentFragment=mineMentoringFragment;
			}
			if(mentoringIndex==1){
				if(allMentoringFragment==null)
					allMentoringFragment=new MentoringFragment(this,0);
				else if(currentFragment==allMentoringFragment)
					return;
				currentFragment=allMentoringFragment;
			}
			topBar.setTitle("互动答疑");
			break;
		case 3:
			if(userCenterFragment==null)
				userCenterFragment=new UserCenterFragment(this);
			else if(currentFragment==userCenterFragment)
				return;
			currentFragment=userCenterFragment;
			topBar.setTitle("个人中心");
			break;
		}

		// replace takes out whatever fragment sits in the container, so only one is shown; the
		// others stay referenced in their fields.
		mTransaction.replace(R.id.home_fragment_contrainer, currentFragment);
		mTransaction.commit();
	
	}
	/**
	 * The index is stored before selectFragment runs, because selectFragment reads it to pick the
	 * fragment.
	 */
	public void setLearningIndex(int i){
		learningIndex=i;
		selectFragment(0);
	}
	public void setHomeworkIndex(int i){
		homeworkIndex=i;
		selectFragment(1);
	}
	public void setMentoringIndex(int i){
		mentoringIndex=i;
		selectFragment(2);
	}
	public void setTopTitle(String title){
		topBar.setTitle(title);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are not RESULT_OK change nothing.
		if(resultCode!=RESULT_OK)
			return;
		switch(requestCode){
		// If the mine-answering list is showing it reloads in place; otherwise
		// setMentoringIndex(0) switches to it, creating it if needed.
		case 285212678:
			if(currentFragment==mineMentoringFragment)
				mineMentoringFragment.onRefresh();
			else
				setMentoringIndex(0);
			break;
		case 301989888:
			// Asks whichever fragment is showing to reload itself.
			currentFragment.refresh();
			break;
		// The face image editor launched by the cases below returns here, so every edit ends in a
		// fresh user info fetch.
		case 318767104:
		{
			// the face image changed: reload the user info
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("k",	SettingHelper.getK(this)));
			new DoGetUserBasic(this, params, "https://i.school.example/info").execute();
		}
			break;
		// The three editor cases all use request code 318767104, so the result lands in the reload
		// case above; they differ only in the ebh_type extra (1, 3 or 2), and only 318767106 also
		// forwards the returned data URI.
		case 318767105:
		{
			Intent i=new Intent(this, FaceImageEditActivity.class);
			i.putExtra("ebh_type", 1);
			startActivityForResult(i, 318767104);
		}
			break;
		case 318767107:
		{
			Intent i=new Intent(this, FaceImageEditActivity.class);
			i.putExtra("ebh_type", 3);
			startActivityForResult(i, 318767104);
		}
			break;
		case 318767106:
		{
			Intent i=new Intent(this, FaceImageEditActivity.class);
			i.putExtra("ebh_type", 2);
			i.setData(data.getData());
			startActivityForResult(i, 318767104);
		}
		break;
		// Only LearningListFragment has setData, so this result is ignored while any other
		// fragment is showing.
		case 335544320:
			if (currentFragment instanceof LearningListFragment) {
				((LearningListFragment)currentFragment).setData();
			}
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		// back returns to the user center first
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& !(currentFragment instanceof UserCenterFragment)) {
			// Keeps the bottom bar highlight in step with the fragment that is about to be shown.
			bottomBar.setSelectedItem(3);
			selectFragment(3);
			result=false;
		}else{
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/**
	 * After the post finishes, reads face from the JSON reply, stores it through SettingHelper and
	 * tells userCenterFragment to update its icon; a reply that is not JSON, or has no face field,
	 * is only logged.
	 */
	class DoGetUserBasic extends DoHttpPostBase
	{
		public DoGetUserBasic(BaseActivity activity,
				ArrayList<NameValuePair> params,String url) {
			super(activity, params,url);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				JSONObject jsonObject = new JSONObject(getResult());
				SettingHelper.setFaceUrl(getActivity(), jsonObject.getString("face"));
				userCenterFragment.startUpdateUserIcon();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
