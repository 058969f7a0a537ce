// Stand-in for the outside cache library's com.tangosol.io.Serializer (that
// library cannot be had): turns objects into bytes and back for a cache.
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* Serializer writes and reads objects.
*/
public interface Serializer
    {
    /**
    * Write the object.
    *
    * @param out  the stream to write to
    * @param o    the object, may be null
    *
    * @throws IOException if the object cannot be written
    */
    public void serialize(DataOutput out, Object o)
            throws IOException;

    /**
    * Read an object written by serialize.
    *
    * @param in  the stream to read from
    *
    * @return the object
    *
    * @throws IOException if the object cannot be read
    */
    public Object deserialize(DataInput in)
            throws IOException;
    }
