// Stand-in for the outside cache library's
// com.tangosol.net.internal.SessionOptimisticPut (that library cannot be
// had): stores a serialized session model if the stored one has the expected
// version.
package com.tangosol.net.internal;

import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.InvocableMap;

/**
* SessionOptimisticPut replaces a stored model whose version is the expected
* one. Its result is the new version on success, minus the stored version if
* that differs, and 0 if the model no longer exists.
*/
public class SessionOptimisticPut
        extends ModelLayout
        implements InvocableMap.EntryProcessor
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct the processor.
    *
    * @param binModel          the serialized model, carrying the new version
    * @param nVersionExpected  the version the stored model must have (0 for a
    *                          model never stored)
    * @param fNoLock           whether to skip locking; the put takes no lock
    *                          here, so it changes nothing
    */
    public SessionOptimisticPut(Binary binModel, int nVersionExpected, boolean fNoLock)
        {
        m_binModel         = binModel;
        m_nVersionExpected = nVersionExpected;
        }


    // ----- EntryProcessor interface ---------------------------------------

    /**
    * Store the model if the version matches.
    *
    * @param entry  the stored entry (its value a Binary)
    *
    * @return the Integer result
    */
    public Object process(InvocableMap.Entry entry)
        {
        if (entry.isPresent())
            {
            int nVersion = getVersion((Binary) entry.getValue());
            if (nVersion != m_nVersionExpected)
                {
                return Base.makeInteger(-nVersion);
                }
            }
        else if (m_nVersionExpected != 0)
            {
            return Base.makeInteger(0);
            }
        entry.setValue(m_binModel);
        return Base.makeInteger(getVersion(m_binModel));
        }


    // ----- data members ---------------------------------------------------

    /**
    * The serialized model.
    */
    private final Binary m_binModel;

    /**
    * The expected stored version.
    */
    private final int m_nVersionExpected;
    }
