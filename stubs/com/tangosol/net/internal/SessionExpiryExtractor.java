// Stand-in for the outside cache library's
// com.tangosol.net.internal.SessionExpiryExtractor (that library cannot be
// had): reads the expiry time of a serialized session model.
package com.tangosol.net.internal;

import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.ValueExtractor;

import java.nio.ByteBuffer;
import java.util.Map;

/**
* SessionExpiryExtractor extracts from a stored entry (a Map.Entry whose
* value is the serialized model) the time the session expires: its
* last-accessed time plus its maximum inactive interval, or Long.MAX_VALUE if
* it never expires.
*/
public class SessionExpiryExtractor
        extends ModelLayout
        implements ValueExtractor
    {
    /**
    * Extract the expiry time.
    *
    * @param oTarget  the stored entry
    *
    * @return the Long expiry time in epoch ms
    */
    public Object extract(Object oTarget)
        {
        ByteBuffer buf      = getPayload(((Binary) ((Map.Entry) oTarget).getValue()).toByteArray());
        int        cSeconds = buf.getInt(OFFSET_MAX_INACTIVE);
        return Base.makeLong(cSeconds < 0 ? Long.MAX_VALUE
                : buf.getLong(OFFSET_LAST_ACCESSED) + cSeconds * 1000L);
        }
    }
