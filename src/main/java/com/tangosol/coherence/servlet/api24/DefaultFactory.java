package com.tangosol.coherence.servlet.api24;

/**
* Default factory class for Servlet 2.4 containers. The cooperating objects
* of the Servlet 2.3 factory serve 2.4 as they are.
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api23.DefaultFactory
    {
    // ----- Object methods -------------------------------------------------

    /**
    * Return a description of this DefaultFactory.
    *
    * @return a description
    */
    public String toString()
        {
        return "DefaultFactory (Servlet 2.4)\n"
                + indentString(getDescription(), "  ");
        }
    }
