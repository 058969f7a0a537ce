package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* The "coherenced" HttpServletRequest: it carries the session id that the
* SessionHelper decoded and hands out the sessions of the session collection
* instead of the container's.
*/
public class HttpServletRequestImpl
        extends HttpServletRequestWrapper
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpServletRequestImpl.
    *
    * @param helper   the SessionHelper of the web application
    * @param req      the HttpServletRequest to wrap
    * @param resp     the HttpServletResponse of the request, which receives
    *                 the session id cookie
    * @param sId      the session id decoded from a cookie or URL, or null
    * @param fCookie  true iff the session id was encoded in a cookie
    * @param fUrl     true iff the session id was encoded in the URL
    */
    public HttpServletRequestImpl(SessionHelper helper, HttpServletRequest req,
            HttpServletResponse resp, String sId, boolean fCookie, boolean fUrl)
        {
        super(req);
        m_helper  = helper;
        m_resp    = resp;
        m_sId     = sId;
        m_fCookie = fCookie;
        m_fUrl    = fUrl;
        }


    // ----- HttpServletRequest interface -----------------------------------

    /**
    * Return the specified attribute; the wrapper test attribute
    * SessionHelper.REQ_ATTR_TEST is always present.
    *
    * @param sName  the attribute name
    *
    * @return the attribute value, or null
    */
    public Object getAttribute(String sName)
        {
        return SessionHelper.REQ_ATTR_TEST.equals(sName) ? Boolean.TRUE : super.getAttribute(sName);
        }

    /**
    * Return the session id that the SessionHelper decoded.
    *
    * @return the requested session id, or null
    */
    public String getRequestedSessionId()
        {
        return m_sId;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRequestedSessionIdFromCookie()
        {
        return m_fCookie;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRequestedSessionIdFromURL()
        {
        return m_fUrl;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isRequestedSessionIdFromUrl()
        {
        return m_fUrl;
        }

    /**
    * Determine if the requested session exists in the session collection.
    *
    * @return true iff the requested session id is valid
    */
    public boolean isRequestedSessionIdValid()
        {
        String sId = m_sId;
        return sId != null && m_helper.getHttpSessionCollection().isExistent(sId);
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession getSession()
        {
        return getSession(true);
        }

    /**
    * Return the session of the request: the one recorded on the request,
    * else the requested one if this thread owns it, else a new one if
    * requested.
    *
    * @param fCreate  true to create a session if the request has none
    *
    * @return the session, or null
    *
    * @throws IllegalStateException if a new session's cookie cannot be set
    *         because the response is committed
    */
    public HttpSession getSession(boolean fCreate)
        {
        SessionHelper         helper     = m_helper;
        HttpSessionCollection collection = helper.getHttpSessionCollection();
        String                sId        = m_sId;
        HttpSession           sessionOld = helper.getHttpSession(this);
        HttpSession           session    = sessionOld;

        if (session != null && !collection.isExistent(session.getId()))
            {
            // the session was invalidated
            session = null;
            }

        if (session == null)
            {
            if (sId != null && collection.isOwned(sId))
                {
                // entered by SessionHelper.preService; the helper may
                // re-encode the cookie of a session that failed over,
                // unless the response is committed
                session = helper.ensureHttpSession(sId);
                if (m_fCookie && !m_resp.isCommitted())
                    {
                    helper.encodeCookie(this, m_resp, sId, false);
                    }
                }
            else if (fCreate)
                {
                boolean fCookie = helper.isSessionIdCookieEnabled();
                if (fCookie && m_resp.isCommitted() && helper.isStrict())
                    {
                    // the cookie cannot be set: make no session
                    throw new IllegalStateException("Failed to create a session"
                            + " because the response was already committed");
                    }
                session = helper.createHttpSession();
                if (fCookie)
                    {
                    helper.encodeCookie(this, m_resp, session.getId(), true);
                    }
                }
            }

        if (session != sessionOld)
            {
            helper.setHttpSession(this, session);
            }
        return session;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper of the web application.
    */
    private SessionHelper m_helper;

    /**
    * The HttpServletResponse of the request.
    */
    private HttpServletResponse m_resp;

    /**
    * The requested session id.
    */
    private String m_sId;

    /**
    * True iff the requested session id was encoded in a cookie.
    */
    private boolean m_fCookie;

    /**
    * True iff the requested session id was encoded in the URL.
    */
    private boolean m_fUrl;
    }
