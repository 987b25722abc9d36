/*
 * Wraps one day cell in a week layout. It shows the day number, greys it when the day falls
 * outside the current month, and toggles three marker icons from the learning, homework and
 * mentoring counts. The wrapper is stored as the cell view's tag, so a click listener can recover
 * the day's date and counts.
 */
package com.melmedex.ebanhui.view;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.util.LOG;

public class WeekDayView
{
	int monthNow;
	View thisView;
	TextView dayNum;
	View homeworkIcon, learningIcon, mentoringIcon;
	String date;
	
	int homeworkCount,learningCount,mentoringCount;
	
	public WeekDayView(View parent, int id, int monthNow)
	{
		this.monthNow = monthNow;
		thisView = parent.findViewById(id);
		dayNum = (TextView)thisView.findViewById(R.id.day_num);
		
		learningIcon = thisView.findViewById(R.id.week_item1);
		homeworkIcon = thisView.findViewById(R.id.week_item2);
		mentoringIcon = thisView.findViewById(R.id.week_item3);
		
		learningIcon.setVisibility(View.INVISIBLE);
		homeworkIcon.setVisibility(View.INVISIBLE);
		mentoringIcon.setVisibility(View.INVISIBLE);
		
		// Listeners get this wrapper back through getTag() on the clicked view.
		thisView.setTag(this);
	}
	
	public void setDayNum(String date)
	{
		this.date = date;
		int lastPos = date.lastIndexOf("-");
		
		// For a string made of a four-digit year, '-', the month, '-' and the day, the month runs
		// from index 5 up to the last dash and the day is everything after it. A month of "03" and
		// one of "3" both parse to 3.
		int month = Integer.valueOf(date.substring(5, lastPos));
		dayNum.setText(date.substring(lastPos+1));
		if(month != this.monthNow)
		{
			LOG.D("month:"+month+"|"+monthNow+"|from:"+date);
			// Grey ARGB color for days that belong to an adjacent month.
			dayNum.setTextColor(0xff969696);
		}
		else
		{
			dayNum.setTextColor(Color.BLACK);
		}
	}
	
	/**
	 * 作业提醒标志设置
	 * @param count
	 */
	public void setHomeworkCount(int count)
	{
		homeworkCount = count;
		// Any non-zero count, negatives included, shows the icon; INVISIBLE keeps the icon's space
		// so the cells stay aligned.
		if(count != 0) homeworkIcon.setVisibility(View.VISIBLE);
		else homeworkIcon.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 听课提醒标志设置
	 * @param count
	 */
	public void setLearningCount(int count)
	{
		learningCount = count;
		if(count != 0) learningIcon.setVisibility(View.VISIBLE);
		else learningIcon.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 辅导提醒标志设置
	 * @param count
	 */
	public void setMentoringCount(int count)
	{
		mentoringCount = count;
		if(count != 0) mentoringIcon.setVisibility(View.VISIBLE);
		else mentoringIcon.setVisibility(View.INVISIBLE);
	}
	
	public void setOnClickListener(View.OnClickListener listener)
	{
		thisView.setOnClickListener(listener);
	}
	
	public String getDayNum()
	{
		// Returns only the displayed day text; getDate returns the full string.
		return dayNum.getText().toString();
	}
	
	public int getHomeworkCount()
	{
		return homeworkCount;
	}
	
	public int getLearningCount()
	{
		return learningCount;
	}
	
	public int getMentoringCount()
	{
		return mentoringCount;
	}
	
	public String getDate()
	{
		return date;
	}
}
