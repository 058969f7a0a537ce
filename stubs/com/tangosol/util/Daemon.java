// Stand-in for the outside cache library's com.tangosol.util.Daemon (that
// library cannot be had): owns one thread that runs this object's
// run() method, and the start and stop requests for it.
package com.tangosol.util;

/**
* Daemon runs its run() method on its own thread, once started. Subclasses poll
* isStopping() to end run() once stop() has been called.
*/
public abstract class Daemon
        implements Runnable
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a Daemon.
    *
    * @param sName      the name of the thread
    * @param nPriority  the priority of the thread
    * @param fDaemon    true for a daemon thread (one that does not keep the
    *                   JVM alive)
    */
    protected Daemon(String sName, int nPriority, boolean fDaemon)
        {
        m_sThreadName     = sName;
        m_nThreadPriority = nPriority;
        m_fThreadDaemon   = fDaemon;
        }


    // ----- Daemon methods -------------------------------------------------

    /**
    * Start the thread (once); isRunning() is true when this method returns.
    */
    public synchronized void start()
        {
        Thread thread = new Thread(new Runnable()
            {
            public void run()
                {
                try
                    {
                    Daemon.this.run();
                    }
                finally
                    {
                    m_fThreadRunning = false;
                    }
                }
            }, m_sThreadName);
        thread.setDaemon(m_fThreadDaemon);
        thread.setPriority(m_nThreadPriority);
        thread.setContextClassLoader(m_loaderThread);
        m_threadRun      = thread;
        m_fThreadRunning = true;
        thread.start();
        }

    /**
    * Ask the thread to stop, without waiting for it.
    */
    public void stop()
        {
        stop(false);
        }

    /**
    * Ask the thread to stop: run() ends once it has finished its current
    * work. Tasks not yet started are dropped.
    *
    * @param fWait  true to wait for the thread to end, unless this is called
    *               on the daemon's own thread
    */
    public void stop(boolean fWait)
        {
        Thread thread;
        synchronized (this)
            {
            m_fThreadStopping = true;
            thread            = m_threadRun;
            notifyAll();
            }
        if (fWait && thread != null && thread != Thread.currentThread())
            {
            try
                {
                thread.join();
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                }
            }
        }

    /**
    * Check whether the thread has been started and has not ended.
    *
    * @return true if the daemon is running
    */
    public boolean isRunning()
        {
        return m_fThreadRunning;
        }

    /**
    * Check whether a stop has been requested.
    *
    * @return true once stop() has been called
    */
    public boolean isStopping()
        {
        return m_fThreadStopping;
        }

    /**
    * Set the context class loader of the thread; call this before start().
    *
    * @param loader  the context class loader
    */
    public void setThreadContextClassLoader(ClassLoader loader)
        {
        m_loaderThread = loader;
        }

    /**
    * Describe the daemon.
    *
    * @return the class, thread name and state
    */
    public String toString()
        {
        return ClassHelper.getSimpleName(getClass()) + "{Name=" + m_sThreadName
                + ", Running=" + isRunning() + ", Stopping=" + isStopping() + '}';
        }


    // ----- data members ---------------------------------------------------

    /**
    * The name of the thread.
    */
    private final String m_sThreadName;

    /**
    * The priority of the thread.
    */
    private final int m_nThreadPriority;

    /**
    * Whether the thread is a daemon thread.
    */
    private final boolean m_fThreadDaemon;

    /**
    * The context class loader of the thread.
    */
    private volatile ClassLoader m_loaderThread;

    /**
    * The thread, once started.
    */
    private Thread m_threadRun;

    /**
    * Whether the thread has been started and has not ended.
    */
    private volatile boolean m_fThreadRunning;

    /**
    * Whether a stop has been requested.
    */
    private volatile boolean m_fThreadStopping;
    }
