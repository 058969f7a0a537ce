package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
* A FilterConfig that hands out the "coherenced" ServletContext.
*/
public class FilterConfigImpl
        implements FilterConfig
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a FilterConfigImpl.
    *
    * @param helper  the SessionHelper of the web application
    * @param cfg     the FilterConfig to wrap
    */
    public FilterConfigImpl(SessionHelper helper, FilterConfig cfg)
        {
        m_helper = helper;
        m_cfg    = cfg;
        }


    // ----- FilterConfig interface -----------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getFilterName()
        {
        return m_cfg.getFilterName();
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
    * The wrapped FilterConfig.
    */
    private FilterConfig m_cfg;
    }
