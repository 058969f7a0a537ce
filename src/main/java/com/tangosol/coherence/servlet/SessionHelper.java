package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.management.HttpSessionManager;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.InvocationService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.management.Registry;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlConfigurable;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;
import com.tangosol.util.Daemon;
import com.tangosol.util.Filter;
import com.tangosol.util.Listeners;
import com.tangosol.util.SegmentedHashMap;
import com.tangosol.util.TaskDaemon;
import com.tangosol.util.WrapperException;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionListener;

/**
 * The SessionHelper class is central to Coherence's implementation of the
 * Servlet API. A SessionHelper instance represents an entire application's
 * Servlet context and is responsible for all initialization operations.
 * SessionHelper also serves as a toolkit accessible from any
 * application-managed Servlet container object.
 *
 * A single Factory object is only used during the creation of SessionHelper
 * objects. That factory is responsible for instantiating cooperating objects,
 * such that one can be assured that if the SessionHelper object is of the
 * right version to handle the context, so will the cooperating objects.
 *
 * The SessionHelper should have no direct knowledge (compile-time references)
 * of anything in any of the api*x* packages.
 */
public class SessionHelper
        extends Base
    {
    // ----- constants ------------------------------------------------------

    /**
     * The constant "Coherence" product name and version.
     */
    public static final String PRODUCT_BANNER = CacheFactory.PRODUCT + ' '
            + CacheFactory.VERSION;

    /**
     * The name of the ConfigurableCacheFactory (cache configuration) file.
     */
    public static final String CACHE_CONFIGURATION_PATH = "session-cache-config.xml";

    /**
     * The singleton ConfigurableCacheFactory.
     */
    protected static ConfigurableCacheFactory s_cachefactory;

    /**
     * The constant representing the event that an attribute has been added.
     */
    public static final int EVT_ADDED = 1;

    /**
     * The constant representing the event that an attribute has been removed.
     */
    public static final int EVT_REMOVED = 2;

    /**
     * The constant representing the event that an attribute has been replaced.
     */
    public static final int EVT_REPLACED = 3;


    /* ServletContext (Init) Parameter Names Specific to Coherence ============ */

    /**
     * Application name. By default, use the ServletContext name.
     */
    public static final String CTX_INIT_APPLICATION_NAME = "coherence-application-name";

    /**
     * Name of the factory class. The default is determined by the version.
     */
    public static final String CTX_INIT_FACTORY = "coherence-factory-class";

    /**
     * The class name of the HttpSessionCollection implementation.
     * <p>
     * This parameter is required.
     */
    public static final String CTX_INIT_COLLECTION = "coherence-sessioncollection-class";

    /**
     * Whether the web application owns the cluster. If it does, the whole
     * CacheFactory is shut down along with the session management module;
     * otherwise only the session cache factory is released.
     * <p>
     * The default is <code>false</code>.
     */
    public static final String CTX_INIT_CLUSTER_OWNED = "coherence-cluster-owned";

    /**
     * Whether or not the ServletContext utilizes a clustered cache.
     * <p>
     * This parameter is optional.
     */
    public static final String CTX_INIT_CLUSTER = "coherence-servletcontext-clustered";

    /**
     * The name of the cluster context attribute cache name.
     * <p>
     * This parameter is optional.
     */
    public static final String CTX_INIT_CACHENAME_CONTEXT = "coherence-servletcontext-cachename";

    /**
     * Classes provided as context parameters may implement one or more event
     * listener interfaces.  Coherence needs to notify these listeners of
     * session-related events. Further, Coherence must pass along the context
     * parameters to all Servlet-related filters and Servlets.
     * <p>
     * This parameter is optional.
     */
    public static final String CTX_INIT_LISTENS = "coherence-eventlisteners";

    /**
     * Whether to support the deprecated ServletContext session methods such
     * as getHttpSessionContext().
     * <p>
     * The default value is <code>false</code>.
     */
    public static final String CTX_INIT_SESSIONCONTEXT_ENABLED = "coherence-enable-sessioncontext";

    /**
     * The number of milliseconds to retain ownership of a session that had
     * to be acquired asynchronously.
     */
    public static final String CTX_INIT_SESSION_RETAIN_MILLIS = "coherence-contextless-session-retain-millis";

    /**
     * Whether or not the application is using session ID cookies.
     * <p>
     * The default is <code>true</code>.
     */
    public static final String CTX_INIT_COOKIES_ENABLED = "coherence-session-cookies-enabled";

    /**
     * The name of the session ID cookie.
     * <p>
     * The default is "JSESSIONID".
     */
    public static final String CTX_INIT_COOKIE_NAME = "coherence-session-cookie-name";

    /**
     * The domain of the session ID cookie.
     * <p>
     * The default is <code>null</code>. (Container-specific)
     */
    public static final String CTX_INIT_COOKIE_DOMAIN = "coherence-session-cookie-domain";

    /**
     * The path of the session ID cookie.
     * <p>
     * The default is <code>null</code>. (Container-specific)
     */
    public static final String CTX_INIT_COOKIE_PATH = "coherence-session-cookie-path";

    /**
     * The maximum age in seconds of the session ID cookie.
     * <p>
     * The default is <code>-1</code>, which translates to an age of the
     * browser's session.
     */
    public static final String CTX_INIT_COOKIE_MAX_AGE = "coherence-session-cookie-max-age";

    /**
     * Whether or not cookieless session ID encoding within URL's is supported.
     * <p>
     * The default is <code>false</code>.
     */
    public static final String CTX_INIT_URLENCODE_ENABLED = "coherence-session-urlencode-enabled";

    /**
     * The name of the attribute within the URI specifying the session ID.
     * <p>
     * The default is "jsessionid".
     */
    public static final String CTX_INIT_URLENCODE_NAME = "coherence-session-urlencode-name";

    /**
     * Whether or not to rely on the container for URL from session-ID
     * decoding.
     * <p>
     * The default is <code>true</code>.
     */
    public static final String CTX_INIT_URLDECODE_DEFAULT = "coherence-session-urldecode-bycontainer";

    /**
     * Whether or not to rely on the container for URL with session ID
     * encoding.
     * <p>
     * The default is <code>false</code>.
     */
    public static final String CTX_INIT_URLENCODE_DEFAULT = "coherence-session-urlencode-bycontainer";

    /**
     * The priority of the internal reaper daemon thread.
     */
    public static final String CTX_INIT_DAEMON_PRIORITY = "coherence-reaperdaemon-priority";

    /**
     * The time gap in seconds between checking for session timeout.
     * <p>
     * The default is 300 (5 minutes). The minimum supported value is 15 (15
     * seconds). The maximum supported value is 86400 (1 day).
     */
    public static final String CTX_INIT_DAEMON_CYCLE_SECS = "coherence-reaperdaemon-cycle-seconds";

    /**
     * Whether or not full reaping is coordinated across the cluster.
     */
    public static final String CTX_INIT_DAEMON_COORDINATED = "coherence-reaperdaemon-cluster-coordinated";

    /**
     * Whether or not a web session typically assumes locality.
     */
    public static final String CTX_INIT_DAEMON_ASSUME_LOCALITY = "coherence-reaperdaemon-assume-locality";

    /**
     * The quotient (modulo) that is checked to determine whether to use the
     * short or freshen sweep list.
     */
    public static final String CTX_INIT_DAEMON_SWEEP_MODULO = "coherence-reaperdaemon-sweep-modulo";

    /**
     * The name of the single Coherence cache that holds information related to
     * the whole application such as the daemon update state.
     */
    public static final String CTX_INIT_CACHENAME_MANAGEMENT = "coherence-session-management-cachename";

    /**
     * The name of the Coherence cache with the mapping of session ID's to
     * serialized HttpSessionModels.
     */
    public static final String CTX_INIT_CACHENAME_SESSIONS = "coherence-session-cachename";

    /**
     * The name of the Coherence cache with session member removal dependency
     * information.
     */
    public static final String CTX_INIT_CACHENAME_DEATHCERTS = "coherence-session-deathcert-cachename";

    /**
     * The name of the Coherence cache with the mapping of attribute overflow
     * ID's to serialized overflow objects.
     */
    public static final String CTX_INIT_CACHENAME_OVERFLOW = "coherence-session-overflow-cachename";

    /**
     * The name of the local cache used by one side of sticky sessions.
     */
    public static final String CTX_INIT_CACHENAME_LOCAL_SESSIONS = "coherence-local-session-cachename";

    /**
     * The name of the local cache used by one side of sticky session
     * attributes.
     */
    public static final String CTX_INIT_CACHENAME_LOCAL_ATTRIBUTES = "coherence-local-attribute-cachename";

    /**
     * The number of seconds in an HTTP session idle time before the session
     * is considered to be expired.
     */
    public static final String CTX_INIT_SESSION_EXPIRE_SECS = "coherence-session-expire-seconds";

    /**
     * The length, in characters, of the session ID.
     */
    public static final String CTX_INIT_SESSION_ID_LENGTH = "coherence-session-id-length";

    /**
     * The size threshold for attribute overflow.
     */
    public static final String CTX_INIT_ATTR_OVERFLOW_THRESHOLD = "coherence-attribute-overflow-threshold";

    /**
     * Whether or not the session allows a single JVM member of the Coherence
     * cluster to access the specified session.
     */
    public static final String CTX_INIT_SESSION_MEMBER_LOCK = "coherence-session-member-locking";

    /**
     * Whether or not the session allows an application-wide (cluster) lock for
     * the session.
     */
    public static final String CTX_INIT_SESSION_APP_LOCK = "coherence-session-app-locking";

    /**
     * Whether or not the session allows a thread-level lock for the session.
     */
    public static final String CTX_INIT_SESSION_THREAD_LOCK = "coherence-session-thread-locking";

    /**
     * Indicates that the module should strictly follow Servlet specification.
     * Controlled deviations from the specification are made only to prevent
     * exceptional error conditions.
     * <p>
     * The default value is <code>true</code>.
     */
    public static final String CTX_INIT_SESSION_STRICT_SPEC = "coherence-session-strict-spec";

    /**
     * The amount of time to delay shutting down the service; the default is 0,
     * the minimum is 0 and the maximum is 86400.
     */
    public static final String CTX_INIT_SHUTDOWN_DELAY_SECS = "coherence-shutdown-delay-seconds";

    /**
     * The name of the app-derived servlet wrapper class.
     * <p>
     * This parameter is optional.
     */
    public static final String CTX_INIT_SERVLET = "coherence-servlet-class";

    /**
     * The name of the app-derived filter wrapper class.
     * <p>
     * This parameter is optional.
     */
    public static final String CTX_INIT_FILTER = "coherence-filter-class";

    /**
     * The class name of the distribution controller.
     * <p>
     * This parameter is optional.
     */
    public static final String CTX_INIT_DIST_CONTROLLER_CLASS = "coherence-distributioncontroller-class";

    /**
     * The class name of the scope controller.
     */
    public static final String CTX_INIT_SCOPE_CONTROLLER_CLASS = "coherence-scopecontroller-class";

    /**
     * Whether or not sessions are sticky.
     */
    public static final String CTX_INIT_SESSION_STICKY = "coherence-sticky-sessions";

    /**
     * The name of the Coherence service that owns sessions.
     */
    public static final String CTX_INIT_SERVICENAME_OWNERSHIP = "coherence-ownership-service";

    /**
     * Whether or not session attributes are preserved locally.
     */
    public static final String CTX_INIT_ALLOW_LOCAL_ATTRIBUTES = "coherence-preserve-attributes";


    /* Servlet Context Attributes ============================================= */

    /**
     * The attribute name is Coherence's SessionHelper, which includes all the
     * global variables for a web application.
     */
    public static final String CTX_ATTR_HELPER = "coherence-sessionhelper";

    /**
     * The attribute name is the ServletContext that has been "coherenced", or
     * wrapped.
     */
    public static final String CTX_ATTR_CONTEXT = "coherence-context";


    /* Servlet Request Attributes ============================================= */

    /**
     * The RequestContext attribute name is the request count for a request.
     */
    public static final String REQ_ATTR_COUNT   = "coherence-count";

    /**
     * The RequestContext attribute name is the controlling session for a
     * request.
     */
    public static final String REQ_ATTR_SESSION = "coherence-session";

    /**
     * The RequestContext attribute name for a wrapper test.
     */
    public static final String REQ_ATTR_TEST    = "coherence-test";


    /* Miscellaneous names ==================================================== */

    /**
     * The name of the default wrapper factory (if one is not specified by
     * the factory context parameter).
     */
    public static final String DEFAULT_FACTORY = "DefaultFactory";

    /**
     * The name of the default Coherence cache that providers access to a
     * service wide ServletContext attribute cache.
     */
    public static final String DEFAULT_CTXNAME = "servletcontext-storage";

    /**
     * The name of the default Coherence cache that acts as the administration
     * control center for the whole service.
     */
    public static final String DEFAULT_MGTNAME = "session-management";

    /**
     * The name of the configuration cache entry that holds information on the
     * status of the reaper daemon.
     */
    public static final String CFG_KEY_REAPER = "reaper-status";


    /* Filters =============================================================== */

    /**
     * NonCoherence-specific names.
     */
    public static final Filter NAME_FILTER = new Filter()
        {
        public boolean evaluate(Object oName)
            {
            // Names pass this filter unless they are Strings starting with "coherence-".
            // Non-String names always pass.
            return !(oName instanceof String)
                    || !((String) oName).startsWith("coherence-");
            }
        };


    // ----- constructors ---------------------------------------------------

    /**
     * Construct a SessionHelper object.
     *
     * @param factory  the factory to use while instantiating other objects
     * @param ctx      the ServletContext that is being wrapped and utilized
     */
    public SessionHelper(Factory factory, ServletContext ctx)
        {
        // The constructor only stores its arguments. configure, called from ensureSessionHelper,
        // must run before the helper is used.
        m_factory      = factory;
        m_ctxWrapped   = ctx;
        }


    // ----- configuration ------------------------------------------------

    /**
     * Configure the SessionHelper.
     * <p>
     * <b>Note:</b> this method is called from ensureSessionHelper.
     *
     * @param nVersionMajor the supported version to be presented to 
     *                      the wrapped servlet context
     * @param nVersionMinor the supported version to be presented to 
     *                      the wrapped servlet context
     */
    protected void configure(int nVersionMajor, int nVersionMinor)
        {
        // Every parameter is read into a local first, using the current field value as its
        // default, and only then assigned. Field initializers therefore act as the defaults.
        m_nVersionMajor = nVersionMajor;
        m_nVersionMinor = nVersionMinor;

        // retrieve the configuration
        ServletContext ctx                = getWrappedServletContext();
        String         sApplication       = parseString(ctx, CTX_INIT_APPLICATION_NAME, ctx.getServletContextName());
        boolean        fClusterOwned      = parseBoolean(ctx, CTX_INIT_CLUSTER_OWNED, m_fClusterOwned);
        boolean        fContextClustered  = parseBoolean(ctx, CTX_INIT_CLUSTER, m_fContextClustered);
        boolean        fSessionContext    = parseBoolean(ctx, CTX_INIT_SESSIONCONTEXT_ENABLED, m_fSessionContextEnabled);
        int            cAsyncExitDelay    = parseInt(ctx, CTX_INIT_SESSION_RETAIN_MILLIS, m_cMillisAsyncExitDelay);        
        boolean        fIdCookieEnabled   = parseBoolean(ctx, CTX_INIT_COOKIES_ENABLED, m_fSessionIdCookieEnabled);
        String         sIdCookieName      = parseString(ctx, CTX_INIT_COOKIE_NAME, m_sSessionIdCookieName);
        String         sIdCookieDomain    = parseString(ctx, CTX_INIT_COOKIE_DOMAIN, m_sSessionIdCookieDomain);
        String         sIdCookiePath      = parseString(ctx, CTX_INIT_COOKIE_PATH, m_sSessionIdCookiePath);
        int            cIdCookieMaxAge    = parseInt(ctx, CTX_INIT_COOKIE_MAX_AGE, m_cSessionIdCookieMaxAgeSeconds);
        boolean        fIdEncodingEnabled = parseBoolean(ctx, CTX_INIT_URLENCODE_ENABLED, m_fSessionIdEncodingEnabled);
        String         sIdEncodingName    = parseString(ctx, CTX_INIT_URLENCODE_NAME, m_sSessionIdEncodingName);
        boolean        fDefaultDecoding   = parseBoolean(ctx, CTX_INIT_URLDECODE_DEFAULT, m_fUseDefaultSessionIdDecoding);
        boolean        fDefaultEncoding   = parseBoolean(ctx, CTX_INIT_URLENCODE_DEFAULT, m_fUseDefaultSessionIdEncoding);
        boolean        fStrict            = parseBoolean(ctx, CTX_INIT_SESSION_STRICT_SPEC, m_fStrict);
        int            nDaemonPriority    = parseInt(ctx, CTX_INIT_DAEMON_PRIORITY, m_nDaemonPriority);
        int            cDaemonCycle       = parseInt(ctx, CTX_INIT_DAEMON_CYCLE_SECS, m_cDaemonCycleSeconds);
        boolean        fDaemonCheckCoordinated = parseBoolean(ctx, CTX_INIT_DAEMON_COORDINATED, m_fDaemonCheckCoordinated);
        int            cDaemonModulo      = parseInt(ctx, CTX_INIT_DAEMON_SWEEP_MODULO, m_cDaemonCheckCollectionModulo);
        boolean        fDaemonLocality    = parseBoolean(ctx, CTX_INIT_DAEMON_ASSUME_LOCALITY, m_fDaemonAssumeLocality);
        int            cShutdownDelay     = parseInt(ctx, CTX_INIT_SHUTDOWN_DELAY_SECS, m_cShutdownDelaySeconds);
        if (sApplication == null || sApplication.length() == 0)
            {
            sApplication = "web-app-" + getClass().getClassLoader().hashCode();
            }

        /* assign to non-transient fields */
        m_sApplication                    = sApplication;
        m_fClusterOwned                   = fClusterOwned;
        m_fContextClustered               = fContextClustered;
        m_fSessionContextEnabled          = fSessionContext;
        m_cMillisAsyncExitDelay           = cAsyncExitDelay;
        m_fSessionIdCookieEnabled         = fIdCookieEnabled;
        m_sSessionIdCookieName            = sIdCookieName;
        m_fSessionIdEncodingEnabled       = fIdEncodingEnabled;
        m_sSessionIdEncodingName          = sIdEncodingName;
        m_fUseDefaultSessionIdDecoding    = fDefaultDecoding;
        m_fUseDefaultSessionIdEncoding    = fDefaultEncoding;
        m_fStrict                         = fStrict;
        m_nDaemonPriority                 = nDaemonPriority;
        m_cDaemonCycleSeconds             = cDaemonCycle;
        m_cDaemonCheckCollectionModulo    = cDaemonModulo;
        m_fDaemonAssumeLocality           = fDaemonLocality;
        m_cShutdownDelaySeconds           = cShutdownDelay;

        /* normalize initialization parameters specific to Coherence */

        if (sIdCookieDomain != null)
            {
            // A blank domain or path is turned into null, meaning the cookie is sent without that
            // property.
            sIdCookieDomain = sIdCookieDomain.trim();
            if (sIdCookieDomain.length() == 0)
                {
                sIdCookieDomain = null;
                }
            }

        if (sIdCookiePath != null)
            {
            sIdCookiePath = sIdCookiePath.trim();
            if (sIdCookiePath.length() == 0)
                {
                sIdCookiePath = null;
                }
            }

        // Zero and negative ages both become -1. encodeCookie then leaves the cookie's max age
        // unset, so a configured 0 does not yield a cookie with max age 0.
        if (cIdCookieMaxAge < 1)
            {
            cIdCookieMaxAge = -1;
            }

        /* assign defaulted values to non-transient fields */

        m_sSessionIdCookieDomain         = sIdCookieDomain;
        m_sSessionIdCookiePath           = sIdCookiePath;
        m_cSessionIdCookieMaxAgeSeconds  = cIdCookieMaxAge;

        // save off the initialization parameters as XML
        XmlElement xml = new SimpleElement("config");
        // The application name element is always written, even when no init parameter supplied it.
        xml.ensureElement(CTX_INIT_APPLICATION_NAME).setString(sApplication);

        Enumeration enmr = ctx.getInitParameterNames();
        while (enmr.hasMoreElements())
            {
            String sName = (String) enmr.nextElement();
            // Parameter names that are not valid XML element names are left out of the config, as
            // are blank values.
            if (XmlHelper.isNameValid(sName))
                {
                try
                    {
                    String sValue = ctx.getInitParameter(sName).trim();
                    if (sValue.length() > 0)
                        {
                        xml.ensureElement(sName).setString(sValue);
                        }
                    }
                catch (RuntimeException e)
                    {
                    // a previous getInitParameter() must have failed
                    }
                }
            }
        // setConfig asserts that no config was set before, so configure can succeed only once per
        // helper.
        setConfig(xml);

        // now that the factory is available, construct the cooperating objects
        m_ctxCoherence = getFactory().instantiateServletContext();
        // The coherenced context is published as an attribute so that the static
        // getWrappedServletContext(ServletContext) can find it.
        ctx.setAttribute(CTX_ATTR_CONTEXT, m_ctxCoherence);

        // With a clustered context, the attribute cache is created eagerly rather than on first
        // use.
        if (m_fContextClustered)
            {
            ensureServletContextAttributeCache();
            }

        // session collection
        HttpSessionCollection collection = instantiateHttpSessionCollection();
        // The collection receives the same XML element that holds this helper's configuration.
        if (collection instanceof XmlConfigurable)
            {
            ((XmlConfigurable) collection).setConfig(xml);
            }
        m_collection = collection;

        // extra stuff
        if (fDaemonCheckCoordinated &&
                "RemoteCache".equals(getConfigurationCache().getCacheService().getInfo().getServiceType()))
            {
            // The configuration cache is only touched when coordinated reaping was requested. If
            // its service reports type "RemoteCache", coordination is switched off, so
            // isFullReapDue is never consulted.
            CacheFactory.log("Coordinated reaping cannot be combined with "
                    + "Coherence*Extend; switching to uncoordinated reaping", CacheFactory.LOG_INFO);
            fDaemonCheckCoordinated = false;
            }
        m_fDaemonCheckCoordinated = fDaemonCheckCoordinated;

        // The reaper starts only after m_collection and m_fDaemonCheckCoordinated are set, because
        // its tasks read both.
        m_daemonReaper = instantiateSessionReaperDaemon();
        m_daemonReaper.start();

        m_taskShutdown = new Runnable()
            {
            public void run()
                {
                CacheFactory.log(toString(), CacheFactory.LOG_INFO);

                SessionHelper helper = SessionHelper.this;

                // Daemons are stopped first so that no reaping or worker task uses the collection
                // or caches while they are released.
                helper.shutdownSessionReaperDaemon();
                helper.shutdownSessionWorkerDaemon();
                helper.shutdownHttpSessionCollection();
                helper.shutdownServletContextAttributeCache();
                helper.shutdownConfigurationCache();
                helper.unregisterMBean();

                // having shutdown the cache service, it is now safe to shutdown the factory
                if (helper.isClusterOwned())
                    {
                    // An owned cluster is shut down completely. Otherwise only this module's cache
                    // factory is released, leaving other users of the cluster running.
                    CacheFactory.shutdown();
                    }
                else
                    {
                    CacheFactory.getCacheFactoryBuilder().release(s_cachefactory);
                    }
                // Clearing the shared factory makes the next getConfigurableCacheFactory call
                // build a new one.
                s_cachefactory = null;
                }

            public String toString()
                {
                return "Shutting down Coherence session management module.";
                }
            };

        // The MBean is registered last. A registration failure is only logged and does not abort
        // configuration.
        registerMBean();
        }

    /**
     * Return a read-only XmlElement representing the parameters used to
     * initialize the object.
     *
     * @return an XmlElement containing the configuration or null
     */
    public XmlElement getConfig()
        {
        return m_xmlConfig;
        }

    /**
     * Specify the a read-only XmlElement representing the parameters used to
     * initialize the object.
     *
     * @param xml  an XmlElement containing the configuration information
     */
    public void setConfig(XmlElement xml)
        {
        azzert(m_xmlConfig == null);
        azzert(xml != null);
        m_xmlConfig = xml;
        }


    // ----- factory configuration ------------------------------------------

    /**
     * Retrieve the SessionHelper from the specified ServletContext. If the
     * SessionHelper has not been instantiated as a ServletContext attribute,
     * it will be created by this method.
     * <p>
     * This method ensures that only one SessionHelper is
     * instantiated for a given ServletContext. Coherence requires one
     * SessionHelper per ServletContext.
     *
     * @param ctx  the servlet context
     *
     * @return the SessionHelper instance
     *
     * @exception IllegalStateException if the ServletContext has not yet been
     *                                  fully initialized
     */
    public static SessionHelper ensureSessionHelper(ServletContext ctx)
        {
        // The fast path reads the attribute without locking. Because the attribute is set only
        // after configure returns, any helper found here is fully configured.
        try
            {
            SessionHelper helper = (SessionHelper) ctx.getAttribute(CTX_ATTR_HELPER);
            if (helper != null)
                {
                return helper;
                }
            }
        catch (RuntimeException e)
            {
            // a previous getAttribute() must have failed
            }

        // synchronize on the ServletContext to prevent redundant attribute generation
        synchronized (ctx)
            {
            // check again after potentially blocking
            try
                {
                // Another thread may have created the helper while this one waited for the lock.
                SessionHelper helper = (SessionHelper) ctx.getAttribute(CTX_ATTR_HELPER);
                if (helper != null)
                    {
                    return helper;
                    }
                }
            catch (RuntimeException e)
                {
                // a previous getAttribute() must have failed
                }

            // early detection of an invalid ServletContext
            if (ctx.getInitParameter(CTX_INIT_COLLECTION) == null)
                {
                // This check runs before any factory or cache is created, so an incompletely
                // initialized context fails without side effects.
                CacheFactory.log("A required context parameter is missing in the ServletContext. "
                        + "This may be caused by a corrupt web.xml or by a Servlet container "
                        + "generating an invalid ServletContextEvent object for a ServletContext "
                        + "that is not fully initialized.", CacheFactory.LOG_ERR);
                throw new IllegalStateException("Missing the required context parameter '"
                        + CTX_INIT_COLLECTION + "', perhaps due to an invalid context initialization");
                }

            // examine the configuration, validating and defaulting properties
            int[]  anVer   = getSupportedVersion(ctx);
            int    nVerMaj = anVer[0];
            int    nVerMin = anVer[1];
            String sClass  = ctx.getInitParameter(CTX_INIT_FACTORY);
            // A blank factory class name is treated as absent.
            if (sClass != null)
                {
                sClass = sClass.trim();
                if (sClass.length() == 0)
                    {
                    sClass = null;
                    }
                }

            // default to the version-specific factory
            if (sClass == null)
                {
                // For version 2.5, the package delta is ".api25.", and DEFAULT_FACTORY is looked
                // up in that package.
                String sBasePkg      = ClassHelper.getPackageName(SessionHelper.class);
                String sPkgDelta     = ".api" + nVerMaj + nVerMin + ".";
                String sPackage      = ClassHelper.getCompositePackage(sBasePkg, sPkgDelta);
                sClass = ClassHelper.getQualifiedName(sPackage, DEFAULT_FACTORY);
                }

            // instantiate the factory
            Factory factory;
            try
                {
                Class clzFactory = Class.forName(sClass);
                factory          = (Factory) clzFactory.newInstance();
                }
            catch (Exception e)
                {
                throw ensureRuntimeException(e, "exception instantiating " +
                        "the factory class: " + sClass);
                }

            // instantiate the SessionHelper and associate it with the context
            SessionHelper helper = factory.instantiateSessionHelper(ctx);
            // configure runs before the attribute is set. If it throws, no helper is published,
            // and a later call tries again.
            helper.configure(nVerMaj, nVerMin);
            ctx.setAttribute(CTX_ATTR_HELPER, helper);
            return helper;
            }
        }

    /**
     * Compute the most supported version.
     *
     * @param ctx  the servlet context
     *
     * @return the most supported servlet specification version as an int array
     */
    protected static int[] getSupportedVersion(ServletContext ctx)
        {
        // Examples: 2.4 stays 2.4, 2.6 becomes 2.5, 3.0 becomes 2.5, while 2.2 and any 1.x are
        // rejected.
        int nVerMajor = ctx.getMajorVersion();
        if (nVerMajor < 2)
            {
            throw new IllegalArgumentException("cannot support ServletContext version "
                + nVerMajor + ".x");
            }

        // normalize the container version; most supported version is 2.5
        int nVerMinor = ctx.getMinorVersion();
        // Any major version above 2 is presented as 2.5.
        if (nVerMajor == 2)
            {
            if (nVerMinor < 3)
                {
                throw new IllegalArgumentException("cannot support ServletContext version 2."
                    + nVerMinor);
                }
            else if (nVerMinor > 5)
                {
                // most supported version is 2.5
                nVerMinor = 5;
                }
            }
        else
            {
            // most supported version is 2.5
            nVerMajor = 2;
            nVerMinor = 5;
            }

        return new int[] {nVerMajor, nVerMinor};
        }

    /**
     * Get the singleton ConfigurableCacheFactory that the SessionHelper will
     * use.
     * <p>
     * The first time this method is called, the CacheFactory instance will be
     * instantiated and will begin the startup process.
     *
     * @return the configurable cache factory
     */
    public static synchronized ConfigurableCacheFactory getConfigurableCacheFactory()
        {
        // One factory is shared by every SessionHelper loaded by the same class loader. The method
        // is synchronized on the class so that the factory is created only once.
        ConfigurableCacheFactory cachefactory = s_cachefactory;
        if (cachefactory == null)
            {
            cachefactory = CacheFactory.getCacheFactoryBuilder()
                    .getConfigurableCacheFactory(CACHE_CONFIGURATION_PATH,
                            SessionHelper.class.getClassLoader());
            s_cachefactory = cachefactory;
            }
        return cachefactory;
        }

    /**
     * Get the Coherence cache instance that the specified name is mapped to.
     * <p>
     * The cache is obtained from the ConfigurableCacheFactory that is
     * configured by the session-cache-config.xml file.
     *
     * @param sCache  the cache name
     *
     * @return the cache instance
     */
    public static NamedCache getCache(String sCache)
        {
        ConfigurableCacheFactory cachefactory = getConfigurableCacheFactory();
        return cachefactory.ensureCache(sCache,
                SessionHelper.class.getClassLoader());
        }

    /**
     * Get the InvocationService instance that the specified name is mapped to.
     * <p>
     * The service is obtained from the ConfigurableCacheFactory that is
     * configured by the session-cache-config.xml file.
     *
     * @param sService  the invocation service name
     *
     * @return the invocation service
     */
    public static InvocationService getInvocationService(String sService)
        {
        ConfigurableCacheFactory cachefactory = getConfigurableCacheFactory();
        InvocationService service = (InvocationService) cachefactory.ensureService(sService);
        // The context class loader is set on every call, including when ensureService returned an
        // already running service.
        service.setContextClassLoader(SessionHelper.class.getClassLoader());
        return service;
        }


    // ----- JMX methods ----------------------------------------------------

    /**
     * Return the application name.
     *
     * @return the application name
     */
    protected String getApplicationName()
        {
        return m_sApplication;
        }

    /**
     * Return the MBean object name for the HttpSessionManager.
     *
     * @return the HttpSessionManager MBean object name
     */
    protected String getMBeanObjectName()
        {
        // Returns null when management is not enabled. registerMBean and unregisterMBean make the
        // same registry check before they use the name.
        Registry registry = CacheFactory.getCluster().getManagement();
        if (registry == null)
            {
            return null;
            }
        
        StringBuffer sb = new StringBuffer(
                registry.ensureGlobalName("type=HttpSessionManager"));
        sb.append(",appId=").append(getApplicationName());
        return sb.toString();
        }


    /**
     * Instantiate the Object to be associated with the MBean.
     *
     * @return the MBean Object
     */
    protected Object instantiateMBean()
        {
        return new HttpSessionManager(this);
        }

    /**
     * Register an MBean for the HttpSessionManager.
     */
    protected void registerMBean()
        {
        Registry registry = CacheFactory.getCluster().getManagement();
        if (registry != null)
            {
            Object oBean = instantiateMBean();
            String sName = getMBeanObjectName();

            CacheFactory.log("Registering " + oBean
                    + " using object name \"" + sName + '"', 4);

            try
                {
                // A registration failure is logged with its original cause and swallowed.
                registry.register(sName, oBean);
                }
            catch (RuntimeException e)
                {
                Throwable cause = getOriginalException(e);
                CacheFactory.log("Failed to register " + oBean
                        + " using object name \"" + sName + "\" due to: "
                        + cause + '\n' + getStackTrace(cause), CacheFactory.LOG_ERR);
                }
            }
        }

    /**
     * Unregister the MBean for the HttpSessionManager.
     */
    protected void unregisterMBean()
        {
        Registry registry = CacheFactory.getCluster().getManagement();
        if (registry != null)
            {
            String sName = getMBeanObjectName();

            CacheFactory.log("Unregistering MBean with object name \""
                    + sName + '"', 4);

            try
                {
                registry.unregister(sName);
                }
            catch (RuntimeException e)
                {
                Throwable cause = getOriginalException(e);
                CacheFactory.log("Failed to unregister MBean with"
                        + " object name \"" + sName + "\" due to: "
                        + cause + '\n' + getStackTrace(cause), CacheFactory.LOG_ERR);
                }
            }
        }


    // ----- initialization methods -----------------------------------------

    /**
     * Method called if the ServletContext sends a context initialization event.
     */
    public void contextInitialized()
        {
        // Once any context event has arrived, servlet and filter events stop being counted. Only
        // contextDestroyed then triggers shutdown.
        m_fContextEvents = true;
        }

    /**
     * Method called if the ServletContext sends a context destruction event.
     */
    public void contextDestroyed()
        {
        shutdown();
        }

    /**
     * Method called if a Servlet sends an initialization event.
     */
    public void servletInitialized()
        {
        // Without context events, the number of live servlets and filters is counted so that the
        // last one destroyed can trigger shutdown.
        if (!m_fContextEvents)
            {
            ++m_cContainerObjects;
            }
        }

    /**
     * Method called if a Servlet sends a destruction event.
     */
    public void servletDestroyed()
        {
        // Shutdown runs when the count reaches zero or below. A destroy event without a matching
        // init event can therefore also trigger it.
        if (!m_fContextEvents && --m_cContainerObjects <= 0)
            {
            shutdown();
            }
        }

    /**
     * Method called if a Filter sends an initialization event.
     */
    public void filterInitialized()
        {
        if (!m_fContextEvents)
            {
            ++m_cContainerObjects;
            }
        }

    /**
     * Method called if a Filter sends a destruction event.
     */
    public void filterDestroyed()
        {
        if (!m_fContextEvents && --m_cContainerObjects <= 0)
            {
            shutdown();
            }
        }

    /**
     * Perform the shutdown task.
     */
    protected void shutdown()
        {
        Runnable task      = m_taskShutdown;
        long     cDelayMs  = getShutdownDelayMillis();
        if (cDelayMs == 0L)
            {
            // With no delay, the whole shutdown task runs on the calling thread.
            task.run();
            }
        else
            {
            try
                {
                // The worker daemon cannot be restarted once stopped, so ensureSessionWorkerDaemon
                // throws in that case. The catch then runs the task synchronously.
                ensureSessionWorkerDaemon().scheduleTask(task, getSafeTimeMillis() + cDelayMs);
                }
            catch (Exception e)
                {
                // an exception means that the worker daemon is not available;
                // so run the task synchronously
                task.run();
                }
            }
        }

    /**
     * Return the cluster owned flag.
     *
     * @return true if the cluster is owned by the SessionHelper
     */
    protected boolean isClusterOwned()
        {
        return m_fClusterOwned;
        }

    /**
     * Returns the the amount of time to delay shutting down the service.
     *
     * @return number of milliseconds to delay
     */
    protected long getShutdownDelayMillis()
        {
        // obtain a value between 0 and 86400000 (milliseconds per day)
        return Math.max(0,
            Math.min(86400000, (long) m_cShutdownDelaySeconds * 1000L));
        }


    // ----- servlet context accessors --------------------------------------

    /**
     * Fetch a Coherence version of the specified ServletContext. If the
     * ServletContext is not a Coherence version, the Coherence-specific
     * version is not available, or it has not yet been instantiated, null
     * is returned.
     *
     * @param ctx  the servlet context
     *
     * @return the ServletContext, or null
     */
    public static ServletContext getWrappedServletContext(ServletContext ctx)
        {
        if (ctx == null)
            {
            return null;
            }

        // A context that has already been coherenced is found through its attribute.
        ServletContext ctxWrapper = (ServletContext) ctx.getAttribute(CTX_ATTR_CONTEXT);
        if (ctxWrapper != null)
            {
            return ctxWrapper;
            }

        // Any context whose class name starts with this package's name, including the
        // version-specific packages below it, is taken to be already coherenced.
        if (ctx.getClass().getName().startsWith(ClassHelper.getPackageName(SessionHelper.class)))
            {
            return ctx;
            }

        return null;
        }

    /**
     * Fetch a Coherence version of the specified ServletContext. If the
     * ServletContext is not a Coherence version, the Coherence-specific
     * version is not available, or it has not yet been instantiated, this
     * will construct a "coherenced" version of the ServletContext.
     *
     * @param ctx  the servlet context
     *
     * @return the ServletContext
     */
    public static ServletContext ensureWrappedServletContext(ServletContext ctx)
        {
        ServletContext ctxWrapper = getWrappedServletContext(ctx);
        if (ctxWrapper == null)
            {
            // If no coherenced context exists yet, this creates and configures the helper as a
            // side effect.
            ctxWrapper = ensureSessionHelper(ctx).getServletContext();
            }
        return ctxWrapper;
        }

    /**
     * Return the coherenced ServletContext.
     *
     * @return the coherenced ServletContext
     */
    public ServletContext getServletContext()
        {
        return m_ctxCoherence;
        }

    /**
     * Fetch the cluster cache that stores the service wide ServletContext
     * attributes.
     *
     * @return the cache holding the service wide ServletContext attributes or
     *         <code>null</code> if the ServletContext is not clustered (the
     *         application only supports a single JVM configuration)
     */
    public NamedCache getServletContextAttributeCache()
        {
        NamedCache map = m_cacheContextAttributes;
        // Unsynchronized fast path. The synchronized ensure method checks again. Returns null when
        // the context is not clustered.
        if (map == null && isServletContextClustered())
            {
            return ensureServletContextAttributeCache();
            }
        return map;
        }

    /**
     * Ensure that the cluster cache that stores the service wide
     * ServletContext attributes exists.
     *
     * @return the cache holding the service wide ServletContext attributes
     */
    protected synchronized NamedCache ensureServletContextAttributeCache()
        {
        NamedCache map = m_cacheContextAttributes;
        if (map == null && isServletContextClustered())
            {
            String sCache = getWrappedServletContext().getInitParameter(CTX_INIT_CACHENAME_CONTEXT);
            // A blank cache name falls back to DEFAULT_CTXNAME.
            if (sCache == null || sCache.trim().length() == 0)
                {
                sCache = DEFAULT_CTXNAME;
                }

            m_cacheContextAttributes = map = getCache(sCache);
            }
        return map;
        }

    /**
     * Release the cluster cache that stores the service wide ServletContext
     * attributes if it has been instantiated.
     */
    protected void shutdownServletContextAttributeCache()
        {
        NamedCache map = m_cacheContextAttributes;
        if (map != null)
            {
            try
                {
                // Release failures are ignored so that the rest of the shutdown task still runs.
                CacheFactory.releaseCache(map);
                }
            catch (Exception ignore)
                {
                }
            }
        }

    /**
     * Return the supported major version which can be exposed to the
     * wrapped servlet context.
     *
     * @return the supported major version
     */
    public int getServletContextMajorVersion()
        {
        return m_nVersionMajor;
        }

    /**
     * Return the minor version which can be exposed to the wrapped
     * servlet context.
     *
     * @return the supported minor version
     */
    public int getServletContextMinorVersion()
        {
        return m_nVersionMinor;
        }

    /**
     * Return the ServletContext that is wrapped.
     *
     * @return the wrapped ServletContext
     */
    public ServletContext getWrappedServletContext()
        {
        return m_ctxWrapped;
        }

    /**
     * Whether or not the ServletContext utilizes a clustered cache.
     *
     * @return true if the ServletContext is clustered
     */
    public boolean isServletContextClustered()
        {
        return m_fContextClustered;
        }

    /**
     * Indicates that the module should strictly follow Servlet specification.
     * Controlled deviations from the specification are made only to prevent
     * exceptional error conditions. Returns <code>true</code> when strict.
     *
     * @return whether or not the module should strictly follow the spec.
     */
    public boolean isStrict()
        {
        return m_fStrict;
        }

    /**
     * Parse the named context parameter as a string.  A <tt>null</tt> or empty
     * string is defaulted.
     *
     * @param ctx       the ServletContext
     * @param sParam    the name of the context parameter
     * @param sDefault  the default value to return
     *
     * @return the parsed/defaulted string
     */
    public static String parseString(ServletContext ctx, String sParam, String sDefault)
        {
        String sOpt = ctx.getInitParameter(sParam);
        if (sOpt == null)
            {
            return sDefault;
            }

        // Values are trimmed, and a value that is blank after trimming yields the default.
        sOpt = sOpt.trim();
        if (sOpt.length() == 0)
            {
            return sDefault;
            }

        return sOpt;
        }

    /**
     * Parse the named context parameter as a boolean. If there is no context
     * parameter with the specified name, then the default value is returned.
     *
     * @param ctx       the ServletContext
     * @param sParam    the name of the context parameter
     * @param fDefault  the default value to return
     *
     * @return the specified boolean value, or the default value
     */
    public static boolean parseBoolean(ServletContext ctx, String sParam, boolean fDefault)
        {
        // "?" is a sentinel for a missing or blank parameter; it matches no case below and
        // therefore yields fDefault.
        String sOpt = parseString(ctx, sParam, "?");
        // Only the first character counts. For example, "yes", "True" and "1" give true, "no",
        // "false" and "0" give false, "10" gives true, and "on" gives the default.
        switch (sOpt.charAt(0))
            {
            case '0':
            case 'n':
            case 'N':
            case 'f':
            case 'F':
                return false;

            case '1':
            case 't':
            case 'T':
            case 'y':
            case 'Y':
                return true;

            default:
                return fDefault;
            }
        }

    /**
     * Parse the named context parameter as an int. If there is no context
     * parameter with the specified name, then the default value is returned.
     *
     * @param ctx       the ServletContext
     * @param sParam    the name of the context parameter
     * @param nDefault  the default value to return
     *
     * @return the specified int value, or the default value
     */
    public static int parseInt(ServletContext ctx, String sParam, int nDefault)
        {
        String sOpt = parseString(ctx, sParam, null);
        if (sOpt == null)
            {
            return nDefault;
            }

        try
            {
            // Input is already trimmed, so " 42 " gives 42. "4.2" or an out-of-range number gives
            // the default.
            return Integer.parseInt(sOpt);
            }
        catch (NumberFormatException e)
            {
            return nDefault;
            }
        }


    // ----- HttpContextAttributeEvent support ----------------------------

    /**
     * Get the Listeners object that holds the set of statically configured
     * listeners.
     *
     * @return the Listeners instance; related methods are thread-safe
     */
    public Listeners getListeners()
        {
        return m_listeners;
        }

    /**
     * Set the listeners to use, which indicates which classes implement one or
     * more event listener interfaces.
     *
     * @param listeners the listeners to use
     */
    public void setListeners(Listeners listeners)
        {
        m_listeners = listeners;

        // add the ServletContextAttributeListener listeners
        if (!listeners.isEmpty())
            {
            Listeners listenersCtxAttr = getContextAttributeListeners();
            // Context attribute listeners may be added only once. A second non-empty set fails
            // this assertion.
            azzert(listenersCtxAttr.isEmpty());

            // The session collection must already exist, so this must be called after configure. A
            // listener implementing several interfaces is registered once for each of them.
            HttpSessionCollection collection = getHttpSessionCollection();
            EventListener[] alisteners = listeners.listeners();
            for (int i = 0, c = alisteners.length; i < c; ++i)
                {
                EventListener listener = alisteners[i];
                if (listener instanceof ServletContextAttributeListener)
                    {
                    listenersCtxAttr.add(listener);
                    }
                if (listener instanceof HttpSessionListener)
                    {
                    collection.addHttpSessionListener((HttpSessionListener) listener);
                    }
                if (listener instanceof HttpSessionAttributeListener)
                    {
                    collection.addHttpSessionAttributeListener((HttpSessionAttributeListener) listener);
                    }
                }
            }
        }

    /**
     * Return the Listeners that provide dispatchers with a list of
     * ServletContextAttributeListeners. The listeners are added via the call
     * to setListeners.
     *
     * @return the Listeners instance
     */
    protected Listeners getContextAttributeListeners()
        {
        return m_listenersContextAttr;
        }

    /**
     * <b>For internal use by the helper library only!</b> Used to indicate
     * that the specified listener name is internal-use-only. These names will
     * be ignored (not dispatched to application objects); see
     * dispatchAttributeEvent.
     *
     * @param sName  the name of the ServletContext attribute
     */
    public synchronized void addIgnoreAttributeName(String sName)
        {
        // Names are reference counted, so nested users of the same name each add once and remove
        // once.
        Map map = m_mapIgnore;
        Integer IRefs = (Integer) map.get(sName);
        int cRefs = IRefs == null ? 0 : IRefs.intValue();
        ++cRefs;
        IRefs = makeInteger(cRefs);
        map.put(sName, IRefs);
        }

    /**
     * <b>For internal use by the helper library only!</b> The decrement of the
     * companion method addIgnoreAttributeName, intended to be used in a
     * finally block, once one is done using the ignored name.
     *
     * @param sName  the name of the ServletContext attribute
     */
    public synchronized void removeIgnoreAttributeName(String sName)
        {
        Map map = m_mapIgnore;
        Integer IRefs = (Integer) map.get(sName);
        if (IRefs == null)
            {
            // Removing a name more times than it was added is an error rather than a no-op.
            throw new IllegalStateException("could not decrement reference count for "
                + sName + " because the name is not registered as ignored");
            }
        int cRefs = IRefs.intValue();
        // The entry is dropped when its count reaches zero, so isAttributeNameIgnored becomes
        // false again.
        if (--cRefs <= 0)
            {
            map.remove(sName);
            }
        else
            {
            IRefs = makeInteger(cRefs);
            map.put(sName, IRefs);
            }
        }

    /**
     * Determine if the specified name has been registered to be ignored by
     * calling addIgnoreAttributeName.
     *
     * @param sName  the name of the ServletContext attribute
     *
     * @return true iff an attribute with the specified name should not be
     *         dispatched to application objects
     */
    protected boolean isAttributeNameIgnored(String sName)
        {
        return m_mapIgnore.containsKey(sName);
        }

    /**
     * Dispatch the specified HttpContextAttributeEvent according to its type
     * to any registered listeners.
     *
     * @param nEvent  the event type to dispatch (one of EVT_ADDED,
     *                EVT_REMOVED or EVT_REPLACED)
     * @param evt     the event object to dispatch
     */
    public void dispatchAttributeEvent(int nEvent, ServletContextAttributeEvent evt)
        {
        // Ignored names are reserved for internal attributes. dispatchInternalAttributeEvent
        // bypasses this check.
        if (!isAttributeNameIgnored(evt.getName()))
            {
            dispatchInternalAttributeEvent(nEvent, evt);
            }
        }

    /**
     * Dispatch the specified HttpContextAttributeEvent according to its type
     * to any registered listeners. This method dispatches the specified event
     * regardless of whether the attribute name is supposed to be ignored.
     *
     * @param nEvent  the event type to dispatch (one of EVT_ADDED,
     *                EVT_REMOVED or EVT_REPLACED)
     * @param evt     the event object to dispatch
     */
    public void dispatchInternalAttributeEvent(int nEvent, ServletContextAttributeEvent evt)
        {
        RuntimeException eFirst = null;
        Listeners listeners = getContextAttributeListeners();
        if (!listeners.isEmpty())
            {
            // If listeners exist but there is no coherenced context yet, the event is dropped.
            ServletContext ctx = getServletContext();
            if (ctx == null)
                {
                // we cannot dispatch without a "coherenced" event
                return;
                }
            else if (evt.getSource() != ctx)
                {
                // change the ServletContext to a "coherenced" version
                evt = new ServletContextAttributeEvent(ctx,
                        evt.getName(), evt.getValue());
                }

            // listeners() returns the array snapshot, so listeners can be added concurrently
            // without locking this loop.
            EventListener[] alisteners = listeners.listeners();
            for (int i = 0, c = alisteners.length; i < c; ++i)
                {
                // The cast holds because setListeners adds only ServletContextAttributeListener
                // instances to this set.
                ServletContextAttributeListener listener =
                        (ServletContextAttributeListener) alisteners[i];
                try
                    {
                    // An nEvent other than the three EVT_ constants reaches no listener.
                    switch (nEvent)
                        {
                        case EVT_ADDED:
                            listener.attributeAdded(evt);
                            break;

                        case EVT_REMOVED:
                            listener.attributeRemoved(evt);
                            break;

                        case EVT_REPLACED:
                            listener.attributeReplaced(evt);
                            break;
                        }
                    }
                catch (EventDeathException e)
                    {
                    // caught out of convenience to end the loop
                    break;
                    }
                catch (RuntimeException e)
                    {
                    // log and remember the first exception; it is rethrown
                    // at the end of the loop
                    ctx.log(PRODUCT_BANNER + ": "
                            + "ServletContextAttributeListener encountered an exception "
                            + "while invoking an application listener: "
                            + listener.getClass().getName(), e);
                    // Later listeners still run after a failure. Only the first exception is kept
                    // and rethrown after the loop, even if an EventDeathException ended the loop
                    // early.
                    if (eFirst == null)
                        {
                        eFirst = e;
                        }
                    }
                }
            }

        if (eFirst != null)
            {
            // we end up here only if one or more exceptions were thrown within
            // the application callbacks and suppressed until all callbacks had
            // completed; now, rethrow the first exception encountered
            throw eFirst;
            }
        }


    // ----- filter configuration support ----------------------------------

    /**
     * Take a FilterConfig and wrap it with an FilterConfig object that has
     * a Coherenced or protected implementation. If the specified FilterConfig
     * has already been wrapped, the previously instantiated wrapper
     * FilterConfig is returned.
     *
     * @param cfg  the original FilterConfig
     *
     * @return a wrapped FilterConfig
     */
    public FilterConfig wrapFilterConfig(FilterConfig cfg)
        {
        FilterConfig cfgWrapper;
        // Cached pairs are keyed by filter name and matched by identity. A different original
        // instance under the same name replaces the pair with a new wrapper.
        FilterConfig[] acfg = (FilterConfig[]) m_mapFilterConfig.get(cfg.getFilterName());
        if (acfg == null || acfg[0] != cfg)
            {
            cfgWrapper = getFactory().instantiateFilterConfig(cfg);
            m_mapFilterConfig.put(cfg.getFilterName(), new FilterConfig[] {cfg, cfgWrapper});
            }
        else
            {
            cfgWrapper = acfg[1];
            }
        return cfgWrapper;
        }

    /**
     * Take a FilterConfig and unwrap it if it has a Coherenced or protected
     * implementation.
     *
     * @param cfg  the original FilterConfig
     *
     * @return the original FilterConfig even if it was wrapped, or null
     */
    public FilterConfig unwrapFilterConfig(FilterConfig cfg)
        {
        FilterConfig cfgUnwrapped = null;
        FilterConfig[] acfg = (FilterConfig[]) m_mapFilterConfig.get(cfg.getFilterName());
        // Returns null for a config that is not the cached wrapper, including an original that was
        // never wrapped.
        if (acfg != null && acfg[1] == cfg)
            {
            cfgUnwrapped = acfg[0];
            }
        return cfgUnwrapped;
        }


    // ----- filter support ----------------------------------------------

    /**
     * Correctly execute the specified filter with the specified arguments.
     *
     * @param filter  the filter to execute
     * @param req     the servlet request
     * @param resp    the servlet response
     * @param chain   the filter chain
     *
     * @throws ServletException if an error occurs while filtering
     * @throws IOException if an I/O error occurs while filtering
     */
    public void filter(javax.servlet.Filter filter, ServletRequest req,
                       ServletResponse resp, FilterChain chain)
            throws ServletException, IOException
        {
        RequestContext ctx = preService(req, resp);
        try
            {
            filter.doFilter(ctx.getServletRequest(),
                    ctx.getServletResponse(), chain);
            }
        finally
            {
            // postService runs even when the filter throws, so the reference count and session
            // exit stay balanced.
            postService(ctx);
            }
        }


    // ----- servlet configuration support ----------------------------------

    /**
     * Take a ServletConfig and wrap it with an ServletConfig object that has
     * a Coherenced or protected implementation. If the specified ServletConfig
     * has already been wrapped, the previously instantiated wrapper
     * ServletConfig is returned.
     *
     * @param cfg  the original ServletConfig
     *
     * @return a wrapped ServletConfig
     */
    public ServletConfig wrapServletConfig(ServletConfig cfg)
        {
        ServletConfig cfgWrapper;
        // The same name-keyed, identity-matched caching applies as in wrapFilterConfig.
        ServletConfig[] acfg = (ServletConfig[]) m_mapServletConfig.get(cfg.getServletName());
        if (acfg == null || acfg[0] != cfg)
            {
            cfgWrapper = getFactory().instantiateServletConfig(cfg);
            m_mapServletConfig.put(cfg.getServletName(), new ServletConfig[] {cfg, cfgWrapper});
            }
        else
            {
            cfgWrapper = acfg[1];
            }
        return cfgWrapper;
        }

    /**
     * Take a ServletConfig and unwrap it if it has a Coherenced or protected
     * implementation.
     *
     * @param cfg  the original ServletConfig
     *
     * @return the original ServletConfig even if it was wrapped, or null
     */
    public ServletConfig unwrapServletConfig(ServletConfig cfg)
        {
        ServletConfig cfgUnwrapped = null;
        ServletConfig[] acfg = (ServletConfig[]) m_mapServletConfig.get(cfg.getServletName());
        if (acfg != null && acfg[1] == cfg)
            {
            cfgUnwrapped = acfg[0];
            }
        return cfgUnwrapped;
        }


    // ----- servlet request support ----------------------------------------

    /**
     * Remove all servlet request wrappers and seek out the marker in any
     * wrapper to determine whether the ServletRequest object is already
     * wrapped.
     *
     * @param req  the request object to check
     *
     * @return true if a decorator object within the ServletRequest is a
     *         wrapped version
     */
    public boolean isServletRequestWrapped(ServletRequest req)
        {
        boolean fWrapped;
        // Each layer of the wrapper chain is checked for the marker attribute, and the loop stops
        // at the first layer that has it or at the innermost request.
        while (!(fWrapped = req.getAttribute(REQ_ATTR_TEST) != null) &&
               req instanceof ServletRequestWrapper)
            {
            req = ((ServletRequestWrapper) req).getRequest();
            }
        return fWrapped;
        }

    /**
     * Take a ServletRequest and wrap it with an HttpServletRequest object
     * that has a Coherenced or protected implementation. If the specified
     * ServletRequest is <b>not</b> an HttpServletRequest, then the request
     * is returned unchanged.
     * <p>
     * <b>Note:</b> this method assumes that the ServletContext has already
     * been made a "coherenced" version.
     *
     * @param req   the original request
     * @param resp  the response to be associated with the request
     *
     * @return a wrapped request
     */
    public ServletRequest wrapServletRequest(ServletRequest req, ServletResponse resp)
        {
        if (req instanceof HttpServletRequest)
            {
            Factory factory = getFactory();

            HttpServletRequest httpreq  = (HttpServletRequest) req;
            // An HttpServletRequest is assumed to come with an HttpServletResponse, so this cast
            // is unchecked.
            HttpServletResponse httpres = (HttpServletResponse) resp;

            // session ID
            String sSessionId = null;
            boolean fCookie   = false;
            boolean fUrl      = false;

            // decode a session ID from a cookie
            if (isSessionIdCookieEnabled())
                {
                // A cookie takes precedence; the URL is consulted only when no cookie ID was found
                // and URL encoding is enabled.
                sSessionId = decodeCookie(httpreq);
                fCookie    = (sSessionId != null);
                }

            // if no cookie-defined session ID, then check the URL
            if (sSessionId == null && isSessionIdEncodingEnabled())
                {
                // With container decoding, the container's requested ID is used only when the
                // container reports that it came from the URL.
                if (isUseDefaultSessionIdDecoding())
                    {
                    // use the container-defined decoded URI session ID
                    String sValue = httpreq.getRequestedSessionId();
                    if (sValue != null
                            && sValue.length() > 0
                            && httpreq.isRequestedSessionIdFromURL())
                        {
                        sSessionId = sValue;
                        fUrl       = true;
                        }
                    }
                else
                    {
                    // check for a URL-defined session ID
                    sSessionId = decodeUrl(httpreq);
                    // decodeUrl can return an empty string for a parameter with no value, and that
                    // still counts as a URL-supplied ID.
                    fUrl       = (sSessionId != null);
                    }
                }

            // newly create a "coherenced" version of the request
            req = factory.instantiateHttpServletRequest(httpreq, httpres, sSessionId, fCookie, fUrl);
            }

        return req;
        }

    /**
     * Remove all servlet request wrappers to get to an originating request
     * object that is not wrapped.
     *
     * @param req  the request to be unwrapped
     *
     * @return the original, unwrapped request
     */
    public ServletRequest unwrapServletRequest(ServletRequest req)
        {
        while (req instanceof ServletRequestWrapper)
            {
            req = ((ServletRequestWrapper) req).getRequest();
            }
        return req;
        }


    // ----- servlet session support ----------------------------------------

    /**
     * Decode the session ID from the session ID cookie.
     *
     * @param request  the HttpServletRequest
     *
     * @return the decoded session ID, or null
     */
    public String decodeCookie(HttpServletRequest request)
        {
        String sCookie = getSessionIdCookieName();
        Cookie[] acookie = request.getCookies();
        if (acookie != null)
            {
            for (int i = 0, c = acookie.length; i < c; ++i)
                {
                Cookie cookie = acookie[i];
                // The first cookie with the right name and a non-blank value wins. Blank
                // duplicates are skipped, so a later cookie of the same name can still supply the
                // ID.
                if (cookie.getName().equals(sCookie))
                    {
                    String sValue = cookie.getValue();
                    if (sValue != null)
                        {
                        sValue = sValue.trim();
                        if (sValue.length() > 0)
                            {
                            return sValue;
                            }
                        }
                    }
                }
            }
        return null;
        }

    /**
     * Encode the session ID in a session ID cookie.
     *
     * @param request   the HttpServletRequest
     * @param response  the HttpServletResponse
     * @param sId       the encoded session ID
     * @param fNew      whether the session ID was just created; only a newly
     *                  created session ID will trigger cookie encoding
     */
    public void encodeCookie(HttpServletRequest request, HttpServletResponse response, String sId, boolean fNew)
        {
        if (fNew)
            {
            // A missing response is always an error.
            if (response == null)
                {
                throw new IllegalStateException("Failed to encode session cookie"
                        + " because the response object is not yet available");
                }

            // A committed response is rejected only in strict mode. Otherwise the cookie is still
            // added.
            if (response.isCommitted() && isStrict())
                {
                throw new IllegalStateException("Failed to encode session cookie"
                        + " because the response was already committed");
                }

            Cookie cookie = new Cookie(getSessionIdCookieName(), sId);

            String sDomain = getSessionIdCookieDomain();
            if (sDomain != null)
                {
                cookie.setDomain(sDomain);
                }

            String sPath = getSessionIdCookiePath();
            if (sPath != null)
                {
                cookie.setPath(sPath);
                }

            // Only positive ages are set. Age -1, which configure produces for zero or negative
            // values, leaves the cookie's max age unset.
            int cSeconds = getSessionIdCookieMaxAge();
            if (cSeconds > 0)
                {
                cookie.setMaxAge(cSeconds);
                }

            response.addCookie(cookie);
            }
        }

    /**
     * Test whether the specified cookie is the session ID cookie.
     *
     * @param cookie  the cookie to test
     *
     * @return true iff the specified cookie is the session ID cookie
     */
    public boolean isSessionIdCookie(Cookie cookie)
        {
        return cookie.getName().equals(getSessionIdCookieName());
        }

    /**
     * Instantiate a RequestContext with the specified servlet request and
     * servlet response.
     *
     * @param req   the ServletRequest
     * @param resp  the ServletResponse
     *
     * @return the RequestContext
     */
    public RequestContext createRequestContext(ServletRequest req, ServletResponse resp)
        {
        // ensure that the request is wrapped
        if (!isServletRequestWrapped(req))
            {
            // A request that is already wrapped keeps its response as given. The response is
            // wrapped only when the request is wrapped here.
            req = wrapServletRequest(req, resp);

            // make sure that the response is wrapped if the request is
            // wrapped
            if (req instanceof HttpServletRequest)
                {
                HttpServletRequest httpreq  = (HttpServletRequest) req;
                HttpServletResponse httpres = (HttpServletResponse) resp;
                resp = getFactory().instantiateHttpServletResponse(httpreq, httpres);
                }
            }
        
        if (req instanceof HttpServletRequest)
            {
            HttpServletRequest httpreq  = (HttpServletRequest) req;
            HttpServletResponse httpres = (HttpServletResponse) resp;
            return new HttpRequestContext(this, httpreq, httpres);
            }
        else
            {
            return new RequestContext(this, req, resp);
            }
        }

    /**
     * Perform the necessary Coherence-specific operations before the Servlet
     * container services the specified request.
     *
     * @param req   the ServletRequest about to be serviced
     * @param resp  the servlet response to use to service the request
     *
     * @return the RequestContext to be used when invoking the normal Servlet
     *         container servicing operation; this value is non-null
     *
     * @throws ServletException if an error occurs during preservice
     *         processing
     * @throws IOException if an error occurs during preservice processing
     */
    public RequestContext preService(ServletRequest req, ServletResponse resp)
            throws ServletException, IOException
        {
        // reference count the request context
        RequestContext ctx = createRequestContext(req, resp);
        // Reference counting makes nested preService calls for the same request enter the session
        // only once, on the outermost call.
        boolean fFirst = ctx.incReferenceCount() == 1;

        if (fFirst && ctx instanceof HttpRequestContext)
            {
            HttpRequestContext httpctx = (HttpRequestContext) ctx;

            // enter the requested session for the duration of the request
            String sId = httpctx.getHttpServletRequest().getRequestedSessionId();
            // The requested ID may be null, and enterSession ignores null.
            enterSession(sId);
            }

        return ctx;
        }

    /**
     * Perform the necessary Coherence-specific operations after the Servlet
     * container services the specified request.
     *
     * @param ctx  the RequestContext generated by the <tt>preService</tt>
     *             method
     *
     * @throws ServletException if an error occurs during postservice
     *         processing
     * @throws IOException if an error occurs during postservice processing
     */
    public void postService(RequestContext ctx) throws ServletException, IOException
        {
        // reference count the request context
        boolean fLast = ctx.decReferenceCount() == 0;

        // The session is exited only when the outermost call finishes.
        if (fLast && ctx instanceof HttpRequestContext)
            {
            HttpRequestContext httpctx = (HttpRequestContext) ctx;

            // exit the request's session, if there is one
            HttpSession session = httpctx.getHttpServletRequest().getSession(false);
            if (session != null)
                {
                // getSession(false) never creates a session here. The exit uses the session
                // current at the end of the request, whose isNew flag drives sessionReturned.
                exitSession(session.getId(), session.isNew());
                }
            }
        }

    /**
     * Correctly service a request.
     *
     * @param servlet  the servlet that will service the request
     * @param req      the servlet request
     * @param resp     the response associated with the request
     *
     * @throws ServletException if an error occurs during postservice
     *         processing
     * @throws IOException if an error occurs during postservice processing
     */
    public void service(Servlet servlet, ServletRequest req, ServletResponse resp)
            throws ServletException, IOException
        {
        RequestContext ctx = preService(req, resp);
        try
            {
            servlet.service(ctx.getServletRequest(), ctx.getServletResponse());
            }
        finally
            {
            // postService runs even when the servlet throws, so the reference count and session
            // exit stay balanced.
            postService(ctx);
            }
        }

    // ----- session collection support -------------------------------------

    /**
     * Instantiate the HttpSessionCollection.
     *
     * @return the instantiated HttpSessionCollection
     */
    protected HttpSessionCollection instantiateHttpSessionCollection()
        {
        ServletContext ctx = getWrappedServletContext();
        String sClz = ctx.getInitParameter(CTX_INIT_COLLECTION);
        // A blank class name is treated as missing, as in ensureSessionHelper.
        if (sClz == null || sClz.trim().length() == 0)
            {
            throw new IllegalStateException("Missing required \"" +
                    CTX_INIT_COLLECTION + "\" context parameter");
            }
        try
            {
            Class clz = Class.forName(sClz);
            return (HttpSessionCollection) clz.newInstance();
            }
        catch (Exception e)
            {
            throw ensureRuntimeException(e);
            }
        }

    /**
     * Return the embedded HttpSessionCollection.
     *
     * @return the HttpSessionCollection
     */
    public HttpSessionCollection getHttpSessionCollection()
        {
        return m_collection;
        }


    // ----- HttpSession mapping support ------------------------------------

    /**
     * Return the underlying map of out-standing HttpSession objects.
     *
     * @return the map with key type String and value type HttpSession
     */
    protected Map getHttpSessionMap()
        {
        return m_mapSession;
        }


    // ----- HttpSession support --------------------------------------------

    /**
     * Instantiate a new HttpSession from the embedded session collection and
     * register with the SessionHelper for cleanup.
     *
     * @return the instantiated HttpSession
     */
    public HttpSession createHttpSession()
        {
        HttpSessionCollection collection = getHttpSessionCollection();
        HttpSession session = getFactory().instantiateHttpSession(collection);
        // The session is registered locally before postCreate runs.
        getHttpSessionMap().put(session.getId(), session);
        collection.postCreate(session);
        return session;
        }

    /**
     * Get an HttpSession by ID without implicitly creating a session.
     *
     * @param sId  the session ID
     *
     * @return the session object, or null
     */
    public HttpSession getHttpSession(String sId)
        {
        return (HttpSession) getHttpSessionMap().get(sId);
        }

    /**
     * Get an HttpSession by ID, implicitly creating a session.
     *
     * @param sId  the session ID
     *
     * @return the session object
     */
    public HttpSession ensureHttpSession(String sId)
        {
        Map map = getHttpSessionMap();
        HttpSession session = (HttpSession) map.get(sId);
        if (session == null)
            {
            session = getFactory().instantiateHttpSession(getHttpSessionCollection(), sId);
            // The session is registered under session.getId(), not under the sId argument.
            map.put(session.getId(), session);
            }
        return session;
        }

    /**
     * Return an HttpSession for the specified request. Implicit session
     * creation does not occur.
     *
     * @param req  the HttpServletRequest
     *
     * @return the controlling session, or null
     */
    public HttpSession getHttpSession(HttpServletRequest req)
        {
        // The controlling session is stored on the innermost request, so all wrapper layers see
        // the same attribute.
        return (HttpSession) unwrapServletRequest(req).getAttribute(REQ_ATTR_SESSION);
        }

    /**
     * Set the specified HttpSession to be the controlling session for the
     * specified HttpServletRequest.
     *
     * @param req      the HttpServletRequest
     * @param session  the controlling session, or null
     */
    public void setHttpSession(HttpServletRequest req, HttpSession session)
        {
        // Like getHttpSession(HttpServletRequest), this writes to the innermost request so that
        // every wrapper layer shares the value.
        unwrapServletRequest(req).setAttribute(REQ_ATTR_SESSION, session);
        }

    /**
     * Return whether or not session context support is enabled.
     *
     * @return true to support the deprecated session context methods
     */
    public boolean isSessionContextEnabled()
        {
        return m_fSessionContextEnabled;
        }

    /**
     * Return the one HttpSessionContext instance to be shared by all
     * application code.
     *
     * @return the HttpSessionContext for this web application's service
     */
    public HttpSessionContext getHttpSessionContext()
        {
        // The HttpSessionContext is created by the factory on first request.
        HttpSessionContext ctx =  m_ctxSessions;
        if (m_ctxSessions == null)
            {
            m_ctxSessions = ctx = getFactory().instantiateHttpSessionContext();
            }
        return ctx;
        }

    /**
     * Return whether or not session ID cookie support is enabled.
     *
     * @return true if session ID cookie support is enabled
     */
    public boolean isSessionIdCookieEnabled()
        {
        return m_fSessionIdCookieEnabled;
        }

    /**
     * Return the name of the cookie used to store the HTTP session ID.
     *
     * @return the cookie name
     */
    public String getSessionIdCookieName()
        {
        return m_sSessionIdCookieName;
        }

    /**
     * Return the name of the domain for the HTTP session ID cookie.
     *
     * @return the cookie's domain, or null
     */
    public String getSessionIdCookieDomain()
        {
        return m_sSessionIdCookieDomain;
        }

    /**
     * Return the path within the domain for the HTTP session ID cookie.
     *
     * @return the cookie's path, or null
     */
    public String getSessionIdCookiePath()
        {
        return m_sSessionIdCookiePath;
        }

    /**
     * Return the maximum age in seconds that the browser should store the
     * cookie.
     *
     * @return the session ID cookie's maximum age _in seconds_, or -1 if the
     *         browser's "session" is acceptable
     */
    public int getSessionIdCookieMaxAge()
        {
        return m_cSessionIdCookieMaxAgeSeconds;
        }

    /**
     * Return whether or not session ID URL encoding support is enabled.
     *
     * @return true if session ID URL encoding support is enabled
     */
    public boolean isSessionIdEncodingEnabled()
        {
        return m_fSessionIdEncodingEnabled;
        }

    /**
     * Return the name of the attribute used to store the HTTP session ID in
     * the URL.
     *
     * @return the encoding name
     */
    public String getSessionIdEncodingName()
        {
        return m_sSessionIdEncodingName;
        }

    /**
     * Return whether or not to rely on the container to decode URL encoded
     * session ID's.
     *
     * @return true iff the container should decode URL encoded session ID's
     */
    public boolean isUseDefaultSessionIdDecoding()
        {
        return m_fUseDefaultSessionIdDecoding;
        }

    /**
     * Return whether or not to rely on the container to encode URL's with
     * session ID's.
     *
     * @return true iff the container should encode URL's with session ID's
     */
    public boolean isUseDefaultSessionIdEncoding()
        {
        return m_fUseDefaultSessionIdEncoding;
        }

    /**
     * Decode the session ID from the URL.
     *
     * @param request  the HttpServletRequest
     *
     * @return the decoded session ID, or null
     */
    public String decodeUrl(HttpServletRequest request)
        {
        String sSessionId = null;

        String sUri   = request.getRequestURI();
        int    cchUri = sUri.length();
        String sParam = getSessionIdEncodingName();
        int    cchParam = sParam.length();
        // Every ';'-separated path parameter in the URI is scanned, and the first one named sParam
        // wins.
        for (int ofParam = sUri.indexOf(';'); ofParam >= 0; ofParam = sUri.indexOf(';', ofParam+1))
            {
            ++ofParam;
            // Requiring more than cchParam characters after the ';' keeps the charAt test for '='
            // within bounds.
            if ((cchUri - ofParam) > cchParam &&
                sUri.regionMatches(ofParam, sParam, 0, cchParam) &&
                sUri.charAt(ofParam + cchParam) == '=')
                {
                int ofId   = ofParam + cchParam + 1;
                int ofNext = sUri.indexOf(';', ofId);
                if (ofNext < 0)
                    {
                    ofNext = cchUri;
                    }

                // For "/app/page;jsessionid=ABC;x=1", this yields "ABC". For "/app;jsessionid=",
                // it yields an empty string.
                sSessionId = sUri.substring(ofId, ofNext);
                break;
                }
            }

        return sSessionId;
        }

    /**
     * Encode the session ID in the supplied URL if the session is new or its
     * ID was requested through the URL only; otherwise, return the URL
     * unchanged.
     *
     * @param sUrl     the raw URL
     * @param request  the HttpServletRequest
     *
     * @return the URL with the encoded session ID or the original URL
     */
    public String encodeUrl(String sUrl, HttpServletRequest request)
        {
        HttpSession session = request.getSession(false);
        // getSession(false) never creates a session. The ID is added only for a new session or for
        // one whose ID arrived in the URL and not in a cookie.
        if (session != null && (session.isNew() ||
            (request.isRequestedSessionIdFromURL() && !request.isRequestedSessionIdFromCookie())))
            {
            sUrl = encodeUrl(sUrl, session.getId());
            }
        return sUrl;
        }

    /**
     * Apply the supplied session ID to the supplied URL.
     *
     * @param sUrl  the raw URL
     * @param sId   the session ID
     *
     * @return this URL with the encoded session ID
     */
    protected String encodeUrl(String sUrl, String sId)
        {
        String sParam = getSessionIdEncodingName();
        int    cchParam = sParam.length();
        int ofEnd   = sUrl.length();
        // Only the part before '?' is searched and edited, so the query string is kept as is.
        int ofQuery = sUrl.indexOf('?');
        if (ofQuery >= 0)
            {
            ofEnd = ofQuery;
            }

        boolean fFound = false;
        // A ';' inside the query string ends the search, since ofParam must stay below ofEnd.
        for (int ofParam = sUrl.indexOf(';'); ofParam < ofEnd && ofParam >= 0; ofParam = sUrl.indexOf(';', ofParam + 1))
            {
            ++ofParam;
            if ((ofEnd - ofParam) > cchParam &&
                sUrl.regionMatches(ofParam, sParam, 0, cchParam) &&
                sUrl.charAt(ofParam + cchParam) == '=')
                {
                int ofId   = ofParam + cchParam + 1;
                int ofNext = sUrl.indexOf(';', ofId);
                if (ofNext < 0 || ofNext > ofEnd)
                    {
                    ofNext = ofEnd;
                    }

                // An existing value that already begins with sId is left unchanged; otherwise the
                // value is replaced up to the next ';' or the end of the path.
                if (!sUrl.regionMatches(ofId, sId, 0, sId.length()))
                    {
                    sUrl = new StringBuffer(sUrl.substring(0, ofId))
                            .append(sId).append(sUrl.substring(ofNext))
                            .toString();
                    }
                fFound = true;
                break;
                }
            }

        // For example, "/a/b?x=1" with ID "XYZ" becomes "/a/b;jsessionid=XYZ?x=1", and
        // "/a;jsessionid=OLD?x=1" becomes "/a;jsessionid=XYZ?x=1".
        if (!fFound)
            {
            sUrl = new StringBuffer(sUrl.substring(0, ofEnd))
                    .append(';')
                    .append(sParam)
                    .append('=')
                    .append(sId)
                    .append(sUrl.substring(ofEnd))
                    .toString();
            }

        return sUrl;
        }

    /**
     * Enter the specified session.
     *
     * @param sId  the session ID, or null
     */
    public void enterSession(String sId)
        {
        if (sId != null)
            {
            HttpSessionCollection collection = getHttpSessionCollection();
            // The session is entered while waiting, in contrast to the reaper's non-blocking
            // enter.
            collection.enter(sId, true);

            // immediately touch the model just to reduce the possibility that
            // the reaper daemon would destroy the valid session
            HttpSessionModel model = collection.get(sId);
            if (model != null)
                {
                model.touch();
                }
            }
        }

    /**
     * Exit the specified session.
     *
     * @param sId   the session ID, or null
     * @param fNew  whether the session was newly created
     */
    public void exitSession(String sId, boolean fNew)
        {
        if (sId != null)
            {
            HttpSessionCollection collection = getHttpSessionCollection();

            // if the session was just created by application code, for this
            // request/response pairing, indicate that the session has been
            // returned
            if (fNew)
                {
                // Only a session created during this request is marked as returned, just before it
                // is exited.
                HttpSessionModel model = collection.get(sId);
                if (model != null)
                    {
                    model.sessionReturned();
                    }
                }
            collection.exit(sId, true);
            }
        }

    /**
     * Attempt to asynchronously acquire ownership of the specified session ID.
     *
     * @param sId  the session ID
     */
    public void requestAsyncOwnership(final String sId)
        {
        // must have the local session ID
        final HttpSessionCollection collection = getHttpSessionCollection();
        // Returns immediately, without acquiring anything, when the collection does not know the
        // ID.
        if (!collection.isExistent(sId))
            {
            return;
            }

       // try to acquire ownership of the session asynchronously
       final TaskDaemon daemon = ensureSessionWorkerDaemon();
       final Task taskEnter = new Task()
           {
           public synchronized void run()
               {
               // The non-blocking enter() is retried only while it fails and the session still
               // exists. Success and disappearance both finish the task.
               if (!collection.enter(sId, false) && collection.isExistent(sId))
                   {
                   // minimum retry is 30 seconds
                   if (--m_cTries <= 0)
                       {
                       // The task is marked done and the waiter is notified before throwing, so
                       // the caller wakes up. The exception goes to the worker daemon; the caller
                       // then finds the session not owned and returns without scheduling an exit.
                       setDone(true);
                       notify();
                       throw new RuntimeException("Unable to asynchronously obtain ownership for"
                               + " session ID " + sId + " after retrying for a minimum of 30 seconds.");
                       }

                   // retry later
                   daemon.scheduleTask(this, Base.getSafeTimeMillis() + 500L);
                   }
               else
                   {
                   setDone(true);
                   notify();
                   }
               }

           public void setDone(boolean fDone)
               {
               m_fDone = fDone;
               }

           public boolean isDone()
               {
               return m_fDone;
               }

           public String toString()
               {
               return "Runnable Task: async enter for session"
                       + " ID=" + sId + ", remaining tries=" + m_cTries;
               }

           // 60 tries at 500 ms intervals make up the 30 s minimum retry window.
           private int m_cTries = 60;
           private boolean m_fDone;
           };

        // The caller holds the task's monitor while submitting it. Because run() is synchronized
        // on the same task, the daemon cannot set done and notify until the caller has released
        // the monitor in wait(), so the notification cannot be lost.
        synchronized (taskEnter)
            {
            daemon.executeTask(taskEnter);
            try
                {
                // ensure that all inner entrance attempts have completed
                while (!taskEnter.isDone())
                    {
                    taskEnter.wait();
                    }
                }
            catch (InterruptedException e)
                {
                // The interrupt status is restored before wrapping, so callers up the stack can
                // still see the interrupt.
                Thread.currentThread().interrupt();
                throw new WrapperException(e);
                }
            }

        // An exit is scheduled only when ownership was actually acquired; otherwise there is
        // nothing to release.
        if (collection.isExistent(sId) && collection.isOwned(sId))
            {
            // release ownership asynchronously after the configured delay
            final long   ldtExit   = getSafeTimeMillis() + Math.max(10, Math.min(10000, m_cMillisAsyncExitDelay));
            // The release happens after m_cMillisAsyncExitDelay clamped to the range 10 to 10000
            // ms. The default of 200 releases after 200 ms, and a configured 0 releases after 10
            // ms.
            final Runnable taskExit = new Runnable()
                {
                public void run()
                    {
                    collection.exit(sId, true);
                    }

                public String toString()
                    {
                    return "Runnable Task: async exit for session ID=" + sId;
                    }
                };
            daemon.scheduleTask(taskExit, ldtExit);
            }
        }

    /**
     * Shutdown the session collection.
     */
    public void shutdownHttpSessionCollection()
        {
        getHttpSessionCollection().shutdown();
        }

    /**
     * Support similar to Object's toString(), but with readability in mind.
     *
     * @return a description of the SessionHelper
     */
    public String toString()
        {
        return "SessionHelper\n" + indentString(getDescription(), "  ");
        }

    /**
     * Fetch the Coherence cache instance that is used for all system
     * configuration and/or administration.
     *
     * @return the configuration and administration cache
     */
    public NamedCache getConfigurationCache()
        {
        // Unsynchronized fast path. ensureConfigurationCache checks again while holding the lock.
        NamedCache map = m_cacheConfiguration;
        if (map == null)
            {
            map = ensureConfigurationCache();
            }
        return map;
        }

    /**
     * Construct the configuration cache on the first referral.
     *
     * @return the configuration cache
     */
    protected synchronized NamedCache ensureConfigurationCache()
        {
        NamedCache map = m_cacheConfiguration;
        if (map == null)
            {
            // A blank cache name falls back to DEFAULT_MGTNAME.
            String sCache = getWrappedServletContext().getInitParameter(CTX_INIT_CACHENAME_MANAGEMENT);
            if (sCache == null || sCache.trim().length() == 0)
                {
                sCache = DEFAULT_MGTNAME;
                }
            m_cacheConfiguration = map = getCache(sCache);
            }
        return map;
        }

    /**
     * Release the configuration cache.
     */
    protected void shutdownConfigurationCache()
        {
        NamedCache map = m_cacheConfiguration;
        if (map != null)
            {
            try
                {
                // Release failures are ignored so that the remaining shutdown steps still run.
                CacheFactory.releaseCache(map);
                }
            catch (Exception ignore)
                {
                }
            }
        }

    /**
     * Return a textual description of the SessionHelper and its state.
     *
     * @return a textual description
     */
    protected String getDescription()
        {
        StringBuffer sb = new StringBuffer();

        sb.append("Config=")
          .append(indentString(String.valueOf(getConfig()), "  ", false))
          .append("\nFactory=")
          .append(indentString(String.valueOf(getFactory()), "  ", false))
          .append("\nWrappedServletContext=")
          .append(indentString(String.valueOf(getWrappedServletContext()), "  ", false))
          .append("\nServletContext=")
          .append(indentString(String.valueOf(getServletContext()), "  ", false))
          .append("\nServletContextMajorVersion=")
          .append(getServletContextMajorVersion())
          .append("\nServletContextMinorVersion=")
          .append(getServletContextMinorVersion())
          .append("\nListeners=")
          .append(formatListeners(getListeners()))
          .append("\nServletContextClustered=")
          .append(isServletContextClustered())
          .append("\nServletContextAttributeCache")
          .append(m_cacheContextAttributes == null ? "==null" : "!=null")
          .append("\nServletConfig[]=[");

        Iterator iter = m_mapServletConfig.keySet().iterator();
        while (iter.hasNext())
            {
            sb.append(iter.next());
            if (iter.hasNext())
                {
                sb.append(',');
                }
            }
        sb.append(']')
          .append("\nHttpSessionContext=")
          .append(m_ctxSessions)
          .append("\nSessionContextEnabled=")
          .append(isSessionContextEnabled())
          .append("\nHttpSessionCollection=")
          .append(getHttpSessionCollection())
          .append("\nHttpSessionMap[]=[");

        iter = getHttpSessionMap().keySet().iterator();
        while (iter.hasNext())
            {
            sb.append(iter.next());
            if (iter.hasNext())
                {
                sb.append(',');
                }
            }
        sb.append(']')
          .append("\nSessionIdCookieEnabled=")
          .append(isSessionIdCookieEnabled())
          .append("\nSessionIdCookieName=")
          .append(getSessionIdCookieName())
          .append("\nSessionIdEncodingEnabled=")
          .append(isSessionIdEncodingEnabled())
          .append("\nSessionIdEncodingName=")
          .append(getSessionIdEncodingName())
          .append("\nUseDefaultSessionIdDecoding=")
          .append(isUseDefaultSessionIdDecoding())
          .append("\nUseDefaultSessionIdEncoding=")
          .append(isUseDefaultSessionIdEncoding())
          .append("\nSessionReaperDaemon=")
          .append(getSessionReaperDaemon())
          .append("\nDaemonPriority (initial)=")
          .append(getDaemonPriority())
          .append("\nDaemonCycleMillis=")
          .append(getDaemonCycleMillis())
          .append("\nDaemonCheckCollectionModulo=")
          .append(getDaemonCheckCollectionModulo())
          ;

        return sb.toString();
        }

    /**
     * Return the Factory used to create cooperating objects.
     *
     * @return the Factory
     */
    public Factory getFactory()
        {
        return m_factory;
        }


    // ----- Factory interface ----------------------------------------------

    /**
     * The Factory interface allows control over the construction of the
     * SessionHelper and its cooperating objects.
     */
    public interface Factory
        {
        /**
         * Instantiate a SessionHelper.
         *
         * @param ctx  the ServletContext
         *
         * @return the instantiated wrapper
         */
        public SessionHelper instantiateSessionHelper(ServletContext ctx);

        /**
         * Instantiate a ServletContext.
         *
         * @return the instantiated wrapper
         */
        public ServletContext instantiateServletContext();

        /**
         * Instantiate an HttpSessionContext.
         *
         * @return the instantiated wrapper
         */
        public HttpSessionContext instantiateHttpSessionContext();


        /**
         * Instantiate a FilterConfig.
         *
         * @param cfg  the FilterConfig to wrap
         *
         * @return the instantiated wrapper
         */
        public FilterConfig instantiateFilterConfig(FilterConfig cfg);

        /**
         * Instantiate a ServletConfig.
         *
         * @param cfg  the ServletConfig to wrap
         *
         * @return the instantiated wrapper
         */
        public ServletConfig instantiateServletConfig(ServletConfig cfg);

        /**
         * Instantiate an HttpServletRequest.
         *
         * @param req    the HttpServletRequest to wrap
         * @param res    the HttpServletResponse associated with the request
         * @param sId    the session ID decoded from a cookie or URL
         * @param fCook  true iff the session ID was encoded in a cookie
         * @param fUrl   true iff the session ID was encoded in the URL
         *
         * @return the instantiated wrapper
         */
        public HttpServletRequest instantiateHttpServletRequest(
                HttpServletRequest req, HttpServletResponse res, String sId,
                boolean fCook, boolean fUrl);

        /**
         * Instantiate an HttpServletResponse.
         *
         * @param req   the HttpServletRequest to associate with the response
         * @param resp  the HttpServletResponse to wrap
         *
         * @return the instantiated wrapper
         */
        public HttpServletResponse instantiateHttpServletResponse(
                HttpServletRequest req, HttpServletResponse resp);

        /**
         * Instantiate an HttpSession.
         *
         * @param collection  the HttpSessionCollection that is responsible for
         *                    the new session
         *
         * @return the instantiated wrapper
         */
        public HttpSession instantiateHttpSession(HttpSessionCollection collection);

        /**
         * Instantiate an HttpSession from an existing controlling session ID.
         *
         * @param collection  the HttpSessionCollection that owns the session
         * @param sId         the controlling session ID
         *
         * @return the instantiated wrapper
         */
        public HttpSession instantiateHttpSession(HttpSessionCollection collection, String sId);
        }


    // ----- Runnable with Done ---------------------------------------------

    /**
     * A Runnable that tracks its completion; used to asynchronously obtain
     * ownership of a session.
     */
    protected interface Task
            extends Runnable
        {
        public void setDone(boolean fDone);
        public boolean isDone();
        }


    // ----- inner class: SessionReaperDaemon -------------------------------

    /**
     * SessionReaperDaemon is a TaskDaemon facility whose responsibility is to
     * locate and delete session models that are no longer valid.
     * <p>
     * Each reaping cycle starts with a StartReapingTask, which selects the
     * session ID's to check; an IncrementalReapTask then checks those ID's
     * in chunks, after which the next cycle is scheduled.
     */
    public class SessionReaperDaemon
            extends TaskDaemon
        {
        /**
         * Construct a SessionReaperDaemon.
         *
         * @param sName     the name of the daemon
         * @param nPriority the thread priority for the daemon Thread
         */
        public SessionReaperDaemon(String sName, int nPriority)
            {
            super(sName, nPriority, false);
            }

        // ----- TaskDaemon interface ---------------------------------------

        /**
         * {@inheritDoc}
         */
        public synchronized void scheduleTask(java.lang.Runnable task, long ldt)
            {
            // Tasks offered after stop has begun are silently discarded. This is what ends the
            // self-rescheduling chain of reaping tasks on shutdown.
            if (!isStopping())
                {
                super.scheduleTask(task, ldt);
                }
            }

        /**
         * {@inheritDoc}
         */
        public void run()
            {
            // The first StartReapingTask is queued one full cycle after the daemon starts, before
            // the task loop is entered.
            Runnable task = instantiateStartReapingTask();
            scheduleTask(task, Base.getSafeTimeMillis() + getDaemonCycleMillis());

            super.run();
            }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onException(Throwable e, Runnable task)
            {
            // instead of logging this in every case,
            // verify that we're still running
            boolean fLog = true;
            try
                {
                // Exceptions are suppressed only while stopping or once the configuration cache's
                // service is down. If m_cacheConfiguration is still null, the resulting exception
                // is caught and fLog keeps its value true, so the exception is logged.
                fLog = !isStopping() && m_cacheConfiguration.getCacheService().isRunning();
                }
            catch (Exception x)
                {
                }

            if (fLog)
                {
                super.onException(e, task);
                }
            }


        // ----- SessionReaperDaemon interface ------------------------------

        /**
         * Return the session count estimate to use when defaulting the chunk
         * size and period.
         *
         * @return the estimated reaper session collection count to use
         */
        public int getEstimatedReaperSessionCount()
            {
            // This is the average number of IDs visited per counted sweep, floored at 1000. For
            // example, 3 sweeps totalling 6000 give 2000, and 3 sweeps totalling 900 give 1000.
            int cReaps     = m_cActualReaps;
            int cEstimated = cReaps <= 0 ?
                    0 : m_cReapedSessions / cReaps;
            return Math.max(cEstimated, 1000);
            }

        /**
         * Set the actual session count utilized.
         *
         * @param c  the actual number of ID's that were utilized
         */
        public void setEstimatedReaperSessionCount(int c)
            {
            int cReaps = m_cActualReaps;
            int cTotal = m_cReapedSessions;

            // lossy adjust
            if (cReaps > 10)
                {
                // Once more than 10 sweeps are counted, one average sweep is subtracted before the
                // new one is added, keeping a window of about 11. For example, 11 sweeps totalling
                // 22000 become 10 totalling 20000, and then adding 3000 gives 11 totalling 23000.
                cTotal -= cTotal/cReaps;
                --cReaps;
                }

            m_cActualReaps    = cReaps + 1;
            m_cReapedSessions = cTotal + c;
            }

        /**
         * Return the last time a reaper Runnable for this daemon was executed.
         *
         * @return the last time the reaper session collection was performed
         */
        public long getLastReapTime()
            {
            return m_dtLastReap;
            }

        /**
         * Set the last time a reaper Runnable for this daemon was executed.
         *
         * @param dt  the dt of the latest reaping cycle
         */
        public void setLastReapTime(long dt)
            {
            m_dtLastReap = dt;
            }

        /**
         * Return the number of times a reaper Runnable was executed for this
         * daemon.
         *
         * @return the number of times the reaper session collection was
         *         performed
         */
        public int getTotalReapCycles()
            {
            return m_cReaps;
            }

        /**
         * Increment the total number of reaper cycles that this daemon has
         * executed.
         */
        public void incTotalReapCycles()
            {
            m_cReaps++;
            }

        /**
         * Test if a complete scan of all sessions is due.
         *
         * @return true if a full session reaping is due for this cluster
         *         member
         */
        protected boolean isFullReapDue()
            {
            boolean fDue  = false;
            NamedCache  cache = getConfigurationCache();

            // The key is locked in the shared configuration cache so that only one member at a
            // time reads and stamps the reap time. If lock() returns false, the method reports
            // false and this member skips the full reap.
            if (cache.lock(CFG_KEY_REAPER))
                {
                try
                    {
                    long ldtNow = getSafeTimeMillis();
                    Object o = cache.get(CFG_KEY_REAPER);
                    if (o == null)
                        {
                        fDue = true;
                        }
                    else
                        {
                        Timestamp tsPrev = null;
                        if (o instanceof Timestamp)
                            {
                            tsPrev = (Timestamp) o;
                            }
                        else
                            {
                            try
                                {
                                // Values not stored as a Timestamp are parsed from their string
                                // form.
                                tsPrev = Timestamp.valueOf(o.toString());
                                }
                            catch (Exception e)
                                {
                                // An unparseable value counts as due. tsPrev then stays null, so
                                // ldtPrev is 0 and the time test below also yields due.
                                fDue = true;
                                }
                            }

                        long ldtPrev = tsPrev == null ? 0L : tsPrev.getTime();
                        long ldtDue  = ldtPrev + getDaemonCycleMillis();
                        if (ldtNow > ldtDue)
                            {
                            fDue = true;
                            }
                        }
                    if (fDue)
                        {
                        // The member that finds the reap due records the current time while still
                        // holding the lock. Other members checking within the same cycle therefore
                        // see it as not due.
                        cache.put(CFG_KEY_REAPER, new Timestamp(ldtNow));
                        }
                    }
                finally
                    {
                    cache.unlock(CFG_KEY_REAPER);
                    }
                }
            return fDue;
            }

        /**
         * Instantiate the task that starts a reaping cycle.
         *
         * @return a new StartReapingTask
         */
        public StartReapingTask instantiateStartReapingTask()
            {
            return new StartReapingTask();
            }


        // ----- SessionReaperDaemon inner class: StartReapingTask ----------

        /**
         * Task that selects the session ID's to check and schedules the
         * incremental reaping over them.
         */
        public class StartReapingTask
                implements Runnable
            {
            /**
             * One reaping cycle: it drops dead local registrations and then, unless another member
             * already reaped this cycle, hands a list of IDs to an IncrementalReapTask.
             */
            public void run()
                {
                SessionHelper         helper      = SessionHelper.this;
                SessionReaperDaemon   daemon      = SessionReaperDaemon.this;
                Runnable              task        = this;
                final long            ldtNow      = getSafeTimeMillis();
                long                  ldtNext     = ldtNow + getDaemonCycleMillis();

                try
                    {
                    // The cycle count is incremented before the modulo test below, so with the
                    // default modulo of 4 the first sweep of the collection's potentially expired
                    // IDs happens on the fourth cycle, not the first.
                    daemon.incTotalReapCycles();
                    daemon.setLastReapTime(ldtNow);

                    // drop registered sessions that no longer exist
                    helper.checkForDeadSessions();

                    // if the cluster is coordinating reap time, only perform 
                    // the reaping once per cycle across the cluster
                    if (!helper.isDaemonCheckCoordinated() || daemon.isFullReapDue())
                        {
                        Iterator iter;

                        // every Nth cycle, sweep the potentially expired ID's
                        if (daemon.getTotalReapCycles() % getDaemonCheckCollectionModulo() == 0)
                            {
                            // Every Nth cycle, IDs are taken from the cluster-wide collection's
                            // candidate list; the other cycles visit only the sessions registered
                            // in this helper's local map.
                            iter = helper.getHttpSessionCollection().iteratePotentiallyExpiredIds();
                            }
                        else
                            {
                            // otherwise, sweep the locally registered session ID's
                            iter = helper.getHttpSessionMap().keySet().iterator();
                            }

                        // create the task that works through the ID's in chunks
                        task    = instantiateIncrementalReapTask(iter, daemon.getEstimatedReaperSessionCount());
                        // The sweep starts 1 ms from now rather than a cycle later. This
                        // StartReapingTask is not rescheduled here; the sweep schedules a fresh
                        // one when it is done.
                        ldtNext = getSafeTimeMillis() + 1L;
                        }
                    }
                finally
                    {
                    // The finally block guarantees that either this task (for the next cycle) or
                    // the new sweep is scheduled, even if a step above throws. Once the daemon is
                    // stopping, scheduleTask drops the task, and the chain ends.
                    daemon.scheduleTask(task, ldtNext);
                    }
                }
            }

        /**
         * Instantiate the task that checks the specified session ID's in
         * chunks.
         *
         * @param iterIds             the session ID's to check
         * @param cEstimatedSessions  the estimated number of sessions
         *
         * @return a new IncrementalReapTask
         */
        public IncrementalReapTask instantiateIncrementalReapTask(Iterator iterIds, int cEstimatedSessions)
            {
            return new IncrementalReapTask(iterIds, cEstimatedSessions);
            }


        // ----- SessionReaperDaemon inner class: IncrementalReapTask -------

        /**
         * Methods that iterate through a section of the session collection and
         * perform session reaping operations.
         */
        public class IncrementalReapTask
                implements Runnable
            {
            public IncrementalReapTask(Iterator iterIds, int cEstimatedSessions)
                {
                // this ID iterator will terminate when exhausted of ID's to visit
                // (not after a number of iterations)
                m_iterIds                   = iterIds;


                // Note: assume 10ms per session and a 1s pause between chunks.
                int cMillisTotal     = (int) getDaemonCycleMillis();
                int cMillisPerTask   = 10;
                int cMillisPauseTime = 1000;
                int cMinChunkSize    = 10;
                // Because every branch below yields at least cMinChunkSize, the do-while in run()
                // always visits at least one ID per chunk.
                int cMaxChunkSize    = 250;
                
                // at the very least, assume a full chunk of sessions
                cEstimatedSessions  = Math.max(cEstimatedSessions, cMaxChunkSize);

                // given the estimated session count, we'll clock how much time 
                // we're going to need to fully exhaust the list
                int    cMillisPeriod = cMaxChunkSize * cMillisPerTask + cMillisPauseTime;
                // With the default cycle of 300 s, cMillisTotal is 300000 and cMillisPeriod is 250
                // * 10 + 1000 = 3500 ms. An estimate of 1000 sessions gives 1000 / 250 * 3500 =
                // 14000 ms, which is below the cycle time, so the scaled branch applies. An
                // estimate of 30000 gives 420000 ms, which exceeds the cycle, so full chunks of
                // 250 are used.
                int    cMillisEst    = (int) 
                       (((double) cEstimatedSessions / (double) cMaxChunkSize) * (double) cMillisPeriod);

                if (cMillisEst > cMillisTotal)
                    {
                    // the whole load exceeds the cycle time; use full chunks
                    m_cChunkSessions = cMaxChunkSize;
                    m_cChunkMillis   = cMillisPeriod;
                    }
                else
                    {
                    // scale the chunk size by the share of the cycle time
                    // that the whole load needs
                    double dflUtilization = (double) cMillisEst / (double) cMillisTotal;
                    // Continuing the example, 14000 / 300000 is about 0.0467, and 0.0467 * 250
                    // truncates to 11 sessions per chunk, kept with the 3500 ms period.
                    m_cChunkSessions      = (int) (dflUtilization * (double) cMaxChunkSize);

                    // This branch is reached only for long cycles with small estimates. With a 600
                    // s cycle and 1000 sessions, 7000 / 600000 * 250 truncates to 5, so the chunk
                    // becomes 10 sessions and 1000 / 10 = 100 periods of 6000 ms each.
                    if (m_cChunkSessions < cMinChunkSize)
                        {
                        // pick our minimum chunk size and calculate a chunk time
                        m_cChunkSessions = cMinChunkSize;

                        // we are going to spread this out over a bunch of shorter periods
                        int cPeriods = cEstimatedSessions / cMinChunkSize;
                        // cEstimatedSessions was raised to at least cMaxChunkSize above, so
                        // cPeriods is at least 25 and this division never divides by zero.
                        m_cChunkMillis = cMillisTotal / cPeriods;
                        }
                    else
                        {
                        // keep the computed chunk size with the full period
                        m_cChunkMillis = cMillisPeriod;
                        }
                   }
                }

            public void run()
                {
                SessionHelper           helper = SessionHelper.this;
                SessionReaperDaemon     daemon = SessionReaperDaemon.this;
                boolean                 fDone  = false;
                long                    ldtEnd;
                long                    ldtNext;
                final long              ldtStart = getSafeTimeMillis();

                try
                    {
                    Iterator iter             = getSessionIdIterator();
                    int      cRemainingTasks  = getSessionChunkCount();

                    // process at most one chunk per run
                    do
                        {
                        // The iterator is shared across runs of this task. Each run resumes where
                        // the previous chunk stopped, and only exhaustion feeds the visited count
                        // into the daemon's estimate.
                        if (!iter.hasNext())
                            {
                            // all ID's have been visited; the sweep is done
                            daemon.setEstimatedReaperSessionCount(getActualSessionCount());
                            fDone = true;
                            break;
                            }

                        String sId = (String) iter.next();
                        helper.checkExpiredSessionId(sId);
                        incActualSessionCount();
                        }
                    while (--cRemainingTasks > 0);
                    }
                catch (ConcurrentModificationException e)
                    {
                    // expected occasionally with the cursed iterator
                    fDone = true;
                    }
                catch (NoSuchElementException e)
                    {
                    // from iterator causing translation by the cursed iterator
                    // likely caused by emptying the set
                    fDone = true;
                    }
                catch (RuntimeException e)
                    {
                    // A failure ends this sweep, but the finally block still schedules the next
                    // cycle before the exception propagates. Reaping therefore continues after an
                    // error.
                    fDone = true;
                    throw e;
                    }
                catch (Error e)
                    {
                    fDone = true;
                    throw e;
                    }
                finally
                    {
                    // a new job will be started after the full cycle has completed
                    if (fDone)
                        {
                        // Only a finished sweep schedules a new StartReapingTask. While chunks
                        // remain, this same task reschedules itself, so at most one reaping chain
                        // is active per daemon.
                        Runnable task = daemon.instantiateStartReapingTask();
                        ldtEnd  = daemon.getLastReapTime() + helper.getDaemonCycleMillis();
                        // The next cycle is anchored to the start of the current cycle (the last
                        // reap time), not to the end of the sweep. A 40 s sweep in a 300 s cycle
                        // therefore still starts the next cycle 300 s after the previous one
                        // began. A sweep that overran its cycle waits only 1 s.
                        ldtNext = Math.max(ldtEnd, getSafeTimeMillis() + 1000L);
                        daemon.scheduleTask(task, ldtNext);                        
                        }
                    else
                        {
                        ldtEnd = getSafeTimeMillis();
                        // The next chunk starts one chunk period after this one started, but never
                        // less than 1 s after this one ended. For example, with a 3500 ms period,
                        // a chunk that ends 200 ms after its start is followed at 3500 ms, while
                        // one that ends at 3000 ms is followed at 4000 ms.
                        ldtNext = Math.max(ldtStart + getSessionChunkMillis(), ldtEnd + 1000L);
                        daemon.scheduleTask(this, ldtNext);
                        }
                    }
                }


            // ----- IncrementalReapTask methods ----------------------------

            /**
             * Return the iterator over the session ID's.
             *
             * @return the session ID iterator
             */
            protected Iterator getSessionIdIterator()
                {
                return m_iterIds;
                }

            /**
             * Return the target size of a session chunk.
             *
             * @return the number of session ID's to place in a chunk
             */
            public int getSessionChunkCount()
                {
                return m_cChunkSessions;
                }

            /**
             * Return the millisecond delay between executing session chunks
             * that were defaulted upon creation.
             *
             * @return the delay in milliseconds
             */
            public int getSessionChunkMillis()
                {
                return m_cChunkMillis;
                }

            /**
             * Return the total number of session ID's visited.
             *
             * @return the total number of sessions traversed and cleaned up
             */
            public int getActualSessionCount()
                {
                return m_cActualSessions;
                }

            /**
             * Increment the actual session count utilization.
             */
            protected void incActualSessionCount()
                {
                ++m_cActualSessions;
                }


            // ----- data fields --------------------------------------------

            /**
             * The iteration of session ID's over which to incrementally
             * perform session cleanup.
             */
            private Iterator m_iterIds;

            /**
             * The target number of session ID's to examine during a chunk
             * execution. The chunk period is dependent upon this value and the
             * estimated session collection count.
             */
            private int m_cChunkSessions;

            /**
             * The target millisecond delay between executing chunks. The chunk
             * periods are dependent upon this value and the estimated session
             * collection count.
             */
            private int m_cChunkMillis;

            /**
             * The total number of session ID's that were visited.
             */
            private int m_cActualSessions;
            }


        // ----- SessionReaperDaemon data fields ----------------------------

        /**
         * The last time the reaper Runnable for this daemon was executed.
         */
        private long m_dtLastReap;

        /**
         * The number of reaper cycles that this daemon has executed.
         */
        private int m_cReaps;

        /**
         * The running total of sessions visited, used for the estimate.
         */
        private int m_cReapedSessions;

        /**
         * The number of completed sweeps counted in the estimate.
         */
        private int m_cActualReaps;
        }


    // ----- internal methods -----------------------------------------------

    /**
     * Get the interval between reaping session models for expiration.
     *
     * @return the number of milliseconds between reaping sessions
     */
    protected long getDaemonCycleMillis()
        {
        // The value is clamped to the range 15 to 86400 seconds. For example, 5 gives 15000 ms,
        // the default 300 gives 300000 ms, and 100000 gives 86400000 ms.
        int cSeconds = m_cDaemonCycleSeconds;
        if (cSeconds < 15)
            {
            cSeconds = 15;
            }
        else if (cSeconds > 86400)
            {
            cSeconds = 86400;
            }
        // obtain a value between 15 seconds and one day, in milliseconds
        return cSeconds * 1000L;
        }

    /**
     * Get the quotient that determines whether to check the complete map or
     * only a previously determined shortlist.
     *
     * @return the modulo to use when checking the cluster state
     */
    protected int getDaemonCheckCollectionModulo()
        {
        return m_cDaemonCheckCollectionModulo;
        }

    /**
     * Get the flag that indicates whether the reap time is coordinated
     * across the cluster.
     *
     * @return the flag that indicates whether or not the daemon will
     *         coordinate the reap time across the cluster
     */
    protected boolean isDaemonCheckCoordinated()
        {
        return m_fDaemonCheckCoordinated;
        }

    /**
     * Get the flag that indicates whether or not this web application assumes
     * that sessions always stick to the JVM, which enables a local check only.
     *
     * @return the flag that indicates whether or not this web application
     *         assumes that sessions always stick to the JVM
     */
    protected boolean isDaemonAssumeLocality()
        {
        return m_fDaemonAssumeLocality;
        }

    /**
     * Remove the registered session objects whose sessions no longer exist
     * in the session collection.
     */
    protected void checkForDeadSessions()
        {
        HttpSessionCollection collection  = getHttpSessionCollection();
        Map                   mapSessions = getHttpSessionMap();

        // The key set is rescanned up to 5 times if it changes underneath the iterator. After the
        // fifth failure, stale entries wait for the next cycle.
        for (int i = 0, cMaxTries = 5; i < cMaxTries; i++)
            {
            try
                {
                for (Iterator iter = mapSessions.keySet().iterator(); iter.hasNext(); )
                    {
                    String sId = (String) iter.next();
                    if (!collection.isExistent(sId))
                        {
                        iter.remove();
                        }
                    }
                break;
                }
            catch (ConcurrentModificationException e)
                {
                // the session map was modified concurrently; retry
                }
            }
        }

    /**
     * Check if the specified session ID belongs to an expired session and, if
     * so, invalidate and destroy it. The session ID is unregistered if the
     * session no longer exists.
     *
     * @param sId  the session ID to check
     */
    protected void checkExpiredSessionId(String sId)
        {
        HttpSessionCollection collection = getHttpSessionCollection();
        boolean fExists = true;

        try
            {
            // enter() is called without waiting, so a session currently held by a request or by
            // another member is skipped here rather than blocking the reaper.
            if (collection.enter(sId, false))
                {
                // we have exclusive access to this session ID

                try
                    {
                    HttpSessionModel model = collection.get(sId);
                    if (model == null)
                        {
                        fExists = false;
                        }
                    else if (model.isExpired())
                        {
                        fExists = false;
                        try
                            {
                            // ensureHttpSession may create and register a new local session object
                            // just to invalidate it. The outer finally removes that registration
                            // again once the session is gone.
                            HttpSession session = ensureHttpSession(sId);
                            session.invalidate();
                            }
                        catch (ConcurrentModificationException e)
                            {
                            // the session is still in use; check it again later
                            fExists = true;
                            }
                        finally
                            {
                            if (!fExists)
                                {
                                // This also runs when invalidate throws something other than
                                // ConcurrentModificationException. In that case the session is
                                // destroyed and the exception still propagates.
                                killSession(sId);
                                }
                            }
                        }
                    }
                finally
                    {
                    // Ownership taken by enter() is always released, whatever happened above.
                    collection.exit(sId, false);
                    }
                }
            else
                {
                // some app or node has a reference to the session
                fExists = collection.isExistent(sId);
                }
            }
        finally
            {
            if (!fExists)
                {
                // The local registration is dropped whenever the session is known to be gone,
                // including on the exception paths.
                getHttpSessionMap().remove(sId);
                }
            }
        }

    /**
     * Kill an expired/orphaned session.
     *
     * @param sId  the ID of the session to kill
     */
     public void killSession(String sId)
         {
         HttpSessionCollection collection = getHttpSessionCollection();
         try
             {
             // destroy is attempted only for existing sessions, and any failure is ignored so that
             // a reaping pass is not interrupted.
             if (collection.isExistent(sId))
                 {
                 collection.destroy(sId);
                 }
             }
         catch (Exception ignore)
             {
             }
         }

    /**
     * Shutdown the session reaper daemon.
     */
    public void shutdownSessionReaperDaemon()
        {
        Daemon daemon = getSessionReaperDaemon();
        if (daemon != null)
            {
            daemon.stop();
            }
        }

    /**
     * Return a new SessionReaperDaemon.
     *
     * @return the SessionReaperDaemon
     */
    protected SessionReaperDaemon instantiateSessionReaperDaemon()
        {
        String sName = "SessionReaperDaemon[" + getApplicationName()
                + ", " + new Timestamp(getSafeTimeMillis()) + "]";
        SessionReaperDaemon daemon = new SessionReaperDaemon(sName, getDaemonPriority());
        // The daemon thread gets the calling thread's context class loader, so session tasks run
        // with the web application's loader.
        daemon.setThreadContextClassLoader(Thread.currentThread().getContextClassLoader());
        return daemon;
        }

    /**
     * Return the SessionReaperDaemon to periodically cleanup sessions
     * or null.
     *
     * @return the SessionReaperDaemon
     */
    protected SessionReaperDaemon getSessionReaperDaemon()
        {
        return m_daemonReaper;
        }

    /**
     * Return the initial / minimum thread priority.
     *
     * @return the thread priority
     */
    protected int getDaemonPriority()
        {
        return m_nDaemonPriority;
        }


    // ----- session worker daemon support ----------------------------------

    /**
     * Return the worker daemon.
     *
     * @return the TaskDaemon
     */
    protected TaskDaemon instantiateSessionWorkerDaemon()
        {
        String sName = "SessionWorkerDaemon[" +
                getWrappedServletContext().getServletContextName() +
                ", " + new Timestamp(getSafeTimeMillis()) + "]";
        TaskDaemon daemon = new TaskDaemon(sName);
        // Like the reaper, the worker thread gets the calling thread's context class loader.
        daemon.setThreadContextClassLoader(Thread.currentThread().getContextClassLoader());
        return daemon;
        }

    /**
     * Return the worker daemon.
     *
     * @return the TaskDaemon
     */
    protected TaskDaemon getSessionWorkerDaemon()
        {
        return m_daemonWorker;
        }

    /**
     * Set the worker daemon.
     *
     * @param daemon  the TaskDaemon
     */
    protected void setSessionWorkerDaemon(TaskDaemon daemon)
        {
        m_daemonWorker = daemon;
        }

    /**
     * Ensure that the session worker daemon has been started.
     *
     * @return the instantiated daemon
     */
    public synchronized TaskDaemon ensureSessionWorkerDaemon()
        {
        TaskDaemon daemon = getSessionWorkerDaemon();
        if (daemon == null)
            {
            // The worker daemon is created and started on first use.
            daemon = instantiateSessionWorkerDaemon();
            daemon.start();
            setSessionWorkerDaemon(daemon);
            }
        else if (!daemon.isRunning())
            {
            // A daemon that was created and then stopped is never restarted; callers get an
            // IllegalStateException instead.
            throw new IllegalStateException("SessionWorkerDaemon is not running");
            }
        else if (daemon.isStopping())
            {
            throw new IllegalStateException("SessionWorkerDaemon is stopping");
            }
        return daemon;
        }

    /**
     * Shutdown the session worker daemon.
     */
    public void shutdownSessionWorkerDaemon()
        {
        TaskDaemon daemon = getSessionWorkerDaemon();
        if (daemon != null)
            {
            daemon.stop(true);
            }
        }


    // ----- utility methods ------------------------------------------------

    /**
     * Format the listeners.
     *
     * @param listeners  the collection of listeners
     *
     * @return the textual description
     */
    public static String formatListeners(Listeners listeners)
        {
        if (listeners == null)
            {
            return "null";
            }

        if (listeners.isEmpty())
            {
            return "none";
            }

        StringBuffer sb = new StringBuffer();
        EventListener[] alistener = listeners.listeners();
        for (int i = 0, c = alistener.length; i < c; i++)
            {
            sb.append("\n  [" + i + "]=")
              .append(indentString(String.valueOf(alistener[i]), "    ", false));
            }

        return sb.toString();
        }

    /**
     * Get the text name of this cache instance.
     *
     * @param cache  the cache instance
     *
     * @return the text name
     */
    public static String formatCacheName(NamedCache cache)
        {
        return cache == null ? "cache=null" : "" + cache.getCacheName();
        }

    /**
     * Format the Map.
     *
     * @param map  the map of whose keys should be formatted
     *
     * @return the textual description
     */
    public static String formatMapKeys(Map map)
        {
        if (map == null)
            {
            return "null";
            }

        if (map.isEmpty())
            {
            return "none";
            }

        StringBuffer sb = new StringBuffer();
        Iterator iter = map.keySet().iterator();
        while (iter.hasNext())
            {
            sb.append(indentString(String.valueOf(iter.next()), "  ", false));
            if (iter.hasNext())
                {
                sb.append(',');
                }
            }

        return sb.toString();
        }


    /**
     * Log an event exception.
     *
     * @param e          the exception
     * @param sMethod    the method
     * @param fContinue  true for continuation
     */
    public static void logEventException(RuntimeException e, String sMethod, boolean fContinue)
        {
        StringBuffer sb = new StringBuffer();
        sb.append("A runtime exception occurred while dispatching the ")
                .append(sMethod).append(" event notification:\n")
                .append(getStackTrace(e));
        if (fContinue)
            {
            sb.append("\n(The exception has been logged; execution will continue.)");
            }
        else
            {
            sb.append("\n(The exception has been logged but will be propagated.)");
            }
        CacheFactory.log(sb.toString(), CacheFactory.LOG_ERR);
        }


    // ----- initialized fields ---------------------------------------------

    /**
     * The initialization parameters as XML; the CTX_INIT_APPLICATION_NAME
     * element is always present.
     */
    private XmlElement m_xmlConfig;

    /**
     * The Factory used to create cooperating objects.
     */
    private Factory m_factory;

    /**
     * The application name, used in the MBean object name.
     */
    private String m_sApplication;

    /**
     * The ServletContext being coherenced, and which the SessionHelper is
     * associated with.
     */
    private ServletContext m_ctxWrapped;

    /**
     * The coherenced ServletContext.
     */
    private ServletContext m_ctxCoherence;

    /**
     * The servlet version that can be supported.
     */
    private int m_nVersionMajor;

    /**
     * The servlet version that can be supported.
     */
    private int m_nVersionMinor;


    // ----- context initialized fields -------------------------------------

    /**
     * Whether the whole cluster is shut down along with this module.
     * <p>
     * The default is <code>false</code>.
     */
    private boolean m_fClusterOwned = false;

    /**
     * The statically configured listeners. This field is not set to null.
     */
    private Listeners m_listeners = new Listeners();

    /**
     * The collection of ServletContextAttributeListener listeners. The
     * Listeners was chosen because it has an array-based atomic snapshot that
     * can be iterated without requiring synchronization.
     */
    private Listeners m_listenersContextAttr = new Listeners();

    /**
     * The reference-counted attribute names that are not dispatched to
     * application listeners.
     */
    private Map m_mapIgnore = new SegmentedHashMap();

    /**
     * A true value indicates that one or more ServletContext events have
     * occurred, in which case Servlet and Filter events do not trigger
     * shutdown.
     * <p>
     * The default is <code>false</code>.
     */
    private boolean m_fContextEvents;

    /**
     * The tally of initialized objects from within the container.
     * <p>
     * The default is zero.
     */
    private int m_cContainerObjects;

    /**
     * Is the ServletContext attribute map coherenced out to all cluster
     * members?
     */
    private boolean m_fContextClustered = false;

    /**
     * The cache holding the service wide ServletContext attributes.
     */
    private transient NamedCache m_cacheContextAttributes;

    /**
     * A potentially common cache that is used for administration and
     * configuration information.
     */
    private transient NamedCache m_cacheConfiguration;


    // ----- runtime lazy instantiation fields ------------------------------

    /**
     * The mapping (by filter name) of original-FilterConfig and
     * wrapped-FilterConfig pairs.
     */
    private Map m_mapFilterConfig = new SegmentedHashMap();

    /**
     * The mapping (by ServletConfig name) of original-ServletConfig and
     * wrapped-ServletConfig pairs.
     */
    private Map m_mapServletConfig = new SegmentedHashMap();

    /**
     * The one HttpSessionContext to be shared by all application code.
     */
    private HttpSessionContext m_ctxSessions;


    // ----- runtime provided/supplied fields -------------------------------

    /**
     * Whether or not the session context support is enabled.
     * <p>
     * The default is <code>false</code>.
     */
    private boolean m_fSessionContextEnabled = false;

    /**
     * The number of milliseconds to retain ownership of a session that was
     * acquired asynchronously.
     */
    private int m_cMillisAsyncExitDelay = 200;

    /**
     * The delay in seconds before shutting down the service.
     */
    private int m_cShutdownDelaySeconds = 0;

    /**
     * The unique session collection instance for this web application.
     */
    private HttpSessionCollection m_collection;

    /**
     * The map of currently active HttpSession objects keyed by HttpSession ID.
     */
    private Map m_mapSession = new SegmentedHashMap();

    /**
     * Whether or not session ID cookie support is enabled.
     * <p>
     * The default is <code>true</code>.
     */
    private boolean m_fSessionIdCookieEnabled = true;

    /**
     * The name of the cookie used to store the HTTP session ID.
     * <p>
     * The default is "JSESSIONID".
     */
    private String m_sSessionIdCookieName = "JSESSIONID";

    /**
     * The name of the domain for the HTTP session ID cookie.
     * <p>
     * The default is <code>null</code>. (Container-specific)
     */
    private String m_sSessionIdCookieDomain = null;

    /**
     * The path within the domain for the HTTP session ID cookie.
     * <p>
     * The default is <code>null</code>. (Container-specific)
     */
    private String m_sSessionIdCookiePath = null;

    /**
     * The length of time in seconds that a session ID cookie should be valid.
     * <p>
     * The default is <code>-1</code>.
     * (The age of the session. Specification default is implementation-specific.)
     */
    private int m_cSessionIdCookieMaxAgeSeconds = -1;

    /**
     * Whether or not session ID URL encoding support is enabled.
     * <p>
     * The default is <code>false</code>.
     */
    private boolean m_fSessionIdEncodingEnabled = false;

    /**
     * The name of the attribute used to store the HTTP session ID in the URL.
     * <p>
     * The default is "jsessionid".
     */
    private String m_sSessionIdEncodingName = "jsessionid";

    /**
     * Whether or not to rely the container for URI decoding.
     * <p>
     * The default is <code>true</code>.
     */
    private boolean m_fUseDefaultSessionIdDecoding = true;

    /**
     * Whether or not to rely the container for URI encoding.
     * <p>
     * The default is <code>false</code>.
     */
    private boolean m_fUseDefaultSessionIdEncoding = false;

    /**
     * Indicates that the module should strictly conform to the Servlet spec.
     * Any controlled deviations from the standard are made only to prevent
     * exceptional error conditions.
     * <p>
     * The default value is <code>true</code>.
     */
    private boolean m_fStrict = true;


    // ----- daemon fields --------------------------------------------------

    /**
     * The Coherence background daemon that reaps session collections.
     */
    private SessionReaperDaemon m_daemonReaper;

    /**
     * The initial thread priority for daemons.
     * <p>
     * The default is <code>Thread.NORM_PRIORITY</code> (5).
     */
    private int m_nDaemonPriority = Thread.NORM_PRIORITY;

    /**
     * The gap in seconds between checking for session timeout.
     * <p>
     * The default is <code>300</code> (5 minutes).
     */
    private int m_cDaemonCycleSeconds = 300;

    /**
     * The quotient (modulo) that is checked to determine whether to use the
     * short or freshen sweep list.
     */
    private int m_cDaemonCheckCollectionModulo = 4;

    /**
     * A flag that determines if the reap time should be coordinated across
     * the cluster and consequently only performed once per cycle. With
     * Coherence*Extend, this property is set to false by configure.
     * <p>
     * The default is <code>false</code>, enabling the local daemon to
     * unconditionally perform cleanup.
     */
    private boolean m_fDaemonCheckCoordinated = false;

    /**
     * A flag that indicates that this web application assumes that sessions
     * always stick to the JVM, which enables a local check only rather than a
     * cluster check.
     * <p>
     * The default is <code>true</code>, which enables a local check only.
     */
    private boolean m_fDaemonAssumeLocality = true;


    // ----- session worker daemon fields -----------------------------------

    /**
     * A Coherence background daemon that is used to execute tasks on behalf of
     * this SessionHelper (application-specific).
     */
    private TaskDaemon m_daemonWorker;

    /**
     * The Runnable (with a toString) to use as the application shutdown task.
     * The task is executed by the worker daemon with the configured delay,
     * or if there is no delay or the worker daemon is not available, then
     * immediately by the calling thread.
     */
    private Runnable m_taskShutdown;
    }
