/*
 * Main screen: a ViewPager holds four prebuilt page views, and a BottomBar selects pages and calls
 * refresh for the chosen index. Refresh reloads that page's data, and index 3 also posts for badge
 * counts, guarded so that only one count request runs at a time. onActivityResult routes results
 * by request code, either to the page views or to FaceImageEditActivity with a matching source
 * type. A successful edit then triggers a user info fetch that updates the face URL and the user
 * icon. Back from any page other than 3 jumps to page 3 instead of leaving.
 */
package com.melmedex.ebanhui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.http.HttpHelper;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.BottomBar;
import com.melmedex.ebanhui.view.HomeworkView;
import com.melmedex.ebanhui.view.LearningView;
import com.melmedex.ebanhui.view.MentoringView;
import com.melmedex.ebanhui.view.TopBar;
import com.melmedex.ebanhui.view.UserCenterView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
	
	HomeworkView homeworkView;
	MentoringView mentoringView;
	LearningView learningView;
	UserCenterView userCenter;
	BottomBar bottomBar;
	ViewPager homePager;
	TopBar topBar;
    /**
     * The list order fixes the page indexes that refresh, setPageView and onKeyDown use: 0
     * learning, 1 homework, 2 mentoring, 3 user center.
     */
    List<View> pageList;
    /**
     * True while a DoGetCount request is running; its onPostExecute clears it even when parsing
     * fails.
     */
    boolean isGettingCount;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        hasLoadingView = true;
        homePager = (ViewPager)findViewById(R.id.home_view_pager);
        topBar = new TopBar(this, null, false);
		userCenter = new UserCenterView(this);
		mentoringView = new MentoringView(this);
		homeworkView = new HomeworkView(this);
		learningView = new LearningView(this);
        pageList = new ArrayList<View>();
        pageList.add(learningView.getView());
        pageList.add(homeworkView.getView());
        pageList.add(mentoringView.getView());
        pageList.add(userCenter.getView());
        // The pages are built once and reused: instantiateItem adds the stored view and returns it
        // as its key, isViewFromObject compares identity, and destroyItem removes the same view by
        // position, so page state survives paging.
        homePager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return pageList.size();
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = pageList.get(position);
				container.addView(v);
				return v;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(pageList.get(position));
			}
		});
		bottomBar = new BottomBar(this, homePager,topBar) {

			@Override
			public void refresh(int index) {
				showLoading(false);
				showMessage(null);
				switch (index) {
				case 0:
					learningView.setData();
					break;
				case 1:
					homeworkView.setData();
					break;
				case 2:
					mentoringView.setData();
					break;
				case 3:
				    // Skips a new count request while one is still pending, so quickly reselecting
				    // page 3 does not stack requests.
				    if (isGettingCount) {
				        break;
                    }
				    isGettingCount = true;
				    ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
                    list.add(new BasicNameValuePair("k", SettingHelper.getK(HomeActivity.this)));
                    list.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(HomeActivity.this)));
                    list.add(new BasicNameValuePair("type", "0"));
                    new DoGetCount(HomeActivity.this, list, "https://api.learning.example/count").execute();
				    break;
				}
			}
		};
		// The screen opens on the user center page.
		setPageView(3);
		userCenter.startUpdateUserIcon();
		isGettingCount = false;
		isHomePage = true;
		// Asks HttpHelper for an update check only while SettingHelper.hasCheckApkUpdate is false.
		if (!SettingHelper.hasCheckApkUpdate) {
            HttpHelper.getInstance().checkUpdate(this);
        }
    }
    
    public void setPageView(int position) {
    	bottomBar.selectItem(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Canceled or failed results are ignored for every request code, including a canceled face
        // edit.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // These six codes are passed on unchanged to mentoringView.forResult, which receives
            // the code so it can tell them apart.
            case 0x11000001:
            case 0x11000002:
            case 0x11000003:
            case 0x11000004:
            case 0x11000005:
            case 0x11000006:
                mentoringView.forResult(intent, requestCode);
                break;
            case 0x12000000:
                homeworkView.setData();
                break;
            case 0x13000000:
                //头像编辑完成，重新获取用户信息
                ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
                new DoGetUserBasic(this, list, "https://api.learning.example/info").execute();
                break;
            // Each image source restarts the editor with its own ebh_type, 1, 2 or 3; only type 2
            // passes the returned data URI. All three use 0x13000000, so a completed edit reaches
            // the user info fetch above.
            case 0x13000001:
                Intent cameraEditIntent = new Intent(this, FaceImageEditActivity.class);
                cameraEditIntent.putExtra("ebh_type", 1);
                startActivityForResult(cameraEditIntent, 0x13000000);
                break;
            case 0x13000002:
                Intent galleryEditIntent = new Intent(this, FaceImageEditActivity.class);
                galleryEditIntent.putExtra("ebh_type", 2);
                galleryEditIntent.setData(intent.getData());
                startActivityForResult(galleryEditIntent, 0x13000000);
                break;
            case 0x13000003:
                Intent paintEditIntent = new Intent(this, FaceImageEditActivity.class);
                paintEditIntent.putExtra("ebh_type", 3);
                startActivityForResult(paintEditIntent, 0x13000000);
                break;
            case 0x14000000:
                learningView.resetData();
                break;
            case 0x17000000:
                showLogoutDialog();
                break;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the first, non-repeated back press is handled here.
    if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(homePager.getCurrentItem()!=3){
            	// Switches to page 3 without passing the key to super, so this press does not
            	// close the activity.
            	homePager.setCurrentItem(3);
            	return false;
            }else {
				return  super.onKeyDown(keyCode, event);
			}
        }else {
            return super.onKeyDown(keyCode, event);
        }    
    }
    
    /**
     * The positive button opens LoginActivity and finishes this screen; the negative button only
     * dismisses the dialog.
     */
    private void showLogoutDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("您已成功购买，重新登录后生效！");
    	builder.setTitle("提示");
    	builder.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
            	Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
			}
		});
    	
    	builder.setNegativeButton("继续试用", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	Dialog dialog = builder.create();
    	dialog.show();
	}
    
    class DoGetCount extends DoHttpPostBase {

        public DoGetCount(BaseActivity activity,
                ArrayList<NameValuePair> valuePairs, String url) {
            super(activity, valuePairs, url);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // If any of the five keys is missing, getInt throws before any count is applied,
                // so the badges keep their old values.
                JSONObject object = new JSONObject(getResult());
                int courseCount = object.getInt("coursecount");
                int examCount = object.getInt("examcount");
                int askCount = object.getInt("askcount");
                int noticeCount = object.getInt("noticecount");
                int payCount = object.getInt("paycount");
                // The fourth bottom tab always gets 0, while the notice and pay counts are shown
                // inside the user center instead.
                bottomBar.setCount(new int[]{courseCount,examCount,askCount,0});
                userCenter.setNoticeCount(noticeCount);
                userCenter.setPayCount(payCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            isGettingCount = false;
        }
    }
    
    class DoGetUserBasic extends DoHttpPostBase {
        
        public DoGetUserBasic(BaseActivity activity,
                ArrayList<NameValuePair> valuePairs, String url) {
            super(activity, valuePairs, url);
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                JSONObject object = new JSONObject(getResult());
                // The icon refresh starts only after the new face URL is stored; a missing "face"
                // key skips both.
                SettingHelper.setFaceUrl(getActivity(), object.getString("face"));
                userCenter.startUpdateUserIcon();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
}
