/*
 * Builds the user-center page from a layout and fills it with the name, room, credit and room
 * count that SettingHelper holds. It loads the avatar from a local cache, or from the network on a
 * miss, and routes taps on the page's entries to other activities. The constructor does all the
 * wiring and may open a purchase prompt straight away. After that, callers update the badge counts
 * through setNoticeCount and setPayCount, while setData only hides the host's loading indicator.
 */
package com.melmedex.ebanhui.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.CommentListActivity;
import com.melmedex.ebanhui.activity.HudongActivity;
import com.melmedex.ebanhui.activity.NoticeListActivity;
import com.melmedex.ebanhui.activity.SelectRoomActivity;
import com.melmedex.ebanhui.activity.SettingActivity;
import com.melmedex.ebanhui.activity.TableActivity;
import com.melmedex.ebanhui.activity.WebActivity;
import com.melmedex.ebanhui.http.GetImageFromHttp;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;

import java.net.URLEncoder;

public class UserCenterView extends BasePageView implements View.OnClickListener{

	ImageView userIcon;
	TextView userName,credit,payCount,roomCount,noticeCount,roomName;
	View notice,comment,table,setting,hudong,pay;
	/**
	 * 构造方法
	 * @param activity
	 */
	public UserCenterView(BaseActivity activity) {
		super(activity);
		// Inflated with no parent, so whoever attaches thisView decides its layout params.
		thisView = LayoutInflater.from(activity).inflate(R.layout.page_user_center, null);
		userIcon = (ImageView) thisView.findViewById(R.id.user_icon);
		userIcon.setOnClickListener(this);
		userName = (TextView) thisView.findViewById(R.id.user_name);
		credit = (TextView) thisView.findViewById(R.id.user_credit);
		payCount = (TextView) thisView.findViewById(R.id.user_pay_count);
		roomCount = (TextView) thisView.findViewById(R.id.user_room_count);
		noticeCount = (TextView) thisView.findViewById(R.id.user_notice_count);
		roomName = (TextView) thisView.findViewById(R.id.user_room_name);
		// Must stay after userIcon is looked up, because the method either sets the cached bitmap
		// on it or hands it to the downloader.
		startUpdateUserIcon();
		LOG.D(SettingHelper.getFaceUrl(activity));
		userName.setText(SettingHelper.getRealname(activity));
		// The nickname is appended in parentheses only when it is non-null and non-empty, so real
		// name "X" with nickname "Y" shows "X(Y)", and with no nickname it shows just "X".
		if(SettingHelper.getNickname(activity)!=null && !SettingHelper.getNickname(activity).equals("")){
			userName.setText(userName.getText().toString()+"("+SettingHelper.getNickname(activity)+")");
		}
		roomName.setText(SettingHelper.getRoomName(activity));
		// The empty-string concatenation turns the int into text; passing a bare int to setText
		// would make Android treat it as a string resource ID.
		credit.setText(""+SettingHelper.getCredit(activity));
		roomCount.setText(""+SettingHelper.getRoomCount(activity));
		notice = thisView.findViewById(R.id.user_notice);//通知
		comment = thisView.findViewById(R.id.user_comment);//点评
		table = thisView.findViewById(R.id.user_table);//点名册
		
		notice.setOnClickListener(this);
		comment.setOnClickListener(this);
		table.setOnClickListener(this);
		roomName.setOnClickListener(this);
		// The arrow appears only when there is more than one room, which matches the guard in
		// onClick that lets a tap on the room name switch rooms.
		if(SettingHelper.getRoomCount(activity)>1){
			roomName.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.list_jiantou,0);//右边添加图片。
		}
		
		setting = thisView.findViewById(R.id.user_setting);
		setting.setOnClickListener(this);
		hudong = thisView.findViewById(R.id.user_hudong);//互动
		hudong.setOnClickListener(this);
		
		//付费按钮
		pay = thisView.findViewById(R.id.user_pay);
		pay.setOnClickListener(this);
		//试用账号进入时，提示支付
		String roomID = SettingHelper.getRoomID(activity);
		// When the stored room ID equals this fixed value, the purchase dialog opens as soon as
		// the page is built.
		if(roomID.equals("10520")){
			showPayDialog();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; ids without a case fall through and do nothing.
		switch (v.getId()) {
		case R.id.user_icon:
			// Changing the avatar is left to the hosting activity's image-select dialog.
			activity.showImageSelectDialog(318767104);
			break;
		case R.id.user_setting:
			Intent intent = new Intent(activity,SettingActivity.class);
			activity.startActivity(intent);
			// Finishing the host means Back from settings does not return to this page.
			activity.finish();
			break;
		case R.id.user_room_name:
			if(SettingHelper.getRoomCount(activity)>1){
				// The saved room ID is cleared before the selector opens, so a room has to be
				// chosen again; with one room or fewer the tap is ignored.
				SettingHelper.setRoomID(activity, null);
				activity.startActivity(new Intent(activity,SelectRoomActivity.class));
				activity.finish();
			}
			break;
		case R.id.user_notice://通知管理
			activity.startActivity(new Intent(activity,NoticeListActivity.class));
			break;
		case R.id.user_comment://点评
			activity.startActivity(new Intent(activity,CommentListActivity.class));
			break;
		case R.id.user_table://点名册
			activity.startActivity(new Intent(activity,TableActivity.class));
			break;
		case R.id.user_hudong://跳转到互动
			activity.startActivity(new Intent(activity,HudongActivity.class));
			break;
		}
	}

	/**
	 * 设置新通知图标
	 * @param number
	 */
	public void setNoticeCount(int number){
		// Zero hides the badge, and any other value, negatives included, shows it; the text is
		// updated either way.
		if(number == 0)
			noticeCount.setVisibility(View.GONE);
		else
			noticeCount.setVisibility(View.VISIBLE);
		noticeCount.setText(""+number);
	}
	/**
	 * 设置付费数量
	 * @param number
	 */
	public void setPayCount(int number){
		payCount.setText(""+number);
	}

	@Override
	public void setData() {
		activity.showLoading(false);
	}

	/** 
	 * 加载用户头像：优先读取本地缓存，否则从网络下载
	 */  
    public void startUpdateUserIcon() {
    	LOG.D("startUpdateUserIcon","start" );
		// The cache file name is the MD5 of the face URL, so a new URL misses the cache and
		// triggers a download.
		String name = SettingHelper.MD5(SettingHelper.getFaceUrl(activity));
		Bitmap curBitmap = SettingHelper.getImageFromFile(activity, name,72);
		if(curBitmap != null){
			userIcon.setImageBitmap(curBitmap);
		}else{
			// On a cache miss, an async task fetches the URL and fills userIcon; it gets the same
			// name and size arguments as the cache lookup.
			new GetImageFromHttp(activity, SettingHelper.getFaceUrl(activity), true, name,userIcon,null,72).execute();
		}
	}
    
    /**
     * 用户未进行任何付费
     */
    private void showPayDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
		builder.setMessage("您尚未购买任何网校服务，是否购买？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认购买", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(activity,WebActivity.class);
				// The k value is URL-encoded so characters such as & or = cannot break the query
				// string.
				intent.putExtra("url", "https://wap.school-shop.example/shop/school.html?k="+URLEncoder.encode(SettingHelper.getK(activity)));
				// Started for a result, so the host's onActivityResult runs when the web page
				// closes.
				activity.startActivityForResult(intent, 385875968);
			}
		});
		builder.setNegativeButton("继续试用", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
    }
}
