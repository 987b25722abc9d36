/*
 * Wraps the top bar in an activity's layout. Its parts are looked up once in the constructor, so
 * the activity's content must already contain R.id.top_bar. Callers then set the title or show the
 * logo in its place, choose whether the return button finishes the activity, and append buttons to
 * the bar's list.
 */
package com.melmedex.ebanhui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;

/**
 * 顶栏控件对象
 */
public class TopBar {
	
	/*关联的Activity*/
	BaseActivity activity;
	
	/*顶栏布局*/
	View topBar;
	
	/*顶栏返回键*/
	ImageView btnReturn;
	/*顶栏标题*/
	TextView title;
	/*顶栏Logo*/
	View logo;
	/*所有按钮*/
	LinearLayout buttonList;
	
	/**
	 * 构造函数
	 * 初始化顶栏控件
	 * @param activity
	 * @param title 标题
	 * @param isCanReturn 是否可以返回
	 */
	public TopBar(BaseActivity activity, String title, boolean isCanReturn) {
		this(activity);
		this.setTitle(title);
		this.setIsCanReturn(isCanReturn);
	}

	/**
	 * 构造函数
	 * 初始化顶栏控件
	 * @param activity
	 */
	public TopBar(BaseActivity activity) {
		this.activity = activity;
		topBar = this.activity.findViewById(R.id.top_bar);
		
		/*取得实例化控件*/
		btnReturn = (ImageView)topBar.findViewById(R.id.top_bar_return);
		title = (TextView)topBar.findViewById(R.id.top_bar_title);
		logo = topBar.findViewById(R.id.top_bar_logo);
		buttonList = (LinearLayout)topBar.findViewById(R.id.top_bar_button_list);
	}
	
	/**
	 * 设置标题
	 * @param titleString 标题
	 */
	public void setTitle(String titleString) {
		// A null title hides the title and shows the logo instead.
		if(titleString != null){
			title.setText(titleString);
			title.setVisibility(View.VISIBLE);
			logo.setVisibility(View.GONE);
		}else{
			title.setVisibility(View.GONE);
			logo.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 设置是否可以返回
	 * @param isCanReturn
	 */
	public void setIsCanReturn(boolean isCanReturn) {
		if(isCanReturn){
			btnReturn.setVisibility(View.VISIBLE);
			// The click finishes the activity that was passed to the constructor.
			btnReturn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}else{
			btnReturn.setVisibility(View.GONE);
			btnReturn.setOnClickListener(null);
		}
	}
	
	/**
	 * Replaces any listener set by setIsCanReturn without changing the button's visibility.
	 */
	public void setOnReturnClick(View.OnClickListener listener) {
			btnReturn.setOnClickListener(listener);
	}
	
	/**
	 * 在按钮列表中添加按钮
	 * @param view 新按钮
	 */
	public void addButton(View view){
		buttonList.addView(view);
	}
	
	/**
	 * 在顶栏中添加简单的字符串按钮
	 * @param activity 父级activity
	 * @param text 按钮值
	 * @param listener 对应监听器
	 */
	public void addSimpleButton(BaseActivity activity, String text, View.OnClickListener listener){
		// Inflated with no parent, then added to the list. Every such button gets id 0, so the tag
		// holding its text is what tells them apart.
		TextView button = (TextView) activity.getLayoutInflater().inflate(R.layout.btn_simple, null);
		button.setText(text);
		button.setTag(text);
		button.setId(0);
		button.setOnClickListener(listener);
		this.buttonList.addView(button);
	}
	
	/**
	 * 取得按钮列表
	 * @return 按钮列表框
	 */
	public View getButtonList(){
		return this.buttonList;
	}
	
}
