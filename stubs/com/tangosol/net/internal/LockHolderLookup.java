// Stand-in for the outside cache library's
// com.tangosol.net.internal.LockHolderLookup (that library cannot be had):
// finds the member that holds the lock of a key.
package com.tangosol.net.internal;

import com.tangosol.net.Member;
import com.tangosol.net.StorageEntry;
import com.tangosol.util.Base;
import com.tangosol.util.InvocableMap;

import java.util.Iterator;
import java.util.Set;

/**
* LockHolderLookup aggregates the stored entries of a partitioned cache into
* the id of the member holding a lock on one of their keys.
*/
public class LockHolderLookup
        implements InvocableMap.EntryAggregator
    {
    /**
    * Return the id of the lock holder.
    *
    * @param setEntries  the StorageEntry objects (one for one key)
    *
    * @return the Integer member id, or null if no key is locked
    */
    public Object aggregate(Set setEntries)
        {
        for (Iterator iter = setEntries.iterator(); iter.hasNext(); )
            {
            Member member = ((StorageEntry) iter.next()).getLockHolder();
            if (member != null)
                {
                return Base.makeInteger(member.getId());
                }
            }
        return null;
        }
    }
