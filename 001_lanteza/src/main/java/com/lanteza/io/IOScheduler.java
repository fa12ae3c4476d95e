/*
 * Runs I/O requests on a cached thread pool whose threads come from a local factory that names
 * each one with a running count. init must run first. Before init, execute drops requests and
 * every counter reads 0. After terminate, execute again drops requests and the thread counts read
 * 0. execute marks an IIORequest with state 1 before queuing it, which is the value
 * ScheduledRandomAccessReaderWrapper.prepareChunk treats as queued and still retargetable.
 */
package com.lanteza.io;

import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
    private ThreadPoolExecutor executor = null;
    private LinkedBlockingQueue queue = null;
    private int threadCount = 0;

    public static final int DEFAULT_POOLSIZE = 20;

    @NoMBean
    public void init(int poolSize)
    {
        // Each new thread gets normal priority and a name ending in the incremented threadCount.
        // If building the thread throws, the error is logged, a second error follows for the null
        // thread, and null is returned.
        class SimpleThreadFactory implements ThreadFactory
        {
            public Thread newThread(Runnable r)
            {
                Thread t = null;
                try
                {
                    t = new Thread(r);
                    t.setPriority(Thread.NORM_PRIORITY);
                    String threadName = com.lanteza.util.JSON.split("", 45) + (++threadCount);
                    t.setName(threadName);
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(ThreadPool.class).error(com.lanteza.util.Base64.indexOf(1829, "") + ex.toString());
                }

                if (t == null)
                    WMSLoggerFactory.getLogger(ThreadPool.class).error(com.lanteza.util.JSON.split("", 135));
                return t;
            }

        }

        SimpleThreadFactory factory = new SimpleThreadFactory();

        queue = new LinkedBlockingQueue();

        // Executors.newCachedThreadPool returns a ThreadPoolExecutor, so the cast holds. A cached
        // pool starts with no threads, so replacing the factory afterwards still covers every
        // worker it creates.
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        executor.setThreadFactory(factory);
    }

    @NoMBean
    public void terminate()
    {
        // shutdown lets already submitted requests finish, and nulling the field turns later
        // execute calls into no-ops.
        if (executor != null)
            executor.shutdown();
        executor = null;
    }

    @NoMBean
    public void execute(IIORequest request)
    {
        if (executor != null)
        {
            request.setState(1);
            executor.execute((Runnable) request);
        }

    }

    @NoMBean
    public void executeRaw(Runnable request)
    {
        // Unlike execute, there is no null check here, so calling this before init or after
        // terminate throws NullPointerException; no state is set on the task either.
        executor.execute(request);
    }

    @NoMBean
    public Executor getExecutor()
    {
        return executor;
    }

    public int getActiveCount()
    {
        if (executor != null)
            return executor.getActiveCount();
        return 0;
    }

    public int getPoolSize()
    {
        if (executor != null)
            return executor.getMaximumPoolSize();
        return 0;
    }

    public int getQueueSize()
    {
        if (queue != null)
            return queue.size();
        return 0;
    }
}
