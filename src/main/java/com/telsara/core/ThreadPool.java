/*
 * Runs submitted jobs on reused threads. submitJob takes the most recently idled thread from the
 * head of m_pool, or starts a new one when none is free. A thread that finishes a job puts itself
 * back at the head and waits up to IDLE_TIME ms for another before trying to leave. m_pool's
 * monitor guards the list, and each thread's own monitor guards its job, which setJob hands over
 * with notify. The pool registers with the management server and exposes read-only counts.
 */
package com.telsara.core;

import com.telsara.core.management.AttributeInfo;
import com.telsara.core.management.IAttributeInfo;
import com.telsara.core.management.IManagedComponent;
import com.telsara.core.management.ManagementServer;

import java.util.LinkedList;

public class ThreadPool
	implements IManagedComponent
{
	private class PooledThread
		extends Thread
	{
		private Runnable m_job;

		public PooledThread(
			Runnable job)
		{
			super(m_threadGroup, IDLE_NAME);
			m_job = job;
		}

		/**
		 * Because this method is synchronized, the lock is held while the job runs and is released
		 * only inside wait. A submitter that has taken this thread from m_pool therefore blocks in
		 * setJob until the thread waits, so its notify cannot be missed.
		 */
		public synchronized void run()
		{
			do
			{
				// An exception from the job leaves run and ends the thread before it rejoins
				// m_pool.
				m_job.run();
				m_job = null;
				setName(IDLE_NAME);
				synchronized (m_pool)
				{
					m_pool.addFirst(this);
				}
				try
				{
					// wait can return on the 300000 ms timeout, on notify or spuriously; the m_job
					// test below tells these apart.
					wait(IDLE_TIME);
				} catch (InterruptedException x)
				{
				}
				if (m_job == null)
				{
					// idle timeout: leave unless a submitter has already claimed this thread
					synchronized (m_pool)
					{
						// If the remove fails, a submitter has already claimed this thread and
						// will call setJob, so it must wait without a timeout for that job instead
						// of exiting.
						if (m_pool.remove(this))
						{
							break;
						}
					}
					while (m_job == null)
					{
						try
						{
							wait();
						} catch (InterruptedException x)
						{
						}
					}
				}
			} while (true);
		}

		private synchronized void
		setJob(
			Runnable job)
		{
			m_job = job;
			notify();
		}
	}

	private static final String IDLE_NAME = "IdleThread";
	private static final long IDLE_TIME = 300000;

	/**
	 * This is the shared pool used by the static submit methods. Its threads are daemons in group
	 * "PooledThreads", and the pool is created and registered when the class loads.
	 */
	private static final ThreadPool s_defaultPool = new ThreadPool("PooledThreads");

	public static void
	submit(
		String name,
		Runnable job)
	{
		s_defaultPool.submitJob(name, job);
	}

	public static void
	submit(
		Runnable job)
	{
		s_defaultPool.submitJob("PooledThread", job);
	}

	private ThreadGroup m_threadGroup;
	private LinkedList<PooledThread> m_pool = new LinkedList<PooledThread>();
	private boolean m_daemonPool;

	public ThreadPool(
		ThreadGroup threadGroup,
		boolean daemonPool)
	{
		m_threadGroup = threadGroup;
		m_daemonPool = daemonPool;
		ManagementServer.getInstance().registerManagedComponent(this);
	}

	public ThreadPool(
		String groupName,
		boolean daemonPool)
	{
		this(new ThreadGroup(groupName), daemonPool);
	}

	public ThreadPool(
	    String groupName)
	{
	    this(groupName, true);
	}

	public void
	submitJob(
		String name,
		Runnable job)
	{
		if (job == null)
		{
			return;
		}
		PooledThread thread = null;
		synchronized (m_pool)
		{
			if (!m_pool.isEmpty())
			{
				thread = m_pool.removeFirst();
			}
		}
		if (thread != null)
		{
			// The name is set before the job is handed over; after each job the thread renames
			// itself IDLE_NAME.
			thread.setName(name);
			thread.setJob(job);
		} else
		{
			thread = new PooledThread(job);
			thread.setName(name);
			thread.setDaemon(m_daemonPool);
			thread.start();
		}
	}

	public String getType()
	{
		return "ThreadPool";
	}

	public String getName()
	{
		return m_threadGroup.getName();
	}

	public String getDescription()
	{
		return getName() + " Thread Pool";
	}

	public IAttributeInfo[] getAttributes()
	{
		return new IAttributeInfo[] {
			new AttributeInfo("TotalThreads", Integer.class, "Total Threads", true, false),
			new AttributeInfo("FreeThreads", Integer.class, "Free Threads", true, false),
			new AttributeInfo("DaemonPool", Boolean.class, "Is this thread pool a daemon one?", true, false)
		};
	}

	public Object getAttribute(
		String name)
	{
		if (name.equals("TotalThreads"))
		{
			// Counts the live threads in the group, which is an estimate by ThreadGroup's own
			// rules.
			return m_threadGroup.activeCount();
		}
		if (name.equals("FreeThreads"))
		{
			return m_pool.size();
		}
		if (name.equals("DaemonPool"))
		{
			return m_daemonPool;
		}
		return null;
	}

	public boolean setAttribute(
		String name,
		Object value)
	{
		return false;
	}
}
