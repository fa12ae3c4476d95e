/*
 * Callback interface; onCronEvent receives the crontab event it is invoked for.
 */
package com.lanteza.wms.util.crontab;

public interface ICrontabEventHandler
{
	public void onCronEvent(CrontabEvent event);
}
