package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.IteratorEnumerator;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
* The HttpSessionContext of the session management module (a deprecated
* API, offered only when "coherence-enable-sessioncontext" is set).
*/
public class HttpSessionContextImpl
        implements HttpSessionContext
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpSessionContextImpl.
    *
    * @param helper  the SessionHelper of the web application
    */
    public HttpSessionContextImpl(SessionHelper helper)
        {
        m_helper = helper;
        }


    // ----- HttpSessionContext interface -----------------------------------

    /**
    * Return the session object registered with the SessionHelper for the
    * specified id.
    *
    * @param sId  the session id
    *
    * @return the session, or null
    */
    public HttpSession getSession(String sId)
        {
        return m_helper.getHttpSession(sId);
        }

    /**
    * Return the ids of the sessions in the session collection.
    *
    * @return an Enumeration of session ids
    */
    public Enumeration getIds()
        {
        return new IteratorEnumerator(m_helper.getHttpSessionCollection().iterateIds());
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper of the web application.
    */
    private SessionHelper m_helper;
    }
