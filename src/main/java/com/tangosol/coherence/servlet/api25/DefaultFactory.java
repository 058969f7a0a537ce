package com.tangosol.coherence.servlet.api25;

/**
* Default factory class for Servlet 2.5 containers. The cooperating objects
* of the Servlet 2.4 factory serve 2.5 as they are.
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api24.DefaultFactory
    {
    // ----- Object methods -------------------------------------------------

    /**
    * Return a description of this DefaultFactory.
    *
    * @return a description
    */
    public String toString()
        {
        return "DefaultFactory (Servlet 2.5)\n"
                + indentString(getDescription(), "  ");
        }
    }
