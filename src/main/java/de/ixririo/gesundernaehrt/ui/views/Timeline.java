/*
 * Computes positions on a life or pregnancy timeline from the profile birth date and feeds them to
 * a TimelineView. A Timeline instance inflates its layout, adds the view, forwards clicks to a
 * callback, and sets its values from a reference date. The static helpers turn a date into a day
 * of pregnancy, day of life, week of life, or a month-and-week config. The month calculation
 * caches its last result in static fields keyed by the formatted dates, so repeated calls for the
 * same days skip the work.
 */
package de.ixririo.gesundernaehrt.ui.views;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import de.ixririo.gesundernaehrt.MainApplication;
import de.ixririo.gesundernaehrt.R;
import de.ixririo.gesundernaehrt.model.Profile;
import de.ixririo.gesundernaehrt.model.ProfileProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Timeline
{	
	/**
	 * Cleared after the first month calculation, so the test run that logs sample results happens
	 * once per process.
	 */
	private static boolean doOnce = true;

	public interface TimelineCallback {
		public void timelineTouched();
	}

	public static class TimeLineConfig
	{
		public int numberAtCenter;
		public int indexOfHighlightedSubsegment;
		public int numberOfHighlightedSegment;
	}
	
	LinearLayout view;
	TimelineCallback callback;
	Date referenceDate;

	public TimelineView mTimeLineView;
	
	public static int calculateDayOfPregnacy(Date fromDate)
	{
		return calculateDayOfPregnacy(fromDate, 5);
	}

	/**
	 * Counts whole days from a start date 280 days before the birth date, with HOUR set to
	 * whenInHours and minutes and seconds zeroed. Example: a fromDate 10 days after that start
	 * gives 10. Returns -1 without a profile or birth date. Dates before the start give negative
	 * counts, since integer division truncates toward zero.
	 */
	public static int calculateDayOfPregnacy(Date fromDate, int whenInHours)
	{
		int dayOfPregnancy = -1;
		
		Profile p = ProfileProvider.loadProfile();
	
		if (p != null && p.getBirthDate() != null)
		{
			// Schwangerschaftstage = 280 Tage / 40 Wochen vor Geburt ;)
			int compsDay = -280;
			
			// get birth date at the time whenInHours
			Date date = p.getBirthDate();
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(date);
			c.set(GregorianCalendar.HOUR, whenInHours);
			c.set(GregorianCalendar.MINUTE, 0);
			c.set(GregorianCalendar.SECOND, 0);
			// add compensation date
			c.add(GregorianCalendar.DAY_OF_YEAR, compsDay);
			date = c.getTime();
			
			// get fromDate with minutes and seconds cleared
			GregorianCalendar c1 = new GregorianCalendar();
			c1.setTime(fromDate);
			c1.set(GregorianCalendar.MINUTE, 0);
			c1.set(GregorianCalendar.SECOND, 0);
			fromDate = c1.getTime();
			
			// now get the diff
			long diff = fromDate.getTime() - date.getTime();
			dayOfPregnancy = (int) (diff / 1000 / 60 / 60 / 24);
		}
		
		return dayOfPregnancy;
	}
	
	/**
	 * Whole days between the birth date and d, truncated toward zero; -1 when either date is
	 * missing.
	 */
	public static int calculateDayOfLife(Date d)
	{
		if (ProfileProvider.getBirthDate() == null || d == null) return -1;
		long
			clen = d.getTime()-ProfileProvider.getBirthDate().getTime(),
			seconds = clen / 1000,
			minutes = seconds / 60,
			hours = minutes / 60,
			days = hours / 24;

		return (int)days;
	}

	/**
	 * The click listener sits on the inflated layout, and the initial values come from
	 * setReferenceDate with the current date.
	 */
	public Timeline(Activity a, LinearLayout container, TimelineCallback pCallback)
	{
		view = (LinearLayout) a.getLayoutInflater().inflate(R.layout.view_timeline, null, false);
		callback = pCallback;
		referenceDate = new Date();
		mTimeLineView = new TimelineView(MainApplication.getAppContext());
		mTimeLineView.numberOfSubsegments = 5;
		view.addView(mTimeLineView);
		  view.setOnClickListener(new View.OnClickListener()
		  {
			  @Override
			  public void onClick(View view)
			  {
				  if (callback != null) callback.timelineTouched();
			  }
		  });
		  setReferenceDate(new Date());
		container.addView(view);
	}
	
	static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	static int lastMonths = 0;
	static int lastWeeks = 0;
	static String lastBirthDate = null;
	static String lastNowDate = null;
	
	/**
	 * Week 1 covers days 0 to 6 after birth, and day 7 starts week 2. Returns -1 when there is no
	 * birth date, no d, or d is not after the birth date.
	 */
	public static int weekOfLife(Date d)
	{
		int result = -1;
		if (ProfileProvider.getBirthDate() != null && d!=null && d.after(ProfileProvider.getBirthDate()))
		{
	        long timeDiff = d.getTime() - ProfileProvider.getBirthDate().getTime();
	        // weeks start with first week, not first day
	        result = (int)(timeDiff / 1000 / 60 / 60 / 24 / 7) + 1;
		}
		return result;
	}
	
	/*
	 * fill TimeLineConfig with months of life instead of weeks
	 */
	public static void fillTimeLifeConfigWithMonthOfLife(TimeLineConfig c, Date birthDate, Date now)
	{
		// Recalculates only when either formatted date differs from the cached one; otherwise the
		// last months and weeks are reused, at day resolution.
		if((lastBirthDate==null)||(!lastBirthDate.equals(sdf.format(birthDate))||(!lastNowDate.equals(sdf.format(now)))))
		{
			lastBirthDate = sdf.format(birthDate);
			lastNowDate = sdf.format(now);
			
			// get a GregorianCalendar
		    GregorianCalendar gc = new GregorianCalendar();
		    
		    gc.setTime(birthDate);
		    
		    int birthDateYear  = gc.get(GregorianCalendar.YEAR);
		    int birthDateMonth = gc.get(GregorianCalendar.MONTH);
		    int birthDateDay   = gc.get(GregorianCalendar.DATE);
		  
		    gc.setTime(now);
		  
		    int todayYear  = gc.get(GregorianCalendar.YEAR);
		    int todayMonth = gc.get(GregorianCalendar.MONTH);
		    int todayDay   = gc.get(GregorianCalendar.DATE);

		    // calculating age in years
		    int years = (todayYear - birthDateYear);

		    // checking for next birthday is valid
		    if( birthDateMonth > todayMonth || (birthDateMonth == todayMonth && birthDateDay > todayDay) )
		    {
		        years--;
		    }

		    // calculating age in months
		    int addMonths = 0;
		    addMonths = (todayMonth - birthDateMonth);

		    // check for next month is valid
		    if( ( ( birthDateDay > todayDay &&  addMonths == 0 ) || addMonths < 0) )
		    {
		        addMonths = addMonths + 12;
		    }

		    // Example: birth on 15 March and now on 10 May of the same year gives 0 years and 2
		    // months. Days are 10-15 = -5, so months drops to 1, days becomes 25 and weeks 3. The
		    // config then gets month 2 (months+1) and subsegment 3.
		    int months = years * 12 + addMonths;
		   
		    int days = (todayDay - birthDateDay);
		    if(days<0)
		    {
		    	months--;
		    	// Borrowing a month treats it as 30 days.
		    	days = days + 30;
		    }
		    int weeks = days / 7;
		    lastMonths=(months+1);
		    lastWeeks=weeks;
		}
	    
	    c.numberAtCenter = lastMonths;
	    c.indexOfHighlightedSubsegment = lastWeeks;
	    c.numberOfHighlightedSegment = lastMonths;
	    
	    if (doOnce)
	    {
	    	// log a test run of the month calculation once
			Date b = new Date();
			Date to = new Date();
		    Calendar testc = Calendar.getInstance();
		    testc.setTime(b);
		    testc.add(Calendar.DATE, -365);
		    b = testc.getTime();

		    
				    for (int i=1; i < 500; i++)
				    {
					    testc.setTime(to);
					    testc.add(Calendar.DATE, 1);
					    to = testc.getTime();
					    testCalculation(b,to);
				    }		    	
	    }
	    doOnce = false;
	}
	
	private static void testCalculation(Date birthDate, Date now)
	{
		// get a GregorianCalendar
	    GregorianCalendar gc = new GregorianCalendar();
	    
	    gc.setTime(birthDate);
	    
	    int birthDateYear  = gc.get(GregorianCalendar.YEAR);
	    int birthDateMonth = gc.get(GregorianCalendar.MONTH);
	    int birthDateDay   = gc.get(GregorianCalendar.DATE);
	  
	    gc.setTime(now);
	  
	    int todayYear  = gc.get(GregorianCalendar.YEAR);
	    int todayMonth = gc.get(GregorianCalendar.MONTH);
	    int todayDay   = gc.get(GregorianCalendar.DATE);

	    // calculating age in years
	    int years = (todayYear - birthDateYear);

	    // checking for next birthday is valid
	    if( birthDateMonth > todayMonth || (birthDateMonth == todayMonth && birthDateDay > todayDay) )
	    {
	        years--;
	    }

	    // calculating age in months
	    int addMonths = 0;
	    addMonths = (todayMonth - birthDateMonth);

	    // check for next month is valid
	    if( ( ( birthDateDay > todayDay &&  addMonths == 0 ) || addMonths < 0) )
	    {
	        addMonths = addMonths + 12;
	    }

	    int months = years * 12 + addMonths;
	   
	    int days = (todayDay - birthDateDay);
	    if(days<0)
	    {
	    	months--;
	    	days = days + 30;
	    }
	    int weeks = days / 7;

	    Log.e("Months / Weeks / Days", (months+1)+" / "+weeks+" / "+days);
	    
	}
	
	/**
	 * Returns an all-zero config when there is no profile or birth date, or d is not after the
	 * birth date. d must not be null, since d.after is called on it.
	 */
	public static TimeLineConfig calculateTimeLineConfig(Date d)
	{

		TimeLineConfig c = new TimeLineConfig();
		Profile p = ProfileProvider.loadProfile();
		if (p == null || p.getBirthDate() == null || !d.after(p.getBirthDate())) return c;

		fillTimeLifeConfigWithMonthOfLife(c, p.getBirthDate(), d);
		
		return c;
	}

	public void setReferenceDate(Date d)
	{
		if (d != null)
		{
			// Calculate using months of life, if we found a date/profile
			TimeLineConfig c = calculateTimeLineConfig(d);
			
			// An all-zero config means no birth date (or d not after it).
			if(c!=null && c.numberAtCenter > 0)
			{
				mTimeLineView.numberAtCenter = c.numberAtCenter;
				mTimeLineView.indexOfHighlightedSubsegment = c.indexOfHighlightedSubsegment;
				mTimeLineView.numberOfHighlightedSegment = c.numberOfHighlightedSegment;
				// Month mode shows 5 subsegments, one for each week index 0 to 4 that days/7 can
				// produce.
				mTimeLineView.subTitle = "Monat";
				mTimeLineView.numberOfSubsegments = 5;
				
			}else{
				
				// This fallback ignores d and uses the current calendar week. DAY_OF_WEEK runs
				// from Sunday 1 to Saturday 7, so Monday gives 1, Saturday 6, and Sunday's 0 is
				// moved to 6.
				GregorianCalendar cal = new GregorianCalendar();
				int week = cal.get(GregorianCalendar.WEEK_OF_YEAR);
				int day = cal.get(GregorianCalendar.DAY_OF_WEEK) - 1; // 0..6
				if (day == 0) day = 6;
				mTimeLineView.numberAtCenter = week;
				mTimeLineView.indexOfHighlightedSubsegment = day;
				mTimeLineView.numberOfHighlightedSegment = week;
				mTimeLineView.subTitle = "Woche";
				mTimeLineView.numberOfSubsegments = 7;
				
			}
	
			mTimeLineView.invalidate();
		}
	}

	/**
	 * Shifts only the displayed number; the highlight values set by setReferenceDate stay as they
	 * are.
	 */
	public void alterNumberAtCenter(int n) {
		mTimeLineView.numberAtCenter+=n;
		mTimeLineView.invalidate();
	}

	public void setNumberAtCenter(int n) {
		mTimeLineView.numberAtCenter=n;
		mTimeLineView.invalidate();
	}
	
	/**
	 * Resets the view to today, discarding any change made by alterNumberAtCenter or
	 * setNumberAtCenter.
	 */
	public void recalculate()
	{
		setReferenceDate(new Date());
	}
}
