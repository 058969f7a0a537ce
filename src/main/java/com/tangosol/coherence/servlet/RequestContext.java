package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
* The RequestContext holds the (wrapped) request and response of one pass of
* a request through a filter or servlet. Nested passes of the same request
* share its reference count, which is kept in the request attribute
* {@link SessionHelper#REQ_ATTR_COUNT}.
*/
public class RequestContext
        extends Base
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a RequestContext.
    *
    * @param helper  the SessionHelper of the web application
    * @param req     the servlet request
    * @param resp    the servlet response
    */
    public RequestContext(SessionHelper helper, ServletRequest req, ServletResponse resp)
        {
        m_helper = helper;
        m_req    = req;
        m_resp   = resp;
        }


    // ----- reference counting ---------------------------------------------

    /**
    * Increment the reference count of the request.
    *
    * @return the reference count after incrementing; 1 for the first pass
    */
    public int incReferenceCount()
        {
        return changeReferenceCount(1);
        }

    /**
    * Decrement the reference count of the request.
    *
    * @return the reference count after decrementing; 0 for the last pass
    */
    public int decReferenceCount()
        {
        return changeReferenceCount(-1);
        }

    /**
    * Change the reference count that is kept on the unwrapped request.
    *
    * @param cDelta  the change
    *
    * @return the new reference count
    */
    protected int changeReferenceCount(int cDelta)
        {
        ServletRequest req   = getSessionHelper().unwrapServletRequest(getServletRequest());
        Integer        IRefs = (Integer) req.getAttribute(SessionHelper.REQ_ATTR_COUNT);
        int            cRefs = (IRefs == null ? 0 : IRefs.intValue()) + cDelta;
        if (cRefs <= 0)
            {
            req.removeAttribute(SessionHelper.REQ_ATTR_COUNT);
            }
        else
            {
            req.setAttribute(SessionHelper.REQ_ATTR_COUNT, makeInteger(cRefs));
            }
        return cRefs;
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return the SessionHelper of the web application.
    *
    * @return the SessionHelper
    */
    public SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Return the request to pass on to the filter or servlet.
    *
    * @return the servlet request
    */
    public ServletRequest getServletRequest()
        {
        return m_req;
        }

    /**
    * Return the response to pass on to the filter or servlet.
    *
    * @return the servlet response
    */
    public ServletResponse getServletResponse()
        {
        return m_resp;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper of the web application.
    */
    private SessionHelper m_helper;

    /**
    * The servlet request.
    */
    private ServletRequest m_req;

    /**
    * The servlet response.
    */
    private ServletResponse m_resp;
    }
