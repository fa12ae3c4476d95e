/*
 * Turns one cron field's text into the set of values it allows and answers whether a number is in
 * that set. init parses the spec: null or empty means every value, otherwise each piece becomes a
 * literal, a range with optional step, or a bare step over the field's whole span, with month and
 * weekday names first turned into numbers, and the list is sorted. Months are kept as 0..11 and
 * weekdays as 1..7, shifted from the written numbers. A cursor (index, with -1 meaning nothing
 * selected, plus currentValue for unrestricted fields) is moved by set, incrememnt, reset and
 * clear and read by get.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField {
	
	private static final Class<CrontabField> logClass = CrontabField.class;

	private static final String fieldNames[] = { JSON.split("",6),
										Base64.indexOf(57,""),
										JSON.split("",137),
										JSON.split("",475),
										JSON.split("",3),
										Base64.indexOf(3477,"")									
									};
	
	public static final int MINUTE_FIELD = 0; 
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;
	
	public static final int MAX_FIELDS = 6;
	
	/**
	 * Highest value for each type, indexed by the *_FIELD constants; incrememnt uses it to end an
	 * unrestricted field.
	 */
	private static final int maxValues[] = { 59, 23, 31, 11, 7, Integer.MAX_VALUE };
	/**
	 * What firstValue gives an unrestricted field; the year instead uses the current year.
	 */
	private static final int defaultValues[] = { 0, 0, 1, 0, 1, 0 };
	
	private String shortMonths[] = null;
	private String shortWeekdays[] = null;

	private String spec;
	private boolean allValues = false;
	private int fieldType;
	private int index = 0;
	private int currentValue = -1;
	private ArrayList<Integer> values = null;
	
	private boolean debug = false;
	
	public CrontabField(boolean debug) {
		this.debug = debug;
	}

	public void init(int fieldType, String spec) {
		
		initNames();
		
		this.fieldType = fieldType;
		
		// No restriction; values stays null, so every path that reads the list checks allValues
		// first.
		if (spec == null || spec.length() <= 0) {
			allValues = true;
			this.spec = "";
			return;
		}
		
		// parse the spec string
		this.spec = spec;
		logDebug(JSON.split("",6)+spec);

		if (spec.equals("")) {
			allValues = true;
			return;
		}
			
		values = new ArrayList<Integer>();
		
		if (fieldType == MONTH_FIELD) {
			// Names become their written numbers, which the literal and range paths below then
			// shift like typed digits.
			spec = replaceMonthNames(this.spec);
		} else if (fieldType == WEEKDAY_FIELD) {
			spec = replaceWeekdayNames(this.spec);
		}

		String vals[] = spec.split("");
		
		for (int i=0; i<vals.length; i++) {
			int step = 0;
			String val = vals[i];

			int slash = vals[i].indexOf('/');
			// The text after the slash must parse as an integer, or init throws
			// NumberFormatException.
			if (slash > -1) {
				step = Integer.valueOf(vals[i].substring(slash+1));
				val = vals[i].substring(0,slash);
			}
			
			// A step with no base spans the field's full range, e.g. minutes with step 15 give 0,
			// 15, 30, 45. The step is nonzero here, which expandValues divides by.
			if (val.contentEquals("") && (step != 0)) {
				
				// just step values
				int vs[] = expandValues(fieldType, step);
				for (int j=0; j<vs.length; j++) {
					values.add(vs[j]);
				}	
			
			} else if (isRange(val)) {
				
				// range in format first-last
				int vs[] = expandRange(val, step);
				if (vs != null) {
					for (int j=0; j<vs.length; j++) {
						values.add(vs[j]);
					}
				}
				
			} else {

				// literal number
				int value = Integer.valueOf(val);
				
				// adjust for months 0..11 and days of week 1..7
				if (fieldType == MONTH_FIELD) {
					// Written months 1..12 become 0..11, and written weekdays 0..6 become 1..7.
					value--;
				} else if (fieldType == WEEKDAY_FIELD) {
					value++;
				}
				
				values.add(value);
			}
		}
		
		values.trimToSize();
		// Ascending order lets set stop at the first value not below its target.
		Collections.sort(values);
		
	}

	public boolean isAllValues() {
		return allValues;
	}
	
	public boolean isMatch(int value) {
		boolean match = false;
		
		if (allValues) {
			// valid for all values
			match = true;
		} else {
			
			Iterator<Integer> iterator = values.listIterator();
			while(iterator.hasNext()) {
				int v = iterator.next();
				if (v == value) {
					match = true;
					break;
				}
			}
		}
		
		return match;
	}
	
	/**
	 * Selects the smallest allowed value at or above the argument: with values 0,15,30,45, set(20)
	 * picks index 2 and returns 30, while set(50) clears the index and returns -1. Once the index
	 * is -1 it returns -1 without searching until reset or get selects the first value again.
	 */
	public int set(int value) {
		logDebug(Base64.indexOf(203,"")+fieldNames[fieldType]);
		int tempvalue = -1;
		if (index == -1) {
			// no value selected
			tempvalue = -1;
		} else if (!allValues) {
			// iterate and find the lowest number above or equal the target value
			// if all entries are less than value, set index to -1
			index = -1;
			for (int i=0; i<values.size(); i++) {
				int v = values.get(i);
				if (v >= value) {
					index = i;
					tempvalue = v;
					break;
				}
			}
		} else  {
			tempvalue = value;
			currentValue = value;
			index = 0;
		}
		
		logDebug(JSON.split("",6)+value+Base64.indexOf(16,"")+tempvalue);
		
		return tempvalue;
	}
	
	/**
	 * Returns the new index, not the value, or -1 once it runs past the last value; callers read
	 * the value through get.
	 */
	public int incrememnt() {
		logDebug(Base64.indexOf(4,"")+fieldNames[fieldType]);
		
		if (allValues) {
			// For an unrestricted field the value doubles as the index, so hour 23 steps to 24,
			// exceeds the maximum and yields -1.
			currentValue++;
			if (currentValue <= maxValues[fieldType])
				index = currentValue;
			else
				index = -1;
		} else {
			index++;
			if (index >= values.size())
				index = -1;
		}

		logDebug(Base64.indexOf(40,"")+index);
		
		return index;
	}
	
	public int reset() {
		logDebug(JSON.split("",4)+fieldNames[fieldType]);
		return firstValue();
	}

	public void clear() {
		logDebug(Base64.indexOf(6,"")+fieldNames[fieldType]);
		index = -1;
	}
	
	public int get() {
		// no value selected, return the first one 
		int value = -1;
		if (index == -1) {
			// firstValue supplies the value and also sets index to 0 as a side effect.
			value = firstValue();
		} else if (allValues) {
			value = currentValue;
		} else {
			value = values.get(index);	
		}
		return value;
	}
	
	
	public void dump() {
		if (!debug)
			return;
		
		String out = fieldNames[fieldType] + JSON.split("",273);
		if (allValues) {
			out += "";
		} else {
			Iterator<Integer> iterator = values.listIterator();
			while (iterator.hasNext()) {
				int val = iterator.next();
				out += val+"";
			}
		}
		WMSLoggerFactory.getLogger(logClass).info(out);
	}
	
	private final String replaceMonthNames(String spec) {
		// convert to lowercase and replace month names
		String val = spec.toLowerCase();
		for (int i=0; i<12; i++) {
			// Short month names come from the JVM's default locale, lowercased, with January
			// mapped to 1.
			val = val.replace(shortMonths[i],Integer.toString(i+1));
		}
		return val;
	}

	private final String replaceWeekdayNames(String spec) {
		// convert to lowercase and replace day names
		String val = spec.toLowerCase();
		for (int i=1; i<=7; i++) {
			// Calendar keeps short weekday names at 1..7 with Sunday at 1, so Sunday becomes 0 and
			// Saturday 6, which the literal path then raises back to 1..7.
			val = val.replace(shortWeekdays[i],Integer.toString(i-1));
		}
		return val;
	}

	private final boolean isRange(String spec) {
		boolean yes = false;

		int dash = spec.indexOf('-');
		// The dash needs text on both sides; "-5" is not a range and goes to the literal path as a
		// negative number.
		if (dash > 0 && dash < spec.length()-1)
			yes = true;

		return yes;
	}

	private final int[] expandRange(String spec, int interval) {
		int val[] = null;
		
		int dash = spec.indexOf('-');
		if (dash > 0 && dash < spec.length()-1) {
			int start = Integer.valueOf(spec.substring(0,dash));
			int stop = Integer.valueOf(spec.substring(dash+1));
			
			if (fieldType == MONTH_FIELD) {
				start--;
				stop--;
			} else if (fieldType == WEEKDAY_FIELD) {
				start++;
				stop++;
			}

			// expand to array of values
			if (interval == 0)
				interval = 1;
			// Count is the steps that fit plus one: minutes 1-5 step 2 give (5-1)/2+1 = 3 values,
			// 1, 3 and 5; months 3-5 are shifted first and give 2, 3, 4.
			val = new int[((stop-start)/interval)+1];
			for (int i=0; i<val.length; i++) {
				val[i] = start+(i*interval);
			}
			
		}
				
		return val;
	}
	
	private final int[] expandValues(int fieldType, int interval) {
		boolean valid = true;
		int val[] = null;
		int start = 0;
		int stop = 0;
		switch(fieldType) {
		case MINUTE_FIELD:
			start = 0;
			stop = 59;
			break;
		case HOUR_FIELD:
			start = 0;
			stop = 23;
			break;
		case DAY_FIELD:
			start=1;
			stop=31;
			break;
		case MONTH_FIELD:
			start = 0;
			stop = 11;
			break;
		case WEEKDAY_FIELD:
			start=1;
			stop=7;
			break;
		case YEAR_FIELD:
			Calendar calendar = Calendar.getInstance();
			start = calendar.get(Calendar.YEAR);
			// Years have no fixed span, so a bare step covers the current year and the ten after
			// it.
			stop = start + 10;
			break;
		default:
			valid = false;
		}

		if (valid) {
			// expand to array of values
			val = new int[((stop-start)/interval)+1];
			for (int i=0; i<val.length; i++) {
				val[i] = start+(i*interval);
			}
		}
		
		return val;
	}
	
	private final int firstValue() {
		int value = -1;

		if (allValues) {
			if (fieldType == YEAR_FIELD) {
				value = Calendar.getInstance().get(Calendar.YEAR);
			} else {
				value = defaultValues[fieldType];	
			}
		} else {
			value = values.get(0);
		}
		
		// The cursor restarts here, so the next incrememnt moves to the second value.
		index = 0;
		return value;
	}

	private final void initNames() {
		DateFormatSymbols fs = new DateFormatSymbols();
		shortMonths = fs.getShortMonths();
		for (int i=0; i<12; i++) {
			shortMonths[i] = shortMonths[i].toLowerCase();
		}
		shortWeekdays = fs.getShortWeekdays();
		// weekday names are stored at indexes 1..7
		for (int i=0; i<=7; i++) {
			shortWeekdays[i] = shortWeekdays[i].toLowerCase();
		}
	}
	private final void logDebug(String msg) {
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(5,"")+msg);
	}

}
