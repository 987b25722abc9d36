/*
 * Monthly study calendar. onCreate takes the current year and month and builds year choices from
 * 2013 up to the current year. showDate lays out a 42-day grid of WeekDayView cells over 6 rows of
 * 7 days, keyed in weekMap by their "yyyy-MM-dd" date. It then posts the grid's first and last
 * dates to the calendar endpoint, and DoGetTableData writes the per-day examcount, askcount and
 * listencount values into the matching cells. Picking a month, or closing the month list, rebuilds
 * the grid. Tapping a cell with any nonzero count opens the detail screen for that date.
 */
package com.melmedex.ebanhui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.http.DoHttpPostBase;
import com.melmedex.ebanhui.util.SettingHelper;
import com.melmedex.ebanhui.view.BottomBar;
import com.melmedex.ebanhui.view.TopBar;
import com.melmedex.ebanhui.view.WeekDayView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	BottomBar bottomBar;
	TopBar topBar;
	TextView yearText;
	TextView monthText;

	View showView;
	WeekDayView showWeekDayView;

	ListView yearList;
	ListView monthList;

	int year;
	int month;
	String[] yearDataList;
	/**
	 * Two-digit strings are used for display; Integer.valueOf("08") still gives 8.
	 */
	String[] monthDataList = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
	String[] dateList;
	/**
	 * Maps each grid date string to its cell and is replaced on every showDate, so replies are
	 * matched against the current grid.
	 */
	Map<String, WeekDayView> weekMap;

	/**
	 * 6 rows times 7 days gives 42 cells, matching the length of the array from getDays.
	 */
	int[] weekRowId = { R.id.week0, R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5 };
	int[] weekDayId = { R.id.week_day0, R.id.week_day1, R.id.week_day2, R.id.week_day3, R.id.week_day4, R.id.week_day5, R.id.week_day6 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table);
		topBar = new TopBar(this, "学习课表", true);
		bottomBar = new BottomBar(this);
		bottomBar.setSelectedItem(3);
		bottomBar.setCount(null);
		yearText = (TextView) findViewById(R.id.year_text);
		monthText = (TextView) findViewById(R.id.month_text);
		getDataNow();
		yearText.setText(year + "");
		monthText.setText(String.format("%02d", month));

		yearText.setOnClickListener(this);
		monthText.setOnClickListener(this);

		yearList = (ListView) findViewById(R.id.year_list);
		monthList = (ListView) findViewById(R.id.month_list);
		yearList.setOnItemClickListener(this);
		monthList.setOnItemClickListener(this);

		showView = (View) findViewById(R.id.table_show_view);
		showWeekDayView = new WeekDayView(showView, R.id.week_day_selected, month);
		showWeekDayView.setOnClickListener(this);

		showDate();
	}

	private void getDataNow() {
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		year = now.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
		month = now.get(Calendar.MONTH) + 1;
		int startYear = 2013;
		// The length is year - 2013 + 1, so the current year is always the last entry.
		yearDataList = new String[year - startYear + 1];
		for (int index = 0; index < yearDataList.length; index++) {
			yearDataList[index] = (index + startYear) + "";
		}
	}

	private void showDate() {
		dateList = getDays(year, month);
		weekMap = new HashMap<String, WeekDayView>();
		int index = 0;
		for (int weekRow : weekRowId) {
			View view = findViewById(weekRow);
			for (int weekDay : weekDayId) {
				// index runs from 0 to 41, row by row, so the grid shows dateList in order.
				String date = dateList[index++];
				WeekDayView weekDayView = new WeekDayView(view, weekDay, month);
				weekDayView.setDayNum(date);
				weekDayView.setOnClickListener(this);
				weekMap.put(date, weekDayView);
			}
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("k", SettingHelper.getK(this)));
		params.add(new BasicNameValuePair("rid", SettingHelper.getRoomID(this)));
		// The range covers the padded grid, so the leading and trailing days of the neighbouring
		// months also get counts.
		params.add(new BasicNameValuePair("begindate", dateList[0]));
		params.add(new BasicNameValuePair("enddate", dateList[dateList.length - 1]));
		new DoGetTableData(this, params, "https://i.eduroom.example/calendar").execute();

		yearList.setAdapter(new ArrayAdapter<String>(this, R.layout.item_date_list, yearDataList));
		monthList.setAdapter(new ArrayAdapter<String>(this, R.layout.item_date_list, monthDataList));
	}

	/**
	 * 根据日期 判断周几
	 * 
	 * @param pTime
	 * @return
	 * @throws ParseException
	 */
	public static int dayForWeek(String pTime) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.setTime(format.parse(pTime));
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives 0 for Sunday up to 6 for Saturday.
		return c.get(Calendar.DAY_OF_WEEK) - 1;

	}

	/**
	 * 获取一个月的最大天数
	 * 
	 * @param year
	 * @param month
	 * @return
	 * @throws ParseException
	 */
	public static int getMaxDayNum(int year, int month) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); // 设置时间格式
		Date date = sdf.parse(getDateString(year, month, 1));
		Calendar cal = Calendar.getInstance(); // 获得一个日历
		cal.setTime(date); // 设置时间为该月第一天
		// getActualMaximum returns 28 to 31, taking the month length and leap years from the
		// parsed first day.
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);

	}

	// 生成 6 行 7 列共 42 天的日期, 前后用上月和下月的日期补齐
	public static String[] getDays(int year, int month) {
		String[] days = new String[42];
		try {
			int dayForweek = dayForWeek(year + "-" + month + "-" + 1);
			String[] dataBefore = null;
			// A month that starts on Sunday (0) gets a full leading week, so there is always at
			// least one previous-month day. For example, a 31-day month starting on Sunday gets 7
			// leading days and 42-31-7 = 4 trailing days.
			if (dayForweek == 0) {
				dataBefore = new String[7];
			} else {
				dataBefore = new String[dayForweek];
			}
			// The trailing count is at least 42-31-7 = 4, so it is never negative. For example, a
			// 28-day month starting on Monday gets 1 leading day and 13 trailing days.
			String[] dataAfter = new String[42 - getMaxDayNum(year, month) - dataBefore.length];

			// For January, month - 1 is 0, and getDateString turns that into December of the
			// previous year.
			int dataBeforeTotal = getMaxDayNum(year, month - 1);
			int maxData = getMaxDayNum(year, month);
			for (int i = dataBefore.length - 1; i >= 0; i--) {
				// This fills the last days of the previous month. For example, with 30 days and 3
				// slots, i = 0 gives 30+0+1-3 = 28, so the slots hold days 28, 29 and 30.
				dataBefore[i] = getDateString(year, month - 1, dataBeforeTotal + i + 1 - dataBefore.length);
			}
			for (int i = 0; i < dataAfter.length; i++) {
				// For December, month + 1 is 13, which getDateString wraps to January of the next
				// year.
				dataAfter[i] = getDateString(year, month + 1, i + 1);
			}
			// The grid is the leading days, then days 1 to maxData of the month, then the trailing
			// days. The offsets subtract what came before, so each part starts at its own index 0.
			for (int i = 0; i < 42; i++) {
				if (i < dataBefore.length) {
					days[i] = dataBefore[i].toString();
				} else if (i < dataBefore.length + maxData) {
					days[i] = getDateString(year, month, i - dataBefore.length + 1);
				} else {
					days[i] = dataAfter[i - dataBefore.length - maxData].toString();
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return days;
	}

	public static String getDateString(int year, int month, int day) {
		String date;
		// Only one step of overflow is handled: 0 becomes December of year-1 and 13 becomes
		// January of year+1. For example, (Y, 13, 2) gives (Y+1)-01-02.
		if (month == 0) {
			date = (year - 1) + "-" + String.format("%02d", 12) + "-" + String.format("%02d", day);
		} else if (month == 13) {
			date = (year + 1) + "-" + String.format("%02d", 1) + "-" + String.format("%02d", day);
		} else {
			date = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
		}
		return date;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.year_text:
			case R.id.year_icon:
				// Opening either drop-down list hides the other one, so only one list shows at a
				// time.
				monthList.setVisibility(View.GONE);
				if (yearList.getVisibility() == View.VISIBLE) {
					yearList.setVisibility(View.GONE);
				} else {
					yearList.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.month_text:
			case R.id.month_icon:
				yearList.setVisibility(View.GONE);
				if (monthList.getVisibility() == View.VISIBLE) {
					monthList.setVisibility(View.GONE);
					// Closing the month list from its header also rebuilds the grid, which applies
					// a year picked from the year list without choosing a month.
					showDate();
				} else {
					monthList.setVisibility(View.VISIBLE);
				}
				break;
			default:
				// The cast expects every other clickable view here to carry its WeekDayView as its
				// tag.
				WeekDayView weekDayView = (WeekDayView) v.getTag();
				int learningCount = weekDayView.getLearningCount();
				int homeworkCount = weekDayView.getHomeworkCount();
				int mentoringCount = weekDayView.getMentoringCount();
				if (learningCount != 0 || homeworkCount != 0 || mentoringCount != 0) {
					Intent intent = new Intent(this, TableDetailActivity.class);
					// The type follows a fixed priority: "l" when there is learning, else "e" for
					// homework, else "a". For example, learning 0 and homework 2 gives "e".
					intent.putExtra("type", learningCount != 0 ? "l" : homeworkCount != 0 ? "e" : "a");
					intent.putExtra("d", weekDayView.getDate());
					startActivity(intent);
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == yearList) {
			// Picking a year only updates the header and opens the month list; the grid is rebuilt
			// once a month is picked or the list is closed.
			year = Integer.valueOf(yearDataList[position]);
			yearList.setVisibility(View.GONE);
			monthList.setVisibility(View.VISIBLE);
			yearText.setText(year + "");
		}
		if (parent == monthList) {
			month = Integer.valueOf(monthDataList[position]);
			monthList.setVisibility(View.GONE);
			// showDate reads the fields year and month, so they must be set before this call.
			showDate();
			monthText.setText(String.format("%02d", month));
		}
	}

	class DoGetTableData extends DoHttpPostBase {

		public DoGetTableData(BaseActivity context, ArrayList<NameValuePair> params, String url) {
			super(context, params, url);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d("table", getResult());

			try {
				JSONObject json = new JSONObject(getResult());

				// Each array holds {d, e} objects. A missing key throws a JSONException, which
				// stops all remaining updates, including those in the later arrays.
				JSONArray homeworkEndCount = json.getJSONArray("examcount");
				JSONArray mentoringCount = json.getJSONArray("askcount");
				JSONArray coursewareCount = json.getJSONArray("listencount");

				for (int i = 0; i < homeworkEndCount.length(); i++) {
					JSONObject dayCount = homeworkEndCount.getJSONObject(i);
					WeekDayView weekDayView = weekMap.get(dayCount.getString("d"));
					// a late answer for a month no longer shown may hold days that this grid lacks
					if (weekDayView != null) weekDayView.setHomeworkCount(dayCount.getInt("e"));
				}
				for (int i = 0; i < mentoringCount.length(); i++) {
					JSONObject dayCount = mentoringCount.getJSONObject(i);
					WeekDayView weekDayView = weekMap.get(dayCount.getString("d"));
					if (weekDayView != null) weekDayView.setMentoringCount(dayCount.getInt("e"));
				}
				for (int i = 0; i < coursewareCount.length(); i++) {
					JSONObject dayCount = coursewareCount.getJSONObject(i);
					WeekDayView weekDayView = weekMap.get(dayCount.getString("d"));
					if (weekDayView != null) weekDayView.setLearningCount(dayCount.getInt("e"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
