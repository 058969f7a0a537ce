// Stand-in for the outside cache library's com.tangosol.engarde.ApplicationEntry
// (that library cannot be had): the name of one entry of a jar file, as read by
// ApplicationReader and written by ApplicationWriter.
package com.tangosol.engarde;

/**
* An ApplicationEntry names one entry of an application archive (a jar file).
*/
public class ApplicationEntry
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an ApplicationEntry.
    *
    * @param sName  the entry path within the archive, such as
    *               "weblogic/servlet/internal/WebAppServletContext.class"
    */
    public ApplicationEntry(String sName)
        {
        m_sName = sName;
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return the entry path within the archive.
    *
    * @return the entry path
    */
    public String getName()
        {
        return m_sName;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The entry path within the archive.
    */
    private String m_sName;
    }
