// Stand-in for the outside cache library's com.tangosol.io.WrapperDataOutputStream
// (that library cannot be had): a DataOutput that writes straight through to
// another DataOutput and counts the bytes written.
package com.tangosol.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
* WrapperDataOutputStream encodes with the DataOutput formats, writes the
* bytes through to the wrapped DataOutput at once and counts them.
*/
public class WrapperDataOutputStream
        extends DataOutputStream
    {
    /**
    * Wrap a DataOutput.
    *
    * @param outWrapped  the DataOutput that receives the bytes
    */
    public WrapperDataOutputStream(final DataOutput outWrapped)
        {
        super(new OutputStream()
            {
            public void write(int b)
                    throws IOException
                {
                outWrapped.write(b);
                }

            public void write(byte[] ab, int of, int cb)
                    throws IOException
                {
                outWrapped.write(ab, of, cb);
                }
            });
        }

    /**
    * Return the number of bytes written through this wrapper so far.
    *
    * @return the byte count
    */
    public long getBytesWritten()
        {
        return size();
        }
    }
