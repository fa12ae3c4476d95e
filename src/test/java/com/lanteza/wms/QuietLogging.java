package com.lanteza.wms;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.rules.ExternalResource;

// debug and info logging goes through the server's log context, which a unit test does not start:
// the root logger stays at WARN while each test runs
public class QuietLogging extends ExternalResource
{
	private Level rootLevel = null;

	@Override
	protected void before()
	{
		rootLevel = Logger.getRootLogger().getLevel();
		Logger.getRootLogger().setLevel(Level.WARN);
	}

	@Override
	protected void after()
	{
		Logger.getRootLogger().setLevel(rootLevel);
	}
}
