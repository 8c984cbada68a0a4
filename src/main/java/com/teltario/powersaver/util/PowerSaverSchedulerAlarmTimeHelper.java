/*
 * Works out the current or next window between a daily start time and due time, and whether an
 * alarm must be set again. isNeedResetAlarm builds both ends from today's clock times and shifts
 * them when the window crosses midnight or has already ended. It stores the results in fields that
 * getStartMillis and getDueMillis return, and both are 0 before the first call.
 */
package com.teltario.powersaver.util;

import java.util.Calendar;

public class PowerSaverSchedulerAlarmTimeHelper {

	private long startMillis;
	private long dueMillis;
	
	// build a calendar for the given time of day, shifted by a number of days
	private Calendar buildCalendar(int hour, int minute, int dayOffset){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        calendar.set( Calendar.HOUR_OF_DAY, hour);
        calendar.set( Calendar.MINUTE, minute);
        calendar.set( Calendar.SECOND, 0);
        calendar.set( Calendar.MILLISECOND,0);
        return calendar;
	}
	private Calendar getCalendar(int hour, int minute){
		return buildCalendar(hour, minute, 0);
	}
	
	/**
	 * Example, window 22:00 to 06:00 checked at 23:00. Due 06:00 today is not after start 22:00,
	 * so start becomes yesterday 22:00. Both ends are then past, so start moves to today 22:00 and
	 * due moves to tomorrow 06:00. 23:00 lies inside that window, so the result is false. Equal
	 * start and due times are treated as crossing midnight.
	 */
	public boolean isNeedResetAlarm(int startHour, int startMinute,
			int dueHour, int dueMinute) {
		boolean isNeedResetAlarm = true;
		long startMillis = getCalendar(startHour, startMinute).getTimeInMillis();
		long dueMillis = getCalendar(dueHour, dueMinute).getTimeInMillis();
		long currentMillis = System.currentTimeMillis();
		// Logs the values stored by the previous call, not the ones just computed.
		Logging.log("SchedulerAlarmTimeHelper", "SchedulerAlarmTimeHelper Intial startMillis = " + this.startMillis + 
			" ; dueMillis = "+this.dueMillis+" ; currentMillis = "+currentMillis);
		int dayOffset = 0;

		// if the period crosses midnight
		if(dueMillis<=startMillis){
			startMillis = buildCalendar(startHour, startMinute, -1).getTimeInMillis();
			dayOffset = -1;
			Logging.log("SchedulerAlarmTimeHelper", "SchedulerAlarmTimeHelper Reset startMillis = " + startMillis);	
		}

		// if both start and due time are before current
		if (startMillis < currentMillis && dueMillis < currentMillis) {
			dayOffset +=1;
			startMillis = buildCalendar(startHour, startMinute, dayOffset).getTimeInMillis();
			// Due always moves to tomorrow here, because in both cases the ended window's due time
			// was today.
			dueMillis = buildCalendar(dueHour, dueMinute, 1).getTimeInMillis();
			Logging.log("SchedulerAlarmTimeHelper", "SchedulerAlarmTimeHelper Reset startMillis = " + startMillis +
				" ; dueMillis = "+dueMillis);	
		}
		// it is in the scheduled time area, it does not need to reset the alarm.
		if (startMillis < currentMillis && currentMillis < dueMillis) {
			isNeedResetAlarm = false;
			Logging.log("SchedulerAlarmTimeHelper", "SchedulerAlarmTimeHelper isNeedResetAlarm =  "+isNeedResetAlarm );
		}

		this.startMillis = startMillis;
		this.dueMillis = dueMillis;
		return isNeedResetAlarm;
	}
	
	public long getStartMillis(){
		return startMillis;
	}
	
	public long getDueMillis(){
		return dueMillis;
	}
	
}
