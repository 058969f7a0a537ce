// Stand-in for the outside cache library's com.tangosol.util.ConcurrentMap
// (that library cannot be had): a map with per-key locks and a map-wide lock.
package com.tangosol.util;

import java.util.Map;

/**
* ConcurrentMap adds explicit key locking to a Map.
*/
public interface ConcurrentMap
        extends Map
    {
    /**
    * The key that stands for the whole map in lock and unlock.
    */
    public static final Object LOCK_ALL = new Object();

    /**
    * Try to lock the key without waiting.
    *
    * @param oKey  the key, or LOCK_ALL
    *
    * @return true if the lock was obtained
    */
    public boolean lock(Object oKey);

    /**
    * Lock the key, waiting as long as given.
    *
    * @param oKey   the key, or LOCK_ALL
    * @param cWait  -1 to wait forever, 0 not to wait, otherwise milliseconds
    *
    * @return true if the lock was obtained
    */
    public boolean lock(Object oKey, long cWait);

    /**
    * Release one level of the lock of the key.
    *
    * @param oKey  the key, or LOCK_ALL
    *
    * @return true if a held lock was released
    */
    public boolean unlock(Object oKey);
    }
