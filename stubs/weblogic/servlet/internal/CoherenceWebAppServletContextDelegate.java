// Stand-in for the class that ApplyPatch (WebPluginInstaller.createDelegateEntry)
// generates into the patched weblogic.jar; WebLogic cannot be had, so the project
// compiles WebAppServletContextProxy against this source. Like the generated class,
// it is a WebAppServletContext built on another one, to which it forwards every
// ServletContext method. It must never be packed into the stand-in weblogic.jar:
// the patch adds it there.
package weblogic.servlet.internal;

import java.io.InputStream;

import java.net.URL;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
* A WebAppServletContext that forwards every ServletContext call to the
* WebAppServletContext it is built on.
*/
public class CoherenceWebAppServletContextDelegate
        extends WebAppServletContext
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a delegate of the given context.
    *
    * @param ctx  the WebAppServletContext to forward to
    */
    public CoherenceWebAppServletContextDelegate(WebAppServletContext ctx)
        {
        super(null, Collections.EMPTY_MAP);
        m_ctx = ctx;
        }


    // ----- ServletContext interface ---------------------------------------

    /**
    * {@inheritDoc}
    */
    public ServletContext getContext(String sUriPath)
        {
        return m_ctx.getContext(sUriPath);
        }

    /**
    * {@inheritDoc}
    */
    public String getContextPath()
        {
        return m_ctx.getContextPath();
        }

    /**
    * {@inheritDoc}
    */
    public int getMajorVersion()
        {
        return m_ctx.getMajorVersion();
        }

    /**
    * {@inheritDoc}
    */
    public int getMinorVersion()
        {
        return m_ctx.getMinorVersion();
        }

    /**
    * {@inheritDoc}
    */
    public String getMimeType(String sFile)
        {
        return m_ctx.getMimeType(sFile);
        }

    /**
    * {@inheritDoc}
    */
    public Set getResourcePaths(String sPath)
        {
        return m_ctx.getResourcePaths(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public URL getResource(String sPath)
        {
        return m_ctx.getResource(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public InputStream getResourceAsStream(String sPath)
        {
        return m_ctx.getResourceAsStream(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public RequestDispatcher getRequestDispatcher(String sPath)
        {
        return m_ctx.getRequestDispatcher(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public RequestDispatcher getNamedDispatcher(String sName)
        {
        return m_ctx.getNamedDispatcher(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Servlet getServlet(String sName)
        {
        return m_ctx.getServlet(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getServlets()
        {
        return m_ctx.getServlets();
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getServletNames()
        {
        return m_ctx.getServletNames();
        }

    /**
    * {@inheritDoc}
    */
    public void log(String sMsg)
        {
        m_ctx.log(sMsg);
        }

    /**
    * {@inheritDoc}
    */
    public void log(Exception e, String sMsg)
        {
        m_ctx.log(e, sMsg);
        }

    /**
    * {@inheritDoc}
    */
    public void log(String sMsg, Throwable e)
        {
        m_ctx.log(sMsg, e);
        }

    /**
    * {@inheritDoc}
    */
    public String getRealPath(String sPath)
        {
        return m_ctx.getRealPath(sPath);
        }

    /**
    * {@inheritDoc}
    */
    public String getServerInfo()
        {
        return m_ctx.getServerInfo();
        }

    /**
    * {@inheritDoc}
    */
    public String getInitParameter(String sName)
        {
        return m_ctx.getInitParameter(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getInitParameterNames()
        {
        return m_ctx.getInitParameterNames();
        }

    /**
    * {@inheritDoc}
    */
    public Object getAttribute(String sName)
        {
        return m_ctx.getAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getAttributeNames()
        {
        return m_ctx.getAttributeNames();
        }

    /**
    * {@inheritDoc}
    */
    public void setAttribute(String sName, Object oValue)
        {
        m_ctx.setAttribute(sName, oValue);
        }

    /**
    * {@inheritDoc}
    */
    public void removeAttribute(String sName)
        {
        m_ctx.removeAttribute(sName);
        }

    /**
    * {@inheritDoc}
    */
    public String getServletContextName()
        {
        return m_ctx.getServletContextName();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The WebAppServletContext this delegate forwards to.
    */
    private WebAppServletContext m_ctx;
    }
