// Stand-in for the outside cache library's com.tangosol.engarde.ApplicationReader
// (that library cannot be had): reads the entries of a jar file through
// java.util.jar.JarFile.
package com.tangosol.engarde;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
* An ApplicationReader reads the entries of an application archive (a jar
* file).
*/
public class ApplicationReader
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Open the archive for reading.
    *
    * @param file  the jar file
    *
    * @exception IOException  if the file is not a readable jar file
    */
    public ApplicationReader(File file)
            throws IOException
        {
        m_jar = new JarFile(file);
        }


    // ----- ApplicationReader methods --------------------------------------

    /**
    * Return the entries of the archive in the order the archive holds them.
    *
    * @return an Enumeration of ApplicationEntry objects
    */
    public Enumeration entries()
        {
        List listEntry = new ArrayList();
        for (Enumeration enmr = m_jar.entries(); enmr.hasMoreElements(); )
            {
            listEntry.add(new ApplicationEntry(
                    ((JarEntry) enmr.nextElement()).getName()));
            }
        return Collections.enumeration(listEntry);
        }

    /**
    * Open the content of an entry; the caller closes the stream.
    *
    * @param entry  an entry of this archive (from entries())
    *
    * @return the content of the entry
    *
    * @exception IOException  if the entry cannot be read
    */
    public InputStream getInputStream(ApplicationEntry entry)
            throws IOException
        {
        return m_jar.getInputStream(m_jar.getJarEntry(entry.getName()));
        }

    /**
    * Close the archive.
    *
    * @exception IOException  on an I/O error
    */
    public void close()
            throws IOException
        {
        m_jar.close();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The jar file being read.
    */
    private JarFile m_jar;
    }
