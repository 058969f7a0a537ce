// Stand-in for WebLogic's weblogic.servlet.internal.WebAppServletContext (WebLogic
// cannot be had): an in-memory Servlet 2.5 ServletContext of one web application,
// with its init parameters and attributes. What needs a real container (resources,
// dispatchers, servlets, other contexts) answers plainly: null or empty. Its compiled
// class is the content of the stand-in weblogic.jar that ApplyPatch patches.
package weblogic.servlet.internal;

import java.io.InputStream;

import java.net.URL;
import java.net.URLConnection;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
* The ServletContext of a web application, held in memory.
*/
public class WebAppServletContext
        implements ServletContext
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a WebAppServletContext.
    *
    * @param sName     the web application name; the context path is "/" + sName
    * @param mapInit   the context init parameters (String name to String value)
    */
    public WebAppServletContext(String sName, Map mapInit)
        {
        m_sName    = sName;
        m_tblInit  = new Hashtable(mapInit);
        m_tblAttr  = new Hashtable();
        }


    // ----- ServletContext interface ---------------------------------------

    /**
    * {@inheritDoc}
    */
    public ServletContext getContext(String sUriPath)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public String getContextPath()
        {
        return "/" + m_sName;
        }

    /**
    * {@inheritDoc}
    */
    public int getMajorVersion()
        {
        return 2;
        }

    /**
    * {@inheritDoc}
    */
    public int getMinorVersion()
        {
        return 5;
        }

    /**
    * {@inheritDoc}
    */
    public String getMimeType(String sFile)
        {
        return URLConnection.guessContentTypeFromName(sFile);
        }

    /**
    * {@inheritDoc}
    */
    public Set getResourcePaths(String sPath)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public URL getResource(String sPath)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public InputStream getResourceAsStream(String sPath)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public RequestDispatcher getRequestDispatcher(String sPath)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public RequestDispatcher getNamedDispatcher(String sName)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public Servlet getServlet(String sName)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getServlets()
        {
        return Collections.enumeration(Collections.EMPTY_LIST);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getServletNames()
        {
        return Collections.enumeration(Collections.EMPTY_LIST);
        }

    /**
    * {@inheritDoc}
    */
    public void log(String sMsg)
        {
        System.err.println(getContextPath() + ": " + sMsg);
        }

    /**
    * {@inheritDoc}
    */
    public void log(Exception e, String sMsg)
        {
        log(sMsg, e);
        }

    /**
    * {@inheritDoc}
    */
    public void log(String sMsg, Throwable e)
        {
        log(sMsg);
        e.printStackTrace();
        }

    /**
    * {@inheritDoc}
    */
    public String getRealPath(String sPath)
        {
        return null;
        }

    /**
    * {@inheritDoc}
    */
    public String getServerInfo()
        {
        return "WebLogic Server stand-in/10.3";
        }

    /**
    * {@inheritDoc}
    */
    public String getInitParameter(String sName)
        {
        return (String) m_tblInit.get(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getInitParameterNames()
        {
        return m_tblInit.keys();
        }

    /**
    * {@inheritDoc}
    */
    public Object getAttribute(String sName)
        {
        return m_tblAttr.get(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getAttributeNames()
        {
        return m_tblAttr.keys();
        }

    /**
    * {@inheritDoc}
    */
    public void setAttribute(String sName, Object oValue)
        {
        if (oValue == null)
            {
            removeAttribute(sName);
            }
        else
            {
            m_tblAttr.put(sName, oValue);
            }
        }

    /**
    * {@inheritDoc}
    */
    public void removeAttribute(String sName)
        {
        m_tblAttr.remove(sName);
        }

    /**
    * {@inheritDoc}
    */
    public String getServletContextName()
        {
        return m_sName;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The web application name.
    */
    private String m_sName;

    /**
    * The context init parameters.
    */
    private Hashtable m_tblInit;

    /**
    * The context attributes.
    */
    private Hashtable m_tblAttr;
    }
