/*
 * Performs one scheduler tick: reads the clock once, asks each event in the shared list whether it
 * matches that time and calls its handler, then has CrontabTimer run again at the start of the
 * next minute.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable {

	private static final Class<CrontabRunnable> logClass = CrontabRunnable.class;
	
	protected List<CrontabEvent> list = null;
	
	public CrontabRunnable(List<CrontabEvent> list) {
		this.list = list;
	}
	
	public void run() {
		boolean debug = false;
		
		// check all events and find matches
		MutableDateTime now = MutableDateTime.now();
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(183,"")+now.toString(CrontabEvent.DT_FORMAT));
		
		Iterator<CrontabEvent> iterator = list.iterator(); 
		while(iterator.hasNext()){
			CrontabEvent event = iterator.next();
			// The last event's flag decides whether the wait is logged after the loop.
			debug = event.isDebugOn();
				
			if (event.isMatch(now)) {
				ICrontabEventHandler handler = event.getEventHandler();
				if (handler != null)
					handler.onCronEvent(event);
			}
		}
		
		// find the next run 
		// default to 1-minute runs
		MutableDateTime future = MutableDateTime.now();
		long wait = future.getMillis();
		// From 10:15:42.300, rounding down gives 10:15:00 and adding a minute gives 10:16:00, so
		// wait is 17700 ms.
		future.minuteOfDay().roundFloor().addMinutes(1);
		wait = future.getMillis() - wait;

		if (wait < 0) {
			// do the next run immediately
			WMSLoggerFactory.getLogger(logClass).warn(JSON.split("",265));
			wait = 1;
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(5,"")+wait+JSON.split("",4));
		
		CrontabTimer.reschedule(wait);
		
	}
}
