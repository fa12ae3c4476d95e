/*
 * Exposes an integer request state that callers read and change.
 */
package com.lanteza.io;

public interface IIORequest
{
	public int getState();
	public void setState(int state);
}
