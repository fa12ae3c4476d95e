/*
 * Callback that a request runs to perform its I/O work.
 */
package com.lanteza.io;

public interface IIOTarget
{
	public void executeIORequest();
}
