/*
 * Backport reentrant read-write lock exposed as a WMSReadWriteLock, adding nothing.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
