// Stand-in for the outside cache library's session agents (that library
// cannot be had): the shared code of the agents that read and patch a
// serialized session model in place.
package com.tangosol.net.internal;

import com.tangosol.util.Binary;

import java.nio.ByteBuffer;

/**
* ModelLayout knows where AbstractHttpSessionModel.writeExternal puts its
* fixed fields. A stored model is ExternalizableHelper.toBinary's frame (one
* tag byte and the DataOutput.writeUTF class name) followed by that payload.
*/
abstract class ModelLayout
    {
    /**
    * Return a big-endian buffer over the payload of the serialized model:
    * index 0 is the first payload byte; writes go to the given array.
    *
    * @param ab  the bytes of the serialized model
    *
    * @return the buffer
    */
    protected static ByteBuffer getPayload(byte[] ab)
        {
        int of = 3 + (((ab[1] & 0xFF) << 8) | (ab[2] & 0xFF));
        return ByteBuffer.wrap(ab, of, ab.length - of).slice();
        }

    /**
    * Return the version of a serialized model.
    *
    * @param bin  the serialized model
    *
    * @return the version
    */
    protected static int getVersion(Binary bin)
        {
        return getPayload(bin.toByteArray()).getInt(OFFSET_VERSION);
        }


    // ----- constants ------------------------------------------------------

    /**
    * The offset of the long last-accessed time.
    */
    protected static final int OFFSET_LAST_ACCESSED = 4;

    /**
    * The offset of the int version.
    */
    protected static final int OFFSET_VERSION = 12;

    /**
    * The offset of the long last-flushed time.
    */
    protected static final int OFFSET_LAST_FLUSHED = 16;

    /**
    * The offset of the int maximum inactive interval in seconds.
    */
    protected static final int OFFSET_MAX_INACTIVE = 32;
    }
