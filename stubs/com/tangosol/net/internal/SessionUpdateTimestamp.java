// Stand-in for the outside cache library's
// com.tangosol.net.internal.SessionUpdateTimestamp (that library cannot be
// had): patches the access and flush times of a serialized session model.
package com.tangosol.net.internal;

import com.tangosol.util.Binary;
import com.tangosol.util.InvocableMap;

import java.nio.ByteBuffer;

/**
* SessionUpdateTimestamp overwrites the last-accessed and last-flushed times
* of a stored model, keeping its version; it does nothing if there is no
* model.
*/
public class SessionUpdateTimestamp
        extends ModelLayout
        implements InvocableMap.EntryProcessor
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct the processor.
    *
    * @param ldtLastAccessed  the last-accessed time
    * @param ldtLastFlushed   the last-flushed time
    */
    public SessionUpdateTimestamp(long ldtLastAccessed, long ldtLastFlushed)
        {
        m_ldtLastAccessed = ldtLastAccessed;
        m_ldtLastFlushed  = ldtLastFlushed;
        }


    // ----- EntryProcessor interface ---------------------------------------

    /**
    * Patch the stored model.
    *
    * @param entry  the stored entry (its value a Binary)
    *
    * @return null
    */
    public Object process(InvocableMap.Entry entry)
        {
        if (entry.isPresent())
            {
            byte[]     ab  = ((Binary) entry.getValue()).toByteArray();
            ByteBuffer buf = getPayload(ab);
            buf.putLong(OFFSET_LAST_ACCESSED, m_ldtLastAccessed);
            buf.putLong(OFFSET_LAST_FLUSHED, m_ldtLastFlushed);
            entry.setValue(new Binary(ab));
            }
        return null;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The last-accessed time.
    */
    private final long m_ldtLastAccessed;

    /**
    * The last-flushed time.
    */
    private final long m_ldtLastFlushed;
    }
