// Stand-in for the outside cache library's
// com.tangosol.net.internal.SessionOptimisticRemove (that library cannot be
// had): removes a serialized session model if it has the expected version.
package com.tangosol.net.internal;

import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.InvocableMap;

/**
* SessionOptimisticRemove removes a stored model whose version is the given
* one. Its result is the removed version, minus the stored version if that
* differs, and 0 if there is no model.
*/
public class SessionOptimisticRemove
        extends ModelLayout
        implements InvocableMap.EntryProcessor
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct the processor.
    *
    * @param nVersion  the version the stored model must have
    */
    public SessionOptimisticRemove(int nVersion)
        {
        m_nVersion = nVersion;
        }


    // ----- EntryProcessor interface ---------------------------------------

    /**
    * Remove the model if the version matches.
    *
    * @param entry  the stored entry (its value a Binary)
    *
    * @return the Integer result
    */
    public Object process(InvocableMap.Entry entry)
        {
        if (!entry.isPresent())
            {
            return Base.makeInteger(0);
            }
        int nVersion = getVersion((Binary) entry.getValue());
        if (nVersion != m_nVersion)
            {
            return Base.makeInteger(-nVersion);
            }
        entry.remove(false);
        return Base.makeInteger(nVersion);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The expected stored version.
    */
    private final int m_nVersion;
    }
