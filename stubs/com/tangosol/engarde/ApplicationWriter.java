// Stand-in for the outside cache library's com.tangosol.engarde.ApplicationWriter
// (that library cannot be had): writes the entries of a new jar file through
// java.util.jar.JarOutputStream.
package com.tangosol.engarde;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
* An ApplicationWriter writes a new application archive (a jar file) entry by
* entry.
*/
public class ApplicationWriter
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Create (or replace) the archive.
    *
    * @param file  the jar file to write
    *
    * @exception IOException  if the file cannot be created
    */
    public ApplicationWriter(File file)
            throws IOException
        {
        m_out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        }


    // ----- ApplicationWriter methods --------------------------------------

    /**
    * Add an entry to the archive with the content read from the given stream.
    *
    * @param entry  the entry to add
    * @param in     the content of the entry (read to its end, not closed)
    *
    * @exception IOException  on an I/O error, or if the archive already holds
    *                         an entry of that name
    */
    public void writeEntry(ApplicationEntry entry, InputStream in)
            throws IOException
        {
        JarOutputStream out = m_out;
        byte[]          ab  = new byte[8192];

        out.putNextEntry(new JarEntry(entry.getName()));
        for (int cb = in.read(ab); cb >= 0; cb = in.read(ab))
            {
            out.write(ab, 0, cb);
            }
        out.closeEntry();
        }

    /**
    * Finish and close the archive.
    *
    * @exception IOException  on an I/O error
    */
    public void close()
            throws IOException
        {
        m_out.close();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The stream of the archive being written.
    */
    private JarOutputStream m_out;
    }
