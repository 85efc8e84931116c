package com.torrazo.edeveloper.ssj.utils;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {

	/**
	 * Day of year on which each month starts in a non-leap year, so entry k is also the length of
	 * months 1..k. Entry 12 (365) bounds December.
	 */
	final static long[] date_day_tab = {0, // January
			31, // February
			59, // March
			90, // April
			120, // May
			151, // June
			181, // July
			212, // August
			243, // September
			273, // October
			304, // November
			334, // December
			365 // Aggregate
	};
	
	final static long DAYSINFOURCENT = 146097; // days in every four hundred years        
	final static long DAYSINCENTURY = 36524;// days in a century without a leap century year     
	final static long DAYSINFOURYEAR = 1461;// days in every four years      
	final static long DAYSINYEAR = 365;// days in every year      
	final static long DAYSINMONTH = 31; // days in the longest month
	final static long DATE_BUDDHIST_GAP = 543;

	/**
	 * converts Magic date to java.util.Date 
	 * @param magicDate
	 * @return the date, or null if magicDate is not positive
	 */
	public static Date fromMagicDate(long magicDate)
	{
		long days, month, year, leap, century, fourYears, years, daysInYear, tempMonth;
		
		days = month = year = 0;
		
		if(magicDate <= 0)
		{
			return null; //just in case
		}
		
		days = magicDate - 1;// make the day count zero-based
		fourYears = days / DAYSINFOURCENT;
		days -= fourYears * DAYSINFOURCENT;
		century = days / DAYSINCENTURY;
		// The last day of a 400-year cycle (146096 days in) would give century 4, so it is clamped
		// to 3.
		if (century > 3)
		{
			century = 3; // to resolve the leap year problem
		}
		days -= century * DAYSINCENTURY;      
		years = days/ DAYSINFOURYEAR;
		days -= years * DAYSINFOURYEAR;
		daysInYear = days / DAYSINYEAR;// 365
		// 31 December of a leap year (1460 days into the 4-year block) would give 4, so it is
		// clamped to 3.
		if (daysInYear > 3)
		{
			daysInYear = 3;// resolve the leap year problem
		}
		days -= daysInYear * DAYSINYEAR;      
		year = 1 + daysInYear + years*4 + century*100 + fourYears*400;
		leap = (((year % 4) == 0) && (((year % 100) != 0) || ((year % 400) == 0))) ? 1 : 0;

		// days/31 never overshoots, so the guess is the true month or the one before it. For
		// example, with days 59 in a non-leap year the guess is 2; 59 reaches entry 2 (59), so the
		// month becomes 3 and the day is 59-59+1 = 1 March.
		month = days / DAYSINMONTH; // calculate a month that will be near the true date
		month = month + 1; // add 1, since index starts at 1, not at zero
		tempMonth = date_day_tab[(int)month];// this month number is always equal or below the resultant month
		// Entry [month] is where the next month starts; when month > 1 that is after February, so
		// a leap day shifts it.
		if(leap == 1 && month > 1)
		{
			tempMonth+=1;				
		}
		
		if(days >= tempMonth)// if days>=days caluculated for month =month then the actual month is >=month
		{
			// days >= days_per_month, compute month resultant month is either month or month+1
			month= month + 1;//resultant month is either month or month+1
		}
		else
		{
			// days<days_per_month, the resultant month is month
			tempMonth = date_day_tab[(int)month - 1];
			// In a leap year, days 59 gives tempMonth 31, and month 2 gets no shift, so the day is
			// 59-31+1 = 29 February.
			if( leap ==1 && month > 2)
			{
				tempMonth+=1;
			}
		}
		
		days = days - tempMonth + 1;

		Calendar cal = Calendar.getInstance();
	    // Calendar months are zero-based. The time of day is left as it was at getInstance(), so
	    // the result carries the current clock time.
	    cal.set((int)year, (int)month-1, (int)days);

	    return new Date(cal.getTimeInMillis());		
	}
	
	/**
	 * converts java.util.Date to magic date
	 * @param date
	 * @return the magic date, 0 on failure
	 */
	public static Long toMagicDate(Date date)
	{
		long year, month = 0, leap, day, msMonth, fourHundredYears, fourYears, hundredYears, years, tempMonth;
		
		long result = 0;
		
		try
		{
			//separate date
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
	        
	        year =  cal.get(Calendar.YEAR);
	        month =  cal.get(Calendar.MONTH)+1;
	        day =  cal.get(Calendar.DAY_OF_MONTH);
	        leap = (((( year % 4) == 0) && (( year % 100) != 0)) || ((year % 400) == 0))?1:0;             
	          
	        if(day == 0 && month == 0 && year == 0)
			{
				return new Long(0);
			}
			else if(day == 0 || month == 0 || year == 0 || month > 12)
			{
				// Any single zero part, or a month above 12, yields the out-of-range value
				// 1,000,000,000.
				return new Long((long)1E9);
			}
			
			
			// split the completed years into 400-year, 100-year, 4-year and single-year counts
	        years = year - 1;
	        fourHundredYears = years / 400;
	        years = years - fourHundredYears * 400;  
	        hundredYears = years / 100;
	        years = years - hundredYears * 100;  
	        fourYears = years / 4;
	        years = years - fourYears * 4;  
	        
	        // calculate temp_mon from valid range for this date 
	        tempMonth = date_day_tab[(int)month-1];
	        // calulate days in month within valid range 
	        msMonth = date_day_tab[(int)month];

	        // msMonth is where the next month starts and tempMonth where this one starts, so their
	        // difference is the month length. For February in a leap year that is 60 - 31 = 29.
	        if(leap == 1 && month > 1)
	        {
	        	if(month > 2)
	        	{
	        		tempMonth+=1; // for the months after February, there is an additional leap year day
	        	}
	        	msMonth += 1; // for the months after February, there is an additional leap year day
	        }	        
	       
	        if((day) > (msMonth - tempMonth))// if day is beyond the valid month range
	        {
	        	return new Long((long)1E9);// set it to the large number
	        }      
	           
	        result = fourHundredYears * DAYSINFOURCENT + (hundredYears) * DAYSINCENTURY + (fourYears) * DAYSINFOURYEAR + (years) * DAYSINYEAR + (tempMonth + (day));
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return new Long(0);
		}
		return new Long(result);		
	}
	
	public static Date fromMagicTime(int magicTime)
	{
		if(magicTime <=0 )
		{
			return null;
		}
		
		int hours = magicTime / 3600;
		int minutes = (magicTime - (hours * 3600) ) / 60;
		int seconds = magicTime - (hours * 3600) - (minutes * 60);
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, seconds);
		
	    return new Date(cal.getTimeInMillis());
	}
	
	public static Integer toMagicTime(Date date)
	{
		//separate Time
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
        
        long hours =  cal.get(Calendar.HOUR_OF_DAY);
        long minutes =  cal.get(Calendar.MINUTE);
        long seconds =  cal.get(Calendar.SECOND);
		
		int result = ( int ) ((hours * 3600) + (minutes * 60) + seconds);
		
		return new Integer(result);
	}
	
	public static void main(String[] args)
	{
	}
}
