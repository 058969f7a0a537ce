package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
* A ServletConfig that hands out the "coherenced" ServletContext.
*/
public class ServletConfigImpl
        implements ServletConfig
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a ServletConfigImpl.
    *
    * @param helper  the SessionHelper of the web application
    * @param cfg     the ServletConfig to wrap
    */
    public ServletConfigImpl(SessionHelper helper, ServletConfig cfg)
        {
        m_helper = helper;
        m_cfg    = cfg;
        }


    // ----- ServletConfig interface ----------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getServletName()
        {
        return m_cfg.getServletName();
        }

    /**
    * Return the "coherenced" ServletContext.
    *
    * @return the ServletContext
    */
    public ServletContext getServletContext()
        {
        return m_helper.getServletContext();
        }

    /**
    * {@inheritDoc}
    */
    public String getInitParameter(String sName)
        {
        return m_cfg.getInitParameter(sName);
        }

    /**
    * {@inheritDoc}
    */
    public Enumeration getInitParameterNames()
        {
        return m_cfg.getInitParameterNames();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper of the web application.
    */
    private SessionHelper m_helper;

    /**
    * The wrapped ServletConfig.
    */
    private ServletConfig m_cfg;
    }
