package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* The HttpRequestContext is the RequestContext of an HTTP request; its
* request and response are the Coherence wrappers.
*/
public class HttpRequestContext
        extends RequestContext
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpRequestContext.
    *
    * @param helper  the SessionHelper of the web application
    * @param req     the wrapped HTTP request
    * @param resp    the wrapped HTTP response
    */
    public HttpRequestContext(SessionHelper helper, HttpServletRequest req, HttpServletResponse resp)
        {
        super(helper, req, resp);
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return the wrapped HTTP request.
    *
    * @return the HTTP request
    */
    public HttpServletRequest getHttpServletRequest()
        {
        return (HttpServletRequest) getServletRequest();
        }
    }
