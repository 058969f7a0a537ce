// Stand-in for the outside cache library's com.tangosol.io.DefaultSerializer
// (that library cannot be had): the Serializer that uses
// ExternalizableHelper.writeObject / readObject.
package com.tangosol.io;

import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* DefaultSerializer hands on to ExternalizableHelper.
*/
public class DefaultSerializer
        implements Serializer
    {
    /**
    * {@inheritDoc}
    */
    public void serialize(DataOutput out, Object o)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, o);
        }

    /**
    * {@inheritDoc}
    */
    public Object deserialize(DataInput in)
            throws IOException
        {
        return ExternalizableHelper.readObject(in);
        }
    }
