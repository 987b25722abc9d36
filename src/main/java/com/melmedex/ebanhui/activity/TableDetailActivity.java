/*
 * Shows a date-ranged list of courseware, homework or mentoring items for the current room, with
 * three tabs to switch between them. onCreate wires the views, then check maps the intent's "type"
 * extra to a tab index, selectTab restyles the tabs, and setData cancels any running request and
 * posts the begin and end dates with stored credentials to that tab's endpoint. Each inner request
 * class parses the JSON array in onPostExecute into data objects and sets the matching adapter, or
 * reveals the empty view. A pop-up month calendar built by showDate fills whichever date field
 * dateViewId names, and only the search button or a tab change reloads the list.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.data.CoursewareData;
import com.melmedex.ebanhui.data.HomeworkData;
import com.melmedex.ebanhui.data.MentoringData;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.TopBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableDetailActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/** 当前页面类型 0为课件,1为作业,2为辅导 */
	int type;

	/**
	 * The three tab labels, indexed like type, so selectTab can highlight the one at index type.
	 */
	TextView[] tabViewArray;
	TextView calenderTopText;
	ListView dataListView;
	TopBar topBar;
	/** 开始和结束日期 */
	TextView dateBegin, dateEnd;

	/**
	 * Each list is replaced by a new one on every non-empty, well-formed response for its type and
	 * then handed to that type's adapter.
	 */
	List<CoursewareData> coursewareDataList;
	List<HomeworkData> homeworkDataList;
	List<MentoringData> mentoringDataList;

	/**
	 * The request in flight, kept so setData can cancel it before starting another; otherwise a
	 * slow earlier response could fill the list for a tab that is no longer selected.
	 */
	DoHttpPostBase httpPostBase;
	/**
	 * A dash-separated date string as read by getDateIntArray; it holds the date last opened or
	 * picked, and showDate highlights the day equal to it.
	 */
	String dateNow;
	/**
	 * Year and month on screen in the calendar, set by showDate and stepped by the arrow buttons.
	 */
	int yearNow, monthNow;
	/**
	 * Which field a picked day goes into: 1 for the begin date, 2 for the end date, set when the
	 * calendar is opened.
	 */
	int dateViewId;

	View emptyView, btnSearch;
	View calenderLeft, calenderRight, calenderShowView;

	/**
	 * Cache of the 42 day cells (6 rows × 7 days), filled on the first showDate, because each
	 * cell's id is then changed to 1 and could no longer be found by its layout id.
	 */
	TextView[] dayViewArray;

	// 对应的日历控件id
	int[] weekRowId = { R.id.week0, R.id.week1, R.id.week2, R.id.week3,
			R.id.week4, R.id.week5 };
	// 日历每行对应日期控件的id
	int[] weekDayId = { R.id.week_day0, R.id.week_day1, R.id.week_day2,
			R.id.week_day3, R.id.week_day4, R.id.week_day5, R.id.week_day6 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table_detail);
		// Both date fields start at the date passed in extra "d", so the first query covers a
		// single day.
		dateNow = getIntent().getStringExtra("d");

		dateBegin = (TextView) findViewById(R.id.table_detail_date_begin);
		dateEnd = (TextView) findViewById(R.id.table_detail_date_end);
		dateBegin.setText(dateNow);
		dateEnd.setText(dateNow);
		dateBegin.setOnClickListener(this);
		dateEnd.setOnClickListener(this);

		topBar = new TopBar(this, "学习表", true);

		tabViewArray = new TextView[3];
		tabViewArray[0] = (TextView) findViewById(R.id.table_tab1);
		tabViewArray[1] = (TextView) findViewById(R.id.table_tab2);
		tabViewArray[2] = (TextView) findViewById(R.id.table_tab3);
		for (TextView tabView : tabViewArray) {
			tabView.setOnClickListener(this);
		}

		btnSearch = findViewById(R.id.table_detail_search);
		btnSearch.setOnClickListener(this);

		calenderLeft = findViewById(R.id.calendar_month_left);
		calenderRight = findViewById(R.id.calendar_month_right);
		calenderLeft.setOnClickListener(this);
		calenderRight.setOnClickListener(this);

		calenderTopText = (TextView) findViewById(R.id.calendar_top_text);
		calenderShowView = findViewById(R.id.table_detail_calendar_show);
		// The calendar stays hidden until a date field is tapped; tapping the overlay itself hides
		// it again.
		calenderShowView.setVisibility(View.GONE);
		calenderShowView.setOnClickListener(this);

		dataListView = (ListView) findViewById(R.id.simple_list);
		dataListView.setOnItemClickListener(this);
		emptyView = findViewById(R.id.simple_list_empty);

		// Runs only after every view is found, because it leads straight to setData, which reads
		// the date fields and the list view.
		check();
	}

	/**
	 * Maps "l", "e" and "a" to 0, 1 and 2; any other value leaves type as it was (0 on first use).
	 */
	public void check() {
		// 传值,l代表课件,e代表作业,a代表辅导
		String sType = getIntent().getStringExtra("type");
		if (sType.equals("l")) {
			type = 0;
		}
		if (sType.equals("e")) {
			type = 1;
		}
		if (sType.equals("a")) {
			type = 2;
		}
		selectTab();
	}

	/**
	 * 主要用来根据type来选中TAB
	 */
	public void selectTab() {
		// Selected tab gets a transparent background and blue text, the others white with grey
		// text.
		for (int i = 0; i < 3; i++) {
			if (i == type) {
				tabViewArray[i].setBackgroundColor(Color.TRANSPARENT);
				tabViewArray[i].setTextColor(Color.parseColor("#419BE4"));
			} else {
				tabViewArray[i].setBackgroundColor(Color.WHITE);
				tabViewArray[i].setTextColor(Color.parseColor("#969696"));
			}
		}
		setData();
	}

	/**
	 * Shows the loading state, then starts a request; the loading state is turned off only in the
	 * matching onPostExecute.
	 */
	public void setData() {
		showLoading(true);
		// cancel(true) stops the earlier task so its onPostExecute does not run over the new tab's
		// list.
		if (httpPostBase != null) {
			httpPostBase.cancel(true);
			httpPostBase = null;
		}
		LOG.D("TableDetailActivity", "start getting data");

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The query reads the text fields, so a date picked in the calendar takes effect only on
		// the next search or tab change.
		String begindate = dateBegin.getText().toString();
		String enddate = dateEnd.getText().toString();

		params.add(new BasicNameValuePair("begindate", begindate));
		params.add(new BasicNameValuePair("enddate", enddate));
		params.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
		params.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(this)));
		// Clears old rows and the empty view so the previous tab's results do not show while the
		// new request runs.
		dataListView.setAdapter(null);
		emptyView.setVisibility(View.GONE);
		switch (type) {
		case 0:
			httpPostBase = new DoGetCoursewareList(this, params,
					"https://i.school.example/clog");
			break;

		case 1:
			// Homework and mentoring requests add type=2; the courseware request sends only dates,
			// k and rid.
			params.add(new BasicNameValuePair("type", "2"));

			httpPostBase = new DoGetHomeworkList(this, params,
					"https://i.school.example/exam");
			break;
		case 2:
			params.add(new BasicNameValuePair("type", "2"));

			httpPostBase = new DoGetMentoringList(this, params,
					"https://i.school.example/ask");
			break;
		}
		// Runs the request in the background; its result comes back through that class's
		// onPostExecute.
		httpPostBase.execute();
	}

	@Override
	public void onClick(View view) {
		// Tabs set type and reload; the date fields open the calendar at the month of that field's
		// current date.
		switch (view.getId()) {
		case R.id.table_tab1:
			type = 0;
			selectTab();
			break;
		case R.id.table_tab2:
			type = 1;
			selectTab();
			break;
		case R.id.table_tab3:
			type = 2;
			selectTab();
			break;
		case R.id.table_detail_date_begin:
			// Copying the field's date into dateNow makes showDate highlight that day.
			dateNow = dateBegin.getText().toString();
			int[] beginDateIntArray = getDateIntArray(dateNow);
			showDate(beginDateIntArray[0], beginDateIntArray[1]);
			calenderShowView.setVisibility(View.VISIBLE);
			dateViewId = 1;
			break;
		case R.id.table_detail_date_end:
			dateNow = dateEnd.getText().toString();
			int[] endDateIntArray = getDateIntArray(dateNow);
			showDate(endDateIntArray[0], endDateIntArray[1]);
			calenderShowView.setVisibility(View.VISIBLE);
			dateViewId = 2;
			break;
		case R.id.table_detail_search:
			LOG.D("TableDetailActivity", "start search");
			setData();
			break;
		case R.id.table_detail_calendar_show:
			calenderShowView.setVisibility(View.GONE);
			break;
		case R.id.calendar_month_left: {
			// Steps back one month, wrapping the year: month 1 of 2015 becomes month 12 of 2014.
			monthNow--;
			if (monthNow == 0) {
				yearNow--;
				monthNow = 12;
			}
			showDate(yearNow, monthNow);
		}
			break;

		case R.id.calendar_month_right: {
			// Steps forward one month: month 12 of 2014 becomes month 1 of 2015.
			monthNow++;
			if (monthNow == 13) {
				yearNow++;
				monthNow = 1;
			}
			showDate(yearNow, monthNow);
		}
			break;
		// 日历中的日期控件id都被设为1
		case 1:
			// Every day cell gets id 1 in showDate, so this one case handles them all; the cell's
			// tag holds its full date string.
			dateNow = view.getTag().toString();
			LOG.D("TableDetailActivity", dateNow);
			if (dateViewId == 1) {
				dateBegin.setText(dateNow);
			}
			if (dateViewId == 2) {
				dateEnd.setText(dateNow);
			}
			calenderShowView.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * 显示日历
	 */
	private void showDate(int year, int month) {
		// Stores year and month so the arrow buttons step from them; TableActivity.getDays
		// supplies the grid's date strings, read as indexes 0 to 41 in row order.
		this.yearNow = year;
		this.monthNow = month;
		calenderTopText.setText(year + "年" + month + "月");
		int i = 0;
		String dateArray[] = TableActivity.getDays(year, month);

		// Cells are looked up only once, since after setId(1) their layout ids no longer match.
		if (dayViewArray == null) {
			dayViewArray = new TextView[42];
		}
		for (int rid : weekRowId) {
			View parent = calenderShowView.findViewById(rid);
			for (int id : weekDayId) {
				String dateString = dateArray[i];

				int[] dateIntArray = getDateIntArray(dateString);
				if (dayViewArray[i] == null) {
					dayViewArray[i] = (TextView) parent.findViewById(id);
				}
				dayViewArray[i].setBackgroundColor(Color.TRANSPARENT);
				dayViewArray[i].setText(dateIntArray[2] + "");
				// Id 1 routes the click to the day case of onClick, and the tag carries the date
				// to copy.
				dayViewArray[i].setId(1);
				dayViewArray[i].setTag(dateString);

				int textColor;
				// Days from a neighbouring month are grey; days of this month are black, and the
				// one equal to dateNow also gets a green background.
				if (month != dateIntArray[1]) {
					textColor = Color.parseColor("#696969");
					dayViewArray[i].setTextColor(textColor);
				} else {
					textColor = Color.parseColor("#000000");
					dayViewArray[i].setTextColor(textColor);
					if (dateString.equals(dateNow)) {
						dayViewArray[i]
								.setBackgroundColor(0xff009900);
					}
				}
				dayViewArray[i].setOnClickListener(this);
				i++;
			}
		}
	}

	/**
	 * 将日期字符串转换为三个数字组合成的数组
	 */
	public int[] getDateIntArray(String dateString) {
		// Reads digits into the current slot and moves to the next slot at each '-': "2015-3-08"
		// gives {2015, 3, 8}. More than two dashes would index past the array and throw.
		int[] dateIntArray = new int[3];
		int start = 0;
		for (char c : dateString.toCharArray()) {
			if (c == '-') {
				start++;
			} else {
				dateIntArray[start] *= 10;
				// Subtracting 48 turns an ASCII digit character into its value.
				dateIntArray[start] += c - 48;
			}
		}
		return dateIntArray;
	}

	class DoGetCoursewareList extends DoHttpPostBase {

		public DoGetCoursewareList(BaseActivity activity,
				ArrayList<NameValuePair> params, String urlString) {
			super(activity, params, urlString);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				JSONArray array = new JSONArray(getResult());
				if (array.length() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					TableDetailActivity.this.showLoading(false);
					return;
				} else {
					emptyView.setVisibility(View.GONE);
				}
				JSONObject job;
				CoursewareData data;
				coursewareDataList = new ArrayList<CoursewareData>();
				for (int i = 0; i < array.length(); i++) {
					job = array.getJSONObject(i);
					data = new CoursewareData();
					data.setId(job.getString("cwid"));
					data.setCtime(job.getString("ctime"));
					data.setLastdate(job.getString("lastdate"));
					data.setStartdate(job.getString("startdate"));
					data.setTitle(job.getString("title"));
					data.setLtime(job.getString("ltime"));
					data.setFiletype(job.getString("filetype"));
					coursewareDataList.add(data);
				}
				dataListView.setAdapter(new CoursewareData.CoursewareAdapter(
						getActivity(), coursewareDataList));
				LOG.D("TableDetailActivity", "getting coursewareDataList secceed");
			} catch (JSONException e) {
			}

			TableDetailActivity.this.showLoading(false);
		}
	}

	class DoGetHomeworkList extends DoHttpPostBase {

		public DoGetHomeworkList(BaseActivity activity,
				ArrayList<NameValuePair> params, String urlString) {
			super(activity, params, urlString);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Logs the raw response before parsing it the same way as the courseware list.
			LOG.D("DoGetHomeworkList", this.getResult());
			try {
				JSONArray array = new JSONArray(getResult());
				if (array.length() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					TableDetailActivity.this.showLoading(false);
					return;
				} else {
					emptyView.setVisibility(View.GONE);
				}
				JSONObject job;
				HomeworkData data;
				homeworkDataList = new ArrayList<HomeworkData>();
				for (int i = 0; i < array.length(); i++) {
					job = array.getJSONObject(i);
					data = new HomeworkData();
					data.setEid(job.getString("eid"));
					data.setTitle(job.getString("title"));
					data.setTname(job.getString("tname"));
					data.setAdate(job.getString("adate"));
					data.setDate(job.getString("date"));
					data.setUsetime(job.getString("usetime"));
					data.setScore(job.getString("score"));
					data.setFace(job.getString("face"));
					data.setTotalscore(job.getString("totalscore"));
					data.setAnswercount(job.getString("answercount"));
					homeworkDataList.add(data);
				}
				dataListView.setAdapter(new HomeworkData.HomeworkAdapter(
						getActivity(), homeworkDataList));
				LOG.D("TableDetailActivity", "getting homeworkDataList secceed");
			} catch (JSONException e) {
			}

			TableDetailActivity.this.showLoading(false);
		}
	}

	class DoGetMentoringList extends DoHttpPostBase {

		public DoGetMentoringList(BaseActivity activity,
				ArrayList<NameValuePair> params, String urlString) {
			super(activity, params, urlString);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				JSONArray array = new JSONArray(getResult());
				if (array.length() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					TableDetailActivity.this.showLoading(false);
					return;
				} else {
					emptyView.setVisibility(View.GONE);
				}
				JSONObject job;
				MentoringData data;
				mentoringDataList = new ArrayList<MentoringData>();
				for (int i = 0; i < array.length(); i++) {
					job = array.getJSONObject(i);
					data = new MentoringData();
					data.setQid(job.getString("qid"));
					data.setTitle(job.getString("title"));
					data.setAuthor(job.getString("author"));
					data.setCatname(job.getString("catname"));
					data.setDate(job.getString("date"));
					data.setAnswerdate(job.getString("answerdate"));
					data.setAnswercount(job.getString("answercount"));
					// Only a hasbest value of 1 counts as true.
					data.setHasbest(job.getInt("hasbest") == 1 ? true : false);
					data.setFace(job.getString("face"));
					mentoringDataList.add(data);
				}
				dataListView.setAdapter(new MentoringData.MentoringAdapter(
						getActivity(), mentoringDataList));
				LOG.D("TableDetailActivity", "getting mentoringDataList secceed");
			} catch (JSONException e) {
			}
			TableDetailActivity.this.showLoading(false);
		}
	}

	/**
	 * 根据item的tag打开对应的详情页面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Chooses the detail screen from the type of the tapped row's tag; homework opens for a
		// result and also passes type 2.
		if (view.getTag() instanceof HomeworkData) {
			HomeworkData data = (HomeworkData) view.getTag();
			Intent intent = new Intent(this, HomeworkDetailActivity.class);
			intent.putExtra("title", data.getTitle());
			intent.putExtra("type", 2);
			intent.putExtra("eid", data.getEid());
			startActivityForResult(intent, 570425344);
		}

		if (view.getTag() instanceof MentoringData) {
			MentoringData data = (MentoringData) view.getTag();
			Intent intent = new Intent(this, MentoringDetailActivity.class);
			intent.putExtra("qid", data.getQid());
			startActivity(intent);
		}

		if (view.getTag() instanceof CoursewareData) {
			CoursewareData data = (CoursewareData) view.getTag();
			Intent intent = new Intent(this, CourswareDetailActivity.class);
			intent.putExtra("title", data.getTitle());
			intent.putExtra("id", data.getId());
			intent.putExtra("filetype", data.getFiletype());
			startActivity(intent);
		}

	}
}
