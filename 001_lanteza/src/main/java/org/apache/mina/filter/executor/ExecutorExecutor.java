package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

// hands the work of an ExecutorFilter to a pool the server already runs
public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	/**
	 * Passed straight through; a null executor fails on the first call.
	 */
	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
