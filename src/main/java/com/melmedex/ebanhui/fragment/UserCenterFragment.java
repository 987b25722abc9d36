/*
 * Fills a profile page from values kept in SettingHelper: face image, name with an optional
 * nickname, room name, credit and room count. It also wires taps to the screens for notices,
 * comments, timetable, interaction, settings and room choice. onCreateView finds and fills the
 * views and sets the listeners, and onClick dispatches by view id. The face comes from a local
 * file named by the MD5 of its URL, or from a download when that file is missing. For one fixed
 * room id, a dialog offers to open the shop page.
 */
package com.melmedex.ebanhui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.CommentListActivity;
import com.melmedex.ebanhui.activity.HudongActivity;
import com.melmedex.ebanhui.activity.NoticeListActivity;
import com.melmedex.ebanhui.activity.SelectRoomActivity;
import com.melmedex.ebanhui.activity.SettingActivity;
import com.melmedex.ebanhui.activity.WebActivity;
import com.melmedex.ebanhui.http.GetImageFromHttp;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;

import java.net.URLEncoder;

public class UserCenterFragment extends BaseFragment implements
        View.OnClickListener {

    ImageView userIcon;
    TextView userName;
    TextView roomName;
    TextView roomCount;
    TextView credit;
    TextView noticeCount;
    TextView payCount;
    View notice;
    View comment;
    View table;
    View hudong;
    View setting;
    View pay;

    public UserCenterFragment(BaseActivity baseActivity) {
        super(baseActivity);
    }

    // the system re-creates the fragment through this one, after a turn of the screen
    public UserCenterFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.fragment_user_center,
                container, false);

        userIcon = (ImageView) thisView.findViewById(R.id.user_icon);
        userIcon.setOnClickListener(this);
        userName = (TextView) thisView.findViewById(R.id.user_name);
        credit = (TextView) thisView.findViewById(R.id.user_credit);
        payCount = (TextView) thisView.findViewById(R.id.user_pay_count);
        roomCount = (TextView) thisView.findViewById(R.id.user_room_count);
        noticeCount = (TextView) thisView.findViewById(R.id.user_notice_count);
        roomName = (TextView) thisView.findViewById(R.id.user_room_name);

        startUpdateUserIcon();
        userName.setText(SettingHelper.getRealname(getActivity()));
        if (SettingHelper.getNickname(getActivity()) != null
                && !SettingHelper.getNickname(getActivity()).equals("")) {
            // With real name A and nickname B the view reads A(B); a null or empty nickname leaves
            // only the real name.
            userName.setText(userName.getText().toString() + "("
                    + SettingHelper.getNickname(getActivity()) + ")");
        }
        roomName.setText(SettingHelper.getRoomName(getActivity()));
        credit.setText(SettingHelper.getCredit(getActivity()) + "");
        roomCount.setText(SettingHelper.getRoomCount(getActivity()) + "");

        notice = thisView.findViewById(R.id.user_notice);
        comment = thisView.findViewById(R.id.user_comment);
        table = thisView.findViewById(R.id.user_table);

        notice.setOnClickListener(this);
        comment.setOnClickListener(this);
        table.setOnClickListener(this);
        roomName.setOnClickListener(this);

        // The arrow appears only when there is more than one room to choose from, matching the
        // guard in onClick.
        if (SettingHelper.getRoomCount(getActivity()) > 1) {
            roomName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.list_jiantou, 0);
        }

        setting = thisView.findViewById(R.id.user_setting);
        setting.setOnClickListener(this);

        hudong = thisView.findViewById(R.id.user_hudong);
        hudong.setOnClickListener(this);

        pay = thisView.findViewById(R.id.user_pay);
        pay.setOnClickListener(this);

        // The purchase prompt appears every time this view is created while the stored room id
        // equals this value.
        if (SettingHelper.getRoomID(getActivity()).equals("10520")) {
            showPayDialog();
        }
        return thisView;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.user_icon:
                // Asks the base activity for its image picker, using a fixed request code.
                getBaseActivity().showImageSelectDialog(318767104);
                break;
            case R.id.user_setting:
                intent = new Intent(getActivity(), SettingActivity.class);
                // Opens settings and finishes the current activity through startActivityAndFinish.
                getBaseActivity().startActivityAndFinish(intent);
                break;
            case R.id.user_room_name:
                // With a single room the tap does nothing. Otherwise the stored room id is cleared
                // before SelectRoomActivity opens, so a new room has to be chosen.
                if (SettingHelper.getRoomCount(getActivity()) > 1) {
                    SettingHelper.setRoomID(getActivity(), null);
                    intent = new Intent(getActivity(),
                            SelectRoomActivity.class);
                    getBaseActivity().startActivityAndFinish(intent);
                }
                break;
            case R.id.user_notice:
                intent = new Intent(getActivity(), NoticeListActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.user_comment:
                intent = new Intent(getActivity(), CommentListActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.user_table:
                intent = new Intent(getActivity(), WebActivity.class);
                // The timetable page gets rid as is and k URL-encoded, like the other web pages.
                intent.putExtra("url", "https://wap.learning.example/app/calendar.html?rid=" + SettingHelper.getRoomID(getBaseActivity()) + "&k=" + URLEncoder.encode(SettingHelper.getK(getBaseActivity()))
                );
                getActivity().startActivity(intent);
                break;
            case R.id.user_hudong:
                intent = new Intent(getActivity(), HudongActivity.class);
                getActivity().startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * A bitmap found in the cache file is shown at once. When the file lookup returns null, the
     * face URL, the same MD5 file name and the icon view go to GetImageFromHttp, which is started
     * with execute.
     */
    public void startUpdateUserIcon() {
        LOG.D("startUpdateUserIcon", "start");
        String fileName = SettingHelper.MD5(SettingHelper.getFaceUrl(getActivity()));
        Bitmap bitmap = SettingHelper.getImageFromFile(getActivity(),
                fileName, 72);
        if (bitmap != null) {
            userIcon.setImageBitmap(bitmap);
        } else {
            GetImageFromHttp getImageFromHttp = new GetImageFromHttp(
                    getActivity(), SettingHelper.getFaceUrl(getActivity()), true,
                    fileName, userIcon, null, 72);
            getImageFromHttp.execute();
        }
    }

    private void showPayDialog() {
        // Confirm closes the dialog and opens the shop page in WebActivity for a result on the
        // hosting activity; the other button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("您尚未购买任何网校服务，是否购买？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认购买",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("url", "https://wap.learning.example/shop/school.html?k=" + URLEncoder.encode(SettingHelper.getK(getActivity())));
                        getActivity().startActivityForResult(intent, 385875968);
                    }
                });
        builder.setNegativeButton("继续试用",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


}
