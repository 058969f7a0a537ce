// Stand-in for the outside cache library's
// com.tangosol.net.RequestTimeoutException (that library cannot be had).
package com.tangosol.net;

/**
* RequestTimeoutException signals a request that did not complete in time.
*/
public class RequestTimeoutException
        extends RuntimeException
    {
    /**
    * Construct a RequestTimeoutException.
    *
    * @param sMessage  the message
    */
    public RequestTimeoutException(String sMessage)
        {
        super(sMessage);
        }
    }
