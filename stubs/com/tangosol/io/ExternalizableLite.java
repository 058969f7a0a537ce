// Stand-in for the outside cache library's com.tangosol.io.ExternalizableLite
// (that library cannot be had): an object that writes and reads its own state
// on a DataOutput / DataInput; ExternalizableHelper re-creates it through its
// public no-argument constructor.
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
* ExternalizableLite objects serialize themselves.
*/
public interface ExternalizableLite
        extends Serializable
    {
    /**
    * Restore the state written by writeExternal.
    *
    * @param in  the stream to read from
    *
    * @throws IOException if the state cannot be read
    */
    public void readExternal(DataInput in)
            throws IOException;

    /**
    * Write the state.
    *
    * @param out  the stream to write to
    *
    * @throws IOException if the state cannot be written
    */
    public void writeExternal(DataOutput out)
            throws IOException;
    }
