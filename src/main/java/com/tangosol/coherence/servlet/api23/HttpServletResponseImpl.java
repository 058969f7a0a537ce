package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
* The "coherenced" HttpServletResponse: it encodes URLs with the session id
* of the session collection and keeps the session id cookie to the session
* management module.
*/
public class HttpServletResponseImpl
        extends HttpServletResponseWrapper
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpServletResponseImpl.
    *
    * @param helper  the SessionHelper of the web application
    * @param req     the (wrapped) HttpServletRequest of the response
    * @param resp    the HttpServletResponse to wrap
    */
    public HttpServletResponseImpl(SessionHelper helper, HttpServletRequest req,
            HttpServletResponse resp)
        {
        super(resp);
        m_helper = helper;
        m_req    = req;
        }


    // ----- HttpServletResponse interface ----------------------------------

    /**
    * Add the specified cookie unless it is a session id cookie, which only
    * the session management module sets.
    *
    * @param cookie  the cookie
    */
    public void addCookie(Cookie cookie)
        {
        if (!m_helper.isSessionIdCookie(cookie))
            {
            super.addCookie(cookie);
            }
        }

    /**
    * {@inheritDoc}
    */
    public String encodeURL(String sUrl)
        {
        return encode(sUrl, false);
        }

    /**
    * {@inheritDoc}
    */
    public String encodeRedirectURL(String sUrl)
        {
        return encode(sUrl, true);
        }

    /**
    * {@inheritDoc}
    */
    public String encodeUrl(String sUrl)
        {
        return encode(sUrl, false);
        }

    /**
    * {@inheritDoc}
    */
    public String encodeRedirectUrl(String sUrl)
        {
        return encode(sUrl, true);
        }


    // ----- internal methods -----------------------------------------------

    /**
    * Encode the session id in the specified URL, if session id encoding is
    * enabled, by the container or by the SessionHelper.
    *
    * @param sUrl       the URL
    * @param fRedirect  true for a URL to be used by sendRedirect
    *
    * @return the encoded URL, or the URL unchanged
    */
    protected String encode(String sUrl, boolean fRedirect)
        {
        SessionHelper helper = m_helper;
        if (!helper.isSessionIdEncodingEnabled())
            {
            return sUrl;
            }
        if (helper.isUseDefaultSessionIdEncoding())
            {
            return fRedirect ? super.encodeRedirectURL(sUrl) : super.encodeURL(sUrl);
            }
        return helper.encodeUrl(sUrl, m_req);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper of the web application.
    */
    private SessionHelper m_helper;

    /**
    * The HttpServletRequest of the response.
    */
    private HttpServletRequest m_req;
    }
