package com.tangosol.coherence.servlet.tomcat55;

import com.tangosol.coherence.servlet.SessionHelper;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
* CookieHelper is a SessionHelper that works with the Apache Tomcat session
* technology: as Tomcat does, it appends "." and the jvmRoute of this server
* to the session id in the session cookie and in encoded URLs, so that a
* load balancer can route the session's requests to this server. The suffix
* is stripped again when the session id is decoded.
*/
public class CookieHelper
        extends SessionHelper
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a CookieHelper.
    *
    * @param factory    the Factory that manages this SessionHelper
    * @param ctx        the ServletContext this SessionHelper works with
    * @param sJvmRoute  the jvmRoute of this server, or null for none
    */
    public CookieHelper(Factory factory, ServletContext ctx, String sJvmRoute)
        {
        super(factory, ctx);

        m_sJvmRoute = sJvmRoute;
        }


    // ----- SessionHelper methods ------------------------------------------

    /**
    * Wrap the request so that the session id that the container decoded
    * from the URL is taken without its suffix as well.
    *
    * @param req   the original request
    * @param resp  the response of the request
    *
    * @return the wrapped request
    */
    public ServletRequest wrapServletRequest(ServletRequest req, ServletResponse resp)
        {
        if (req instanceof HttpServletRequest && isUseDefaultSessionIdDecoding())
            {
            req = new HttpServletRequestWrapper((HttpServletRequest) req)
                {
                public String getRequestedSessionId()
                    {
                    return stripRoute(super.getRequestedSessionId());
                    }
                };
            }
        return super.wrapServletRequest(req, resp);
        }

    /**
    * {@inheritDoc}
    */
    public String decodeCookie(HttpServletRequest req)
        {
        return stripRoute(super.decodeCookie(req));
        }

    /**
    * {@inheritDoc}
    */
    public void encodeCookie(HttpServletRequest req, HttpServletResponse resp,
            String sId, boolean fNew)
        {
        super.encodeCookie(req, resp, appendRoute(sId), fNew);
        }

    /**
    * {@inheritDoc}
    */
    public String decodeUrl(HttpServletRequest req)
        {
        return stripRoute(super.decodeUrl(req));
        }

    /**
    * {@inheritDoc}
    */
    protected String encodeUrl(String sUrl, String sId)
        {
        return super.encodeUrl(sUrl, appendRoute(sId));
        }


    // ----- internal -------------------------------------------------------

    /**
    * Append the jvmRoute suffix to the specified session id.
    *
    * @param sId  the session id
    *
    * @return the session id with the suffix
    */
    protected String appendRoute(String sId)
        {
        String sRoute = getJvmRoute();
        return sRoute == null ? sId : sId + '.' + sRoute;
        }

    /**
    * Strip a jvmRoute suffix (of this or another server) from the
    * specified session id.
    *
    * @param sId  the session id with a possible suffix, or null
    *
    * @return the session id without the suffix, or null
    */
    protected String stripRoute(String sId)
        {
        int of = sId == null ? -1 : sId.indexOf('.');
        return of < 0 ? sId : sId.substring(0, of);
        }

    /**
    * Return the jvmRoute of this server.
    *
    * @return the jvmRoute, or null
    */
    public String getJvmRoute()
        {
        return m_sJvmRoute;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The jvmRoute of this server, or null.
    */
    private String m_sJvmRoute;
    }
