/*
 * Marker subtype of the backport ReadWriteLock that adds no methods.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
