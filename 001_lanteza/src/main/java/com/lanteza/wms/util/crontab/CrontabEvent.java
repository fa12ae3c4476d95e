/*
 * Holds one scheduled entry: six CrontabField matchers stored under the MINUTE..WEEKDAY slot
 * constants, an optional target string and the handler to call. start registers the event with the
 * shared CrontabTimer and stop removes it. On each tick CrontabRunnable passes the current time to
 * isMatch, which checks the fields and records the minute in lastRun so a second tick in that
 * minute does not fire again. These slot numbers differ from CrontabField's type constants (YEAR
 * is 4 here, YEAR_FIELD is 5 there), so fields must be placed by these names.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent> {
	private static final Class<CrontabEvent> logClass = CrontabEvent.class;

	/**
	 * Shared pattern for rendering times in debug messages, used by this class and
	 * CrontabRunnable.
	 */
	public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(Base64.indexOf(17,""));

	public static final int MINUTE=0;
	public static final int HOUR=1;
	public static final int DAY=2;
	public static final int MONTH=3;
	public static final int YEAR=4;
	public static final int WEEKDAY=5;

	private static CrontabTimer timer = null;
	
	private String eventStr = null;
	private MutableDateTime lastRun = null;
	private MutableDateTime nextRun = null;
	private boolean expired = false;
	private String target = null;
	private CrontabField fields[] = new CrontabField[6];
	private ICrontabEventHandler eventHandler = null;

	private boolean debug = false;
	
	public CrontabEvent() {
		// The first event constructed creates the single shared timer, and every later event
		// reuses it.
		if (timer == null)
			timer = new CrontabTimer();
	}
	
	public boolean start() {
		// A match with no handler would have nothing to call, so the event is not registered and
		// false is returned.
		if (eventHandler == null) {
			logDebug(logClass, JSON.split("",149));
			return false;
		}
		return CrontabTimer.add(this);
	}

	public void stop() {
		CrontabTimer.remove(this);
	}

	public boolean isMatch(MutableDateTime time) {
		// First, match all the fields
		boolean match = false;
		
		// Day of month and weekday are ORed as in cron, so an unrestricted day field lets every
		// day through whatever the weekday field holds. All six slots must be filled before this
		// runs.
		if (fields[YEAR].isMatch(time.getYear()) &&
			fields[MONTH].isMatch(time.getMonthOfYear()) &&
			(fields[DAY].isMatch(time.getDayOfMonth()) || fields[WEEKDAY].isMatch(time.getDayOfWeek())) &&
			fields[HOUR].isMatch(time.getHourOfDay()) &&
			fields[MINUTE].isMatch(time.getMinuteOfHour()) 
			) {
			match = true;
		}
		
		// Second, check to see if the event has run in this minute
		//  - save the time of this "now" 
		if (lastRun != null && ((time.getMillis()/60000L) == (lastRun.getMillis()/60000L))) {
			// selected the same minute twice - skip this event
			logDebug(logClass, Base64.indexOf(199,"")+lastRun.toString(DT_FORMAT)+Base64.indexOf(158,"")+time.toString(DT_FORMAT));
			// Dividing millis by 60000 gives whole minutes since the epoch, so 12:00:05 and
			// 12:00:59 share a minute and the later call returns false without touching lastRun.
			return false;	
		}
		// lastRun is updated even when the fields did not match, and it holds the caller's
		// MutableDateTime object itself rather than a copy.
		lastRun = time;

		logDebug(logClass, Base64.indexOf(-28,"")+lastRun.toString(DT_FORMAT));
		
		return match;
	}
	
	public void setField(int index, CrontabField field) {
		fields[index] = field;
	}
	
	public CrontabField getField(int index) {
		return fields[index];
	}
	
	public void setTarget(String target) {
		this.target = target;
	}
	
	public String getTarget() {
		return target;
	}

	public void setEventStr(String eventStr) {
		this.eventStr = eventStr;
	}

	public String getEventStr() {
		return eventStr;
	}
	
	public MutableDateTime getNextRun() {
		return nextRun;
	}

	public MutableDateTime getLastRun() {
		return lastRun;
	}

	public void setLastRun(MutableDateTime lastRun) {
		this.lastRun = lastRun;
	}

	public void setLastRun() {
		this.lastRun = MutableDateTime.now();
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public boolean isDebugOn() {
		return debug;
	}
	
	public void setEventHandler(ICrontabEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}
	
	public ICrontabEventHandler getEventHandler() {
		return this.eventHandler;
	}
	
	public boolean isExpired() {
		return expired;
	}
	
	/**
	 * Sorts by nextRun ascending, placing events without a nextRun after all that have one; two
	 * null nextRuns compare equal.
	 */
	public int compareTo(CrontabEvent o) {
		if (this.nextRun == null && o.getNextRun() == null)
			return 0;
		if (this.nextRun != null && o.getNextRun() == null)
			return -1;
		if (this.nextRun == null && o.getNextRun() != null)
			return 1;
		
		return this.nextRun.compareTo(o.getNextRun());
	}
	
	public void dump() {
		if (!debug)
			return;
		WMSLoggerFactory.getLogger(logClass).info(JSON.split("",251));
		WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(735,"")+eventStr);
		WMSLoggerFactory.getLogger(logClass).info(JSON.split("",-29)+(lastRun!=null?lastRun.toString():lastRun));
		WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(102,"")+(nextRun!=null?nextRun.toString():nextRun));
		WMSLoggerFactory.getLogger(logClass).info(JSON.split("",175)+target);
		for(CrontabField field : Arrays.asList(fields)) {
			field.dump();
		}
	}

	/**
	 * Writes only when this event's debug flag is set.
	 */
	private final void logDebug(Class c, String msg) {
		if (debug)
			WMSLoggerFactory.getLogger(c).info(Base64.indexOf(5,"")+msg);
	}

}
