package com.lanteza.wms.util.crontab;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrontabFieldTest
{
	// a minute field with no spec takes every minute: stepping from 58 reaches 59, then runs out
	@Test
	public void allValuesFieldStepsUpToItsLastValue()
	{
		CrontabField field = new CrontabField(false);
		field.init(CrontabField.MINUTE_FIELD, null);
		field.set(58);
		assertEquals(59, field.incrememnt());
		assertEquals(-1, field.incrememnt());
	}
}
