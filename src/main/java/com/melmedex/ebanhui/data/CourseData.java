/*
 * Holds one course (cover image URL, fid, name, count, and an item id that marks a purchasable
 * course) and lays courses out three to a row. The adapter's list mixes String entries, drawn as
 * grey section headers, with CourseData arrays, each drawn as one row of three cells in which null
 * slots are collapsed. Cover images come from a local cache keyed by the MD5 of the URL, with a
 * placeholder and a download when the cache misses. Tapping a cell opens a purchase page in
 * WebActivity when the item id is positive, or LearningCatalogActivity for the course's fid
 * otherwise.
 */
package com.melmedex.ebanhui.data;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.activity.BaseActivity;
import com.melmedex.ebanhui.activity.LearningCatalogActivity;
import com.melmedex.ebanhui.activity.WebActivity;
import com.melmedex.ebanhui.http.GetImageFromHttp;
import com.melmedex.ebanhui.util.SettingHelper;

import java.net.URLEncoder;
import java.util.List;

public class CourseData {
	private String face;
	private String fid;
	private String name;
	private String num;
	/**
	 * A positive value marks a course still to be bought; zero or less means the course opens
	 * directly.
	 */
	private int itemId;

	public void setFace(String face) {
		this.face = face;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getFace() {
		return face;
	}

	public String getFid() {
		return fid;
	}

	public String getName() {
		return name;
	}

	public String getNum() {
		return num;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getItemId() {
		return itemId;
	}

	public static class CourseAdapter extends BaseAdapter implements View.OnClickListener {
		/**
		 * Each entry is either a String header or a CourseData array with at least three slots,
		 * null for empty cells; any other type fails the cast in getView.
		 */
		List<Object> lineList;
		BaseActivity activity;

		public CourseAdapter(BaseActivity activity, List<Object> lineList) {
			this.lineList = lineList;
			this.activity = activity;
		}

		public int getCount() {

			return this.lineList.size();
		}

		public Object getItem(int i) {
			return this.lineList.get(i);
		}

		public long getItemId(int i) {

			// The row id is simply the position.
			return i;
		}

		public View getView(int i, View v, ViewGroup vp) {
			View convertView = null;
			Object o = getItem(i);
			// a String entry is a section header, otherwise a row of up to three courses
			if (o instanceof String) {
				TextView titleTV = new TextView(activity);
				titleTV.setBackgroundColor(0xFFECECEC);
				titleTV.setText(o + "");
				titleTV.setPadding(5, 5, 5, 5);

				convertView = titleTV;
			} else {
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_course_list, null);
				// Three cells in a fixed order; the loop below pairs datas[0..2] with them by
				// index.
				View itemViews[] = {
						convertView.findViewById(R.id.item_course_list_item1),
						convertView.findViewById(R.id.item_course_list_item2),
						convertView.findViewById(R.id.item_course_list_item3),
				};
				CourseData datas[] = (CourseData[]) o;
				// Example: a row array {a, b, null} shows a and b and collapses the third cell to
				// zero height.
				for (int ii = 0; ii < 3; ii++) {
					if (datas[ii] == null) {
						itemViews[ii].setVisibility(View.INVISIBLE);
						// This cast requires the cell's parent in item_course_list to be a
						// LinearLayout.
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemViews[ii].getLayoutParams();
						lp.height = 0;
						itemViews[ii].setLayoutParams(lp);
					} else {
						ImageView iv_icon = (ImageView) itemViews[ii].findViewById(R.id.item_course_list_icon);
						TextView tv_name = (TextView) itemViews[ii].findViewById(R.id.item_course_list_name);
						View v_pay_now = itemViews[ii].findViewById(R.id.item_course_list_pay_now);
						if (datas[ii].getItemId() > 0) {
							v_pay_now.setVisibility(View.VISIBLE);
						} else {
							v_pay_now.setVisibility(View.GONE);
						}
						// For example, name "Math" and num "12" give the label "Math(12)".
						String name = datas[ii].getName() + "(" + datas[ii].getNum() + ")";
						String url = datas[ii].getFace();
						// The MD5 of the cover URL is the cache file name, so the same URL always
						// maps to the same file.
						String filename = SettingHelper.MD5(url);
						int density = 72; // 图片密度
						Bitmap bm = SettingHelper.getImageFromFile(activity, filename, density);
						if (bm != null) {
							iv_icon.setImageBitmap(bm);
						} else {
							// Shows the placeholder at the same density, then hands the URL, cache
							// file name and target view to GetImageFromHttp.
							Bitmap defaultBm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.nopic);
							defaultBm.setDensity(density);
							iv_icon.setImageBitmap(defaultBm);
							new GetImageFromHttp(activity, url, true, filename, iv_icon, null, density).execute();
						}
						tv_name.setText(name);
						// The tag carries the CourseData to onClick; this adapter instance is the
						// listener for every cell.
						itemViews[ii].setTag(datas[ii]);
						itemViews[ii].setOnClickListener(this);
					}
				}

			}

			return convertView;
		}

		public void onClick(View v) {
			CourseData data = (CourseData) v.getTag();
			if (data.getItemId() > 0) {
				// The k value from SettingHelper is URL-encoded into the purchase page's query
				// string.
				String url = "https://wap.ebh.net/ibuy/" + data.getItemId() + ".html?k=" + URLEncoder.encode(SettingHelper.getK(activity));
				Intent i = new Intent(activity, WebActivity.class);
				i.putExtra("url", url);
				activity.startActivityForResult(i, 335544320);
			} else {
				// A course that is not for sale opens the catalog screen, with its name as the
				// title and its fid.
				Intent i = new Intent(activity, LearningCatalogActivity.class);
				i.putExtra("title", data.getName());
				i.putExtra("fid", data.getFid());
				activity.startActivity(i);
			}
		}
	}
}
