/*
 * Builds CrontabEvent objects from text, one per line. parseString splits a line into tokens and
 * gives the first six, in the order minute, hour, day, month, weekday, year, each to its own
 * CrontabField, placed in the event under CrontabEvent's matching slot; a missing token becomes an
 * unrestricted field and tokens after the sixth form the target. parseFile opens the file and
 * hands it to parseReader, which parses lines until the end or the first empty line. Failures are
 * logged, not thrown.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CrontabParser {
	private static final Class<CrontabParser> logClass = CrontabParser.class;
	
	public static ArrayList<CrontabEvent> parseFile(String fileName) {
		return parseFile(fileName, false);
	}
	
	public static ArrayList<CrontabEvent> parseFile(String fileName, boolean debug) {
		FileReader fr = null;
		// Stays null when the file is missing or an exception occurs, so callers must check for
		// null as well as for an empty list.
		ArrayList<CrontabEvent> events = null;
		
		File f = new File(fileName);
		if (f.exists()) {
			try {
				fr = new FileReader(f);
				events = parseReader(fr, debug);
				fr.close();
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(JSON.split("",3)+e.toString());
			}
		} else {
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(1215,"")+fileName);
		}
		
		return events;
	}
	
	public static CrontabEvent parseString(String eventStr) {
		return parseString(eventStr, false);
	}

	public static CrontabEvent parseString(String eventStr, boolean debug) {
		CrontabEvent event = null;
		String target = "";
		
		if (eventStr.startsWith("") || eventStr.length() <= 0)
			return event;
		
		event = new CrontabEvent();
		event.setDebug(debug);
		event.setEventStr(eventStr);

		String fields[] = eventStr.trim().split(JSON.split("",19));

		CrontabField minuteField = new CrontabField(debug);
		// A field left off the end of the line gets empty text, which CrontabField treats as
		// matching every value.
		if (CrontabField.MINUTE_FIELD < fields.length)
			minuteField.init(CrontabField.MINUTE_FIELD, fields[CrontabField.MINUTE_FIELD]);
		else
			minuteField.init(CrontabField.MINUTE_FIELD, "");
		// CrontabField's type numbers and CrontabEvent's slot numbers differ for weekday and year,
		// so each field is stored through the event's own constant.
		event.setField(CrontabEvent.MINUTE,minuteField);

		CrontabField hourField = new CrontabField(debug);
		if (CrontabField.HOUR_FIELD < fields.length)
			hourField.init(CrontabField.HOUR_FIELD, fields[CrontabField.HOUR_FIELD]);
		else
			hourField.init(CrontabField.HOUR_FIELD, "");
		event.setField(CrontabEvent.HOUR,hourField);

		CrontabField dayField = new CrontabField(debug);
		if (CrontabField.DAY_FIELD < fields.length)
			dayField.init(CrontabField.DAY_FIELD, fields[CrontabField.DAY_FIELD]);
		else
			dayField.init(CrontabField.DAY_FIELD, "");
		event.setField(CrontabEvent.DAY,dayField);

		CrontabField monthField = new CrontabField(debug);
		if (CrontabField.MONTH_FIELD < fields.length)
			monthField.init(CrontabField.MONTH_FIELD, fields[CrontabField.MONTH_FIELD]);
		else
			monthField.init(CrontabField.MONTH_FIELD, "");
		event.setField(CrontabEvent.MONTH,monthField);

		CrontabField weekdayField = new CrontabField(debug);
		if (CrontabField.WEEKDAY_FIELD < fields.length)
			weekdayField.init(CrontabField.WEEKDAY_FIELD, fields[CrontabField.WEEKDAY_FIELD]);
		else
			weekdayField.init(CrontabField.WEEKDAY_FIELD, "");
		event.setField(CrontabEvent.WEEKDAY,weekdayField);

		CrontabField yearField = new CrontabField(debug);
		if (CrontabField.YEAR_FIELD < fields.length) {
			yearField.init(CrontabField.YEAR_FIELD, fields[CrontabField.YEAR_FIELD]);
		} else {
			yearField.init(CrontabField.YEAR_FIELD, "");
		}
		event.setField(CrontabEvent.YEAR,yearField);

		if (fields.length > CrontabField.MAX_FIELDS) {
			for(int i=CrontabField.MAX_FIELDS; i<fields.length; i++)
				target = target.concat(fields[i]);
			event.setTarget(target);
		}
		event.dump();
		
		return event;
	}
	
	private static ArrayList<CrontabEvent> parseReader(FileReader fr, boolean debug) {
	
		BufferedReader bufferedReader = null;
		String eventStr = null;
		ArrayList<CrontabEvent> events = new ArrayList<CrontabEvent>();

		try {
			bufferedReader = new BufferedReader(fr);
			
			// Reading stops at the first empty line as well as at the end, so lines after a blank
			// one are never parsed.
			while((eventStr = bufferedReader.readLine()) != null && eventStr.length() > 0) {
				CrontabEvent event = parseString(eventStr, debug);
				// Lines that parseString rejects are skipped rather than ending the read.
				if (event != null)
					events.add(event);
			}
		} catch(IOException ioe) {	
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("",759)+ioe.toString());
		} 
		
		// clean up
		try {
			if (bufferedReader != null){
				// Closing the BufferedReader also closes the FileReader it wraps; this runs even
				// after a read error, and events parsed before the error are still returned.
				bufferedReader.close();
				bufferedReader = null;
			}
		} catch(IOException ex) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.split("",-9)+ex.toString());
		}		
		
		events.trimToSize();
		return events;
	}

}
