// Stand-in for the outside cache library's com.tangosol.util.WrapperException
// (that library cannot be had): an unchecked exception that carries another
// throwable, so that checked exceptions can pass through unchecked code.
package com.tangosol.util;

/**
* WrapperException wraps a throwable in a RuntimeException.
*/
public class WrapperException
        extends RuntimeException
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Wrap a throwable.
    *
    * @param e  the throwable to wrap
    */
    public WrapperException(Throwable e)
        {
        super(e);
        }

    /**
    * Wrap a throwable, with a message describing the failure; the message
    * of the exception is the given one followed by the wrapped throwable.
    *
    * @param e         the throwable to wrap
    * @param sMessage  the message
    */
    public WrapperException(Throwable e, String sMessage)
        {
        super(sMessage + ": " + e, e);
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return the wrapped throwable.
    *
    * @return the throwable given to the constructor
    */
    public Throwable getOriginalException()
        {
        return getCause();
        }
    }
