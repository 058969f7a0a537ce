// Stand-in for the outside cache library's
// com.tangosol.net.DefaultConfigurableCacheFactory (that library cannot be
// had): reads a cache configuration (caching-scheme-mapping/cache-mapping
// with cache-name, '*' as trailing wildcard, and scheme-name; caching-schemes
// with distributed-scheme, local-scheme and invocation-scheme, each with
// scheme-name and service-name) and hands out its caches and services. The
// services are those of the cluster, shared by every factory in the JVM.
package com.tangosol.net;

import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* DefaultConfigurableCacheFactory is the ConfigurableCacheFactory of a cache
* configuration XML.
*/
public class DefaultConfigurableCacheFactory
        implements ConfigurableCacheFactory
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a factory for the configuration.
    *
    * @param xmlConfig  the cache-config element
    */
    DefaultConfigurableCacheFactory(XmlElement xmlConfig)
        {
        m_xmlConfig = xmlConfig;
        }


    // ----- ConfigurableCacheFactory interface -----------------------------

    /**
    * {@inheritDoc}
    */
    public synchronized NamedCache ensureCache(String sName, ClassLoader loader)
        {
        NamedCache cache = (NamedCache) m_mapCaches.get(sName);
        if (cache == null || !cache.isActive())
            {
            cache = ensureService(findScheme("scheme-name", findSchemeName(sName))).ensureCache(sName);
            m_mapCaches.put(sName, cache);
            }
        return cache;
        }

    /**
    * {@inheritDoc}
    */
    public Service ensureService(String sName)
        {
        return ensureService(findScheme("service-name", sName));
        }


    // ----- static methods -------------------------------------------------

    /**
    * Load an XML resource with the context class loader of the thread.
    *
    * @param sPath  the resource name
    *
    * @return the root element
    */
    public static XmlElement loadConfig(String sPath)
        {
        return loadConfig(sPath, Thread.currentThread().getContextClassLoader());
        }

    /**
    * Load an XML resource.
    *
    * @param sPath   the resource name
    * @param loader  the class loader
    *
    * @return the root element
    */
    static XmlElement loadConfig(String sPath, ClassLoader loader)
        {
        InputStream in = loader.getResourceAsStream(sPath);
        if (in == null)
            {
            throw new IllegalArgumentException("The resource \"" + sPath + "\" is not on the class path");
            }
        try
            {
            return XmlHelper.loadXml(in);
            }
        finally
            {
            try
                {
                in.close();
                }
            catch (IOException e) {}
            }
        }


    // ----- internal -------------------------------------------------------

    /**
    * Release every cache reference handed out by this factory.
    */
    synchronized void release()
        {
        for (Iterator iter = m_mapCaches.values().iterator(); iter.hasNext(); )
            {
            ((NamedCache) iter.next()).release();
            }
        m_mapCaches.clear();
        }

    /**
    * Return the scheme name a cache name maps to: an exact cache-name, else
    * the longest cache-name ending in '*' whose prefix the name starts with.
    *
    * @param sName  the cache name
    *
    * @return the scheme name
    */
    protected String findSchemeName(String sName)
        {
        String sScheme = null;
        int    cMatch  = -1;
        for (Iterator iter = m_xmlConfig.getSafeElement("caching-scheme-mapping")
                .getElementList().iterator(); iter.hasNext(); )
            {
            XmlElement xmlMapping = (XmlElement) iter.next();
            String     sPattern   = xmlMapping.getSafeElement("cache-name").getString("");
            int        cPrefix    = sPattern.length() - 1;
            if (sPattern.equals(sName))
                {
                return xmlMapping.getSafeElement("scheme-name").getString("");
                }
            if (sPattern.endsWith("*") && cPrefix > cMatch && sName.startsWith(sPattern.substring(0, cPrefix)))
                {
                sScheme = xmlMapping.getSafeElement("scheme-name").getString("");
                cMatch  = cPrefix;
                }
            }
        if (sScheme == null)
            {
            throw new IllegalArgumentException("No cache-mapping for the cache \"" + sName + '"');
            }
        return sScheme;
        }

    /**
    * Return the scheme of caching-schemes whose child element has the value.
    *
    * @param sElement  "scheme-name" or "service-name"
    * @param sValue    the value
    *
    * @return the scheme element
    */
    protected XmlElement findScheme(String sElement, String sValue)
        {
        for (Iterator iter = m_xmlConfig.getSafeElement("caching-schemes")
                .getElementList().iterator(); iter.hasNext(); )
            {
            XmlElement xmlScheme = (XmlElement) iter.next();
            if (sValue.equals(xmlScheme.getSafeElement(sElement).getString("")))
                {
                return xmlScheme;
                }
            }
        throw new IllegalArgumentException("No scheme with " + sElement + " \"" + sValue + '"');
        }

    /**
    * Return the running cluster service of a scheme.
    *
    * @param xmlScheme  the scheme element (distributed-scheme, local-scheme
    *                   or invocation-scheme)
    *
    * @return the service
    */
    private SimpleService ensureService(XmlElement xmlScheme)
        {
        String sScheme = xmlScheme.getName();
        String sType   = sScheme.equals("distributed-scheme") ? PartitionedService.TYPE
                       : sScheme.equals("local-scheme")       ? LocalCacheService.TYPE
                       : SimpleInvocationService.TYPE;
        return ((LocalCluster) CacheFactory.ensureCluster()).ensureService(
                xmlScheme.getSafeElement("service-name").getString(sType), sType);
        }


    // ----- data members ---------------------------------------------------

    /**
    * The cache configuration.
    */
    private final XmlElement m_xmlConfig;

    /**
    * The cache references handed out, by cache name.
    */
    private final Map m_mapCaches = new HashMap();
    }
