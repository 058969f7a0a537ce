// Stand-in for the outside cache library's com.tangosol.util.SegmentedConcurrentMap
// (that library cannot be had): a thread-safe Map of references with per-key
// locks that belong to the locking thread, are reentrant and counted, and a
// map-wide lock (LOCK_ALL) that excludes every other thread's key locks.
package com.tangosol.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* SegmentedConcurrentMap is a SegmentedHashMap with thread-owned key locks.
*/
public class SegmentedConcurrentMap
        extends SegmentedHashMap
        implements ConcurrentMap
    {
    // ----- ConcurrentMap interface ----------------------------------------

    /**
    * {@inheritDoc}
    */
    public boolean lock(Object oKey)
        {
        return lock(oKey, 0L);
        }

    /**
    * {@inheritDoc}
    */
    public boolean lock(Object oKey, long cWait)
        {
        Thread thread = Thread.currentThread();
        Map    mapLock = m_mapLock;
        synchronized (mapLock)
            {
            long ldtEnd = cWait > 0L ? System.currentTimeMillis() + cWait : 0L;
            while (!isLockable(oKey, thread))
                {
                long cRemain = 0L;
                if (cWait >= 0L && (cRemain = ldtEnd - System.currentTimeMillis()) <= 0L)
                    {
                    return false;
                    }
                try
                    {
                    mapLock.wait(cRemain);
                    }
                catch (InterruptedException e)
                    {
                    thread.interrupt();
                    return false;
                    }
                }
            Object[] aoLock = (Object[]) mapLock.get(oKey);
            if (aoLock == null)
                {
                mapLock.put(oKey, new Object[] {thread, Integer.valueOf(1)});
                }
            else
                {
                aoLock[1] = Integer.valueOf(((Integer) aoLock[1]).intValue() + 1);
                }
            return true;
            }
        }

    /**
    * {@inheritDoc}
    */
    public boolean unlock(Object oKey)
        {
        Map mapLock = m_mapLock;
        synchronized (mapLock)
            {
            Object[] aoLock = (Object[]) mapLock.get(oKey);
            if (aoLock == null || aoLock[0] != Thread.currentThread())
                {
                return false;
                }
            int cHolds = ((Integer) aoLock[1]).intValue() - 1;
            if (cHolds == 0)
                {
                mapLock.remove(oKey);
                mapLock.notifyAll();
                }
            else
                {
                aoLock[1] = Integer.valueOf(cHolds);
                }
            return true;
            }
        }


    // ----- internal -------------------------------------------------------

    /**
    * Check whether the thread may take the lock of the key now; the caller
    * holds the monitor of the lock map.
    *
    * @param oKey    the key, or LOCK_ALL
    * @param thread  the locking thread
    *
    * @return true if neither the key nor a conflicting lock is held by
    *         another thread
    */
    private boolean isLockable(Object oKey, Thread thread)
        {
        Map      mapLock = m_mapLock;
        Object[] aoLock  = (Object[]) mapLock.get(oKey);
        if (aoLock != null)
            {
            return aoLock[0] == thread;
            }
        if (oKey != LOCK_ALL)
            {
            aoLock = (Object[]) mapLock.get(LOCK_ALL);
            return aoLock == null || aoLock[0] == thread;
            }
        for (Iterator iter = mapLock.values().iterator(); iter.hasNext(); )
            {
            if (((Object[]) iter.next())[0] != thread)
                {
                return false;
                }
            }
        return true;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The held locks: key (or LOCK_ALL) to {owning Thread, Integer hold count}.
    */
    private final Map m_mapLock = new HashMap();
    }
