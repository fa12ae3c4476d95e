/*
 * Abstract class with no members of its own; it cannot be instantiated.
 */
package com.lanteza.wms.client;

public abstract class ConnectionCounterBase
{
}
