// Stand-in for the outside cache library's com.tangosol.util.TaskDaemon (that
// library cannot be had): a daemon thread that runs Runnable tasks in the
// order of their scheduled times (Base.getSafeTimeMillis() time base).
package com.tangosol.util;

import java.util.ArrayList;
import java.util.List;

/**
* TaskDaemon runs scheduled tasks one at a time on its thread. A task that
* throws is passed to onException() and the daemon goes on.
*/
public class TaskDaemon
        extends Daemon
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a TaskDaemon of normal priority on a daemon thread.
    *
    * @param sName  the name of the thread
    */
    public TaskDaemon(String sName)
        {
        this(sName, Thread.NORM_PRIORITY, true);
        }

    /**
    * Construct a TaskDaemon; it runs once start() is called.
    *
    * @param sName      the name of the thread
    * @param nPriority  the priority of the thread
    * @param fDaemon    true for a daemon thread
    */
    public TaskDaemon(String sName, int nPriority, boolean fDaemon)
        {
        super(sName, nPriority, fDaemon);
        }


    // ----- TaskDaemon methods ---------------------------------------------

    /**
    * Run the task on the daemon thread at or after the given time; a past
    * time runs it as soon as possible. Tasks of equal time run in the order
    * they were scheduled. May be called from any thread, including the
    * daemon's own.
    *
    * @param task         the task
    * @param ldtAbsolute  the time, in the Base.getSafeTimeMillis() base
    */
    public void scheduleTask(Runnable task, long ldtAbsolute)
        {
        synchronized (this)
            {
            List listTask = m_listTask;
            int  i        = listTask.size();
            while (i > 0 && ((Long) ((Object[]) listTask.get(i - 1))[0]).longValue() > ldtAbsolute)
                {
                --i;
                }
            listTask.add(i, new Object[] {Long.valueOf(ldtAbsolute), task});
            notifyAll();
            }
        }

    /**
    * Run the task on the daemon thread as soon as possible.
    *
    * @param task  the task
    */
    public void executeTask(Runnable task)
        {
        scheduleTask(task, Base.getSafeTimeMillis());
        }

    /**
    * Run due tasks until a stop is requested.
    */
    public void run()
        {
        while (true)
            {
            Runnable task = null;
            synchronized (this)
                {
                List listTask = m_listTask;
                while (!isStopping())
                    {
                    long cWait = 0L;
                    if (!listTask.isEmpty())
                        {
                        Object[] aoTask = (Object[]) listTask.get(0);
                        cWait = ((Long) aoTask[0]).longValue() - Base.getSafeTimeMillis();
                        if (cWait <= 0L)
                            {
                            listTask.remove(0);
                            task = (Runnable) aoTask[1];
                            break;
                            }
                        }
                    try
                        {
                        wait(cWait);
                        }
                    catch (InterruptedException e)
                        {
                        // re-check the queue and the stop request
                        }
                    }
                }

            if (task == null)
                {
                return;
                }

            try
                {
                task.run();
                }
            catch (Throwable e)
                {
                onException(e, task);
                }
            }
        }

    /**
    * Report a task that threw; the default prints it to stderr.
    *
    * @param e     what the task threw
    * @param task  the task
    */
    protected void onException(Throwable e, Runnable task)
        {
        Base.err(this + ": task " + task + " failed:");
        Base.err(e);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The scheduled tasks as {Long time, Runnable}, ordered by time.
    */
    private final List m_listTask = new ArrayList();
    }
