package com.tangosol.coherence.servlet;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.net.AbstractInvocable;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.Cluster;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.Invocable;
import com.tangosol.net.InvocationObserver;
import com.tangosol.net.InvocationService;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.cache.WrapperNamedCache;
import com.tangosol.net.internal.LockHolderLookup;
import com.tangosol.net.internal.SessionExpiryExtractor;
import com.tangosol.net.internal.SessionOptimisticRemove;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.net.partition.PartitionedIterator;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.run.xml.XmlConfigurable;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.IteratorEnumerator;
import com.tangosol.util.Listeners;
import com.tangosol.util.LiteMap;
import com.tangosol.util.SegmentedConcurrentMap;
import com.tangosol.util.SegmentedHashMap;
import com.tangosol.util.SegmentedHashSet;
import com.tangosol.util.SimpleEnumerator;
import com.tangosol.util.WrapperException;
import com.tangosol.util.filter.LessFilter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
* The AbstractHttpSessionCollection is a collection of HttpSessions. The most
* recently constructed instance is registered as the singleton collection.
*
* @see HttpSessionModel
*/
public abstract class AbstractHttpSessionCollection
        extends Base
        implements HttpSessionCollection, XmlConfigurable
    {

    // ----- constants ------------------------------------------------------

    /**
    * Configuration Initialization Parameter: coherence-application-name
    */
    public static final String CTX_INIT_APPLICATION_NAME = "coherence-application-name";

    /**
    * Context Initialization Parameter: coherence-session-cachename
    */
    public static final String CTX_INIT_CACHENAME_SESSIONS = "coherence-session-cachename";

    /**
    * Context Initialization Parameter: coherence-local-session-cachename
    */
    public static final String CTX_INIT_CACHENAME_LOCAL_SESSIONS = "coherence-local-session-cachename";

    /**
    * Context Initialization Parameter: coherence-local-attribute-cachename
    */
    public static final String CTX_INIT_CACHENAME_LOCAL_ATTRIBUTES = "coherence-local-attribute-cachename";

    /**
    * Context Initialization Parameter: coherence-session-deathcert-cachename
    */
    public static final String CTX_INIT_CACHENAME_DEATHCERTS = "coherence-session-deathcert-cachename";

    /**
    * Context Initialization Parameter: coherence-session-expire-seconds
    */
    public static final String CTX_INIT_SESSION_EXPIRE_SECS = "coherence-session-expire-seconds";

    /**
    * Context Initialization Parameter: coherence-session-id-length
    */
    public static final String CTX_INIT_SESSION_ID_LENGTH = "coherence-session-id-length";

    /**
    * Context Initialization Parameter: coherence-session-member-locking
    */
    public static final String CTX_INIT_SESSION_MEMBER_LOCK = "coherence-session-member-locking";

    /**
    * Context Initialization Parameter: coherence-session-app-locking
    */
    public static final String CTX_INIT_SESSION_APP_LOCK = "coherence-session-app-locking";

    /**
    * Context Initialization Parameter: coherence-session-thread-locking
    */
    public static final String CTX_INIT_SESSION_THREAD_LOCK = "coherence-session-thread-locking";

    /**
    * Context Initialization Parameter: coherence-reaperdaemon-assume-locality
    */
    public static final String CTX_INIT_DAEMON_ASSUME_LOCALITY = "coherence-reaperdaemon-assume-locality";

    /**
    * Context Initialization Parameter: coherence-session-strict-spec
    */
    public static final String CTX_INIT_SESSION_STRICT_SPEC = "coherence-session-strict-spec";

    /**
    * Context Initialization Parameter: coherence-distributioncontroller-class
    */
    public static final String CTX_INIT_DIST_CONTROLLER_CLASS = "coherence-distributioncontroller-class";

    /**
    * Context Initialization Parameter: coherence-scopecontroller-class
    */
    public static final String CTX_INIT_SCOPE_CONTROLLER_CLASS = "coherence-scopecontroller-class";

    /**
    * Context Initialization Parameter: coherence-sticky-sessions
    */
    public static final String CTX_INIT_SESSION_STICKY = "coherence-sticky-sessions";

    /**
    * Context Initialization Parameter: coherence-ownership-service
    */
    public static final String CTX_INIT_SERVICENAME_OWNERSHIP = "coherence-ownership-service";

    /**
    * Context Initialization Parameter: coherence-preserve-attributes
    */
    public static final String CTX_INIT_ALLOW_LOCAL_ATTRIBUTES = "coherence-preserve-attributes";

    /**
    * Default name of the cache to use to store sessions.
    */
    public static final String CACHENAME_SESSIONS = "session-storage";

    /**
    * Default name of the cache to use for a session distribution scheme that
    * defines attributes that are not cluster-safe.
    */
    public static final String CACHENAME_LOCAL_SESSIONS = "local-session-storage";

    /**
    * Default name of the cache to use if sticky session ownership is
    * enabled and the SessionDistributionController has been defined. Under
    * these conditions the cache contains the non-cluster-safe attributes.
    */
    public static final String CACHENAME_LOCAL_ATTRIBUTES = "local-attribute-storage";

    /**
    * Default name of the cache to use to store death certificates for all
    * sessions.
    */
    public static final String CACHENAME_DEATHCERTS = "session-death-certificates";

    /**
    * Default name of the InvocationService that is used to manage session
    * ownership if sticky sessions optimization is allowed.
    */
    public static final String SERVICENAME_OWNERSHIP = "SessionOwnership";


    // ----- constructors ---------------------------------------------------

    /**
    * Construct the AbstractHttpSessionCollection and register it as the
    * singleton collection.
    */
    public AbstractHttpSessionCollection()
        {
        // Session ids come from this generator, so a SecureRandom is preferred. Any failure to
        // create one falls back to the base class generator rather than failing construction.
        try
            {
            // see if we can use a SecureRandom
            m_rnd = new SecureRandom();
            }
        catch (Throwable ignored)
            {
            // fall back on the default random number generator
            m_rnd = getRandom();
            }

        // if a collection already exists, report that it is being replaced
        if (s_collection != null)
            {
            // Only the most recently constructed collection is reachable through getCollection(),
            // which ExitAgent and ExitTask use on the executing member. The replacement is logged
            // so that a second instance sharing this class is visible.
            CacheFactory.log("HttpSessionCollection instance of " + toString(s_collection.getClass()) +
                "\nis replaced by:" +
                toString(getClass()), CacheFactory.LOG_INFO);
            }

        // update the static collection reference
        s_collection = this;
        }

    /**
    * Get the singleton instance of the AbstractHttpSessionCollection.
    *
    * @return the AbstractHttpSessionCollection object
    */
    protected static AbstractHttpSessionCollection getCollection()
        {
        // Null until the first collection is constructed.
        return s_collection;
        }


    // ----- accessors ----------------------------------------------------

    /**
    * Getter for property Xml.
    *
    * @return the XmlConfig object
    */
    public XmlElement getConfig()
        {
        return m_xmlConfig;
        }

    /**
    * Setter for property Xml.
    *
    * @param xml  the XmlConfig object
    */
    public void setConfig(XmlElement xml)
        {
        // Configuration is applied exactly once. A second call, or a null element, fails the
        // assertion.
        azzert(m_xmlConfig == null);
        azzert(xml != null);

        m_xmlConfig = xml;

        // Without a configured name, the default is unique per instance: "web-app-" followed by
        // this object's hash code. The scope controller below receives this name and uses it as
        // the attribute prefix.
        String sApplication = xml.getSafeElement(CTX_INIT_APPLICATION_NAME).getString("web-app-" + hashCode());

        String sSessionCache = xml.getSafeElement(CTX_INIT_CACHENAME_SESSIONS)
            .getString(CACHENAME_SESSIONS);
        String sLocalSessionCache = xml.getSafeElement(CTX_INIT_CACHENAME_LOCAL_SESSIONS)
            .getString(CACHENAME_LOCAL_SESSIONS);
        String sLocalAttributesCache = xml.getSafeElement(CTX_INIT_CACHENAME_LOCAL_ATTRIBUTES)
            .getString(CACHENAME_LOCAL_ATTRIBUTES);
        String sDeathCertCache = xml.getSafeElement(CTX_INIT_CACHENAME_DEATHCERTS)
            .getString(CACHENAME_DEATHCERTS);
        // A missing element keeps the field's current value as its default, so the field
        // initializers (1800 seconds, 12 characters and so on) apply when a parameter is absent.
        m_cMaxInactiveSeconds  = xml.getSafeElement(CTX_INIT_SESSION_EXPIRE_SECS).getInt(m_cMaxInactiveSeconds);
        m_cchSessionId         = xml.getSafeElement(CTX_INIT_SESSION_ID_LENGTH).getInt(m_cchSessionId);
        m_fMemberLocking       = xml.getSafeElement(CTX_INIT_SESSION_MEMBER_LOCK).getBoolean(m_fMemberLocking);
        m_fAppLocking          = xml.getSafeElement(CTX_INIT_SESSION_APP_LOCK).getBoolean(m_fAppLocking);
        m_fThreadLocking       = xml.getSafeElement(CTX_INIT_SESSION_THREAD_LOCK).getBoolean(m_fThreadLocking);
        m_fAssumeLocality      = xml.getSafeElement(CTX_INIT_DAEMON_ASSUME_LOCALITY).getBoolean(m_fAssumeLocality);
        m_fStrict              = xml.getSafeElement(CTX_INIT_SESSION_STRICT_SPEC).getBoolean(m_fStrict);
        // An empty or whitespace-only class name means that no controller is installed.
        String sDistController = xml.getSafeElement(CTX_INIT_DIST_CONTROLLER_CLASS).getString("").trim();
        String sScopeController = xml.getSafeElement(CTX_INIT_SCOPE_CONTROLLER_CLASS).getString("").trim();
        m_fOwnershipSticky     = xml.getSafeElement(CTX_INIT_SESSION_STICKY).getBoolean(m_fOwnershipSticky);
        String sOwnershipService = xml.getSafeElement(CTX_INIT_SERVICENAME_OWNERSHIP).getString(SERVICENAME_OWNERSHIP);
        m_fAllowLocalAttributes = xml.getSafeElement(CTX_INIT_ALLOW_LOCAL_ATTRIBUTES).getBoolean(m_fAllowLocalAttributes);

        // Both caches must be obtained before the locking checks below, which inspect the cluster
        // cache's service type.
        m_cacheCluster    = SessionHelper.getCache(sSessionCache);
        m_cacheDeathCerts = SessionHelper.getCache(sDeathCertCache);

        // extract and verify locking configuration
        if (m_fThreadLocking)
            {
            // Locking levels nest: thread locking implies application locking, which implies
            // member locking. Enabling thread locking alone therefore turns on all three.
            m_fAppLocking = true;
            }
        if (m_fAppLocking)
            {
            m_fMemberLocking = true;
            }
        // A cluster cache reached over Extend cannot be locked. All three levels are switched off
        // together, even when they were configured explicitly.
        if (m_fMemberLocking && m_cacheCluster.getCacheService().getInfo().getServiceType().equals("RemoteCache"))
            {
            CacheFactory.log("Session locking cannot be used with Coherence*Extend; session " +
                    "locking will be disabled.", CacheFactory.LOG_INFO);
            m_fMemberLocking = false;
            m_fAppLocking    = false;
            m_fThreadLocking = false;
            }
        if (m_fAppLocking)
            {
            // get the state of the application
            CacheService service = m_cacheCluster.getCacheService();
            // The application-control map is kept as the cache service's user context, so every
            // collection in this JVM that uses the same service shares one map. Synchronizing on
            // the service ensures that only the first collection creates it.
            synchronized (service)
                {
                NamedCache cache = (NamedCache) service.getUserContext();
                if (cache == null)
                    {
                    cache = new WrapperNamedCache(new SegmentedConcurrentMap(), "application-control");
                    service.setUserContext(cache);
                    }
                m_cacheAppControl = cache;
                }
            }

        // construct and verify the stickiness configuration
        if (m_fOwnershipSticky)
            {
            // The ownership service is resolved before the member-locking check, so a bad service
            // name is reported even when that check would also fail.
            try
                {
                m_serviceOwnershipManagement = SessionHelper.getInvocationService(sOwnershipService);
                }
            catch (Throwable e)
                {
                throw ensureRuntimeException(e, "Error configuring InvocationService \"" + sOwnershipService +
                        "\" for sticky session optimization");
                }
            // Stickiness works by holding the cluster-wide lock between requests, so it cannot
            // work without member locking.
            if (!m_fMemberLocking)
                {
                throw new IllegalArgumentException("Sticky session " +
                        "optimization requires member locking");
                }

            // get the state of the service
            InvocationService service = m_serviceOwnershipManagement;
            synchronized (service)
                {
                // Like the application-control map, the stuck-session and exit-task caches are
                // shared by every collection on this service. Index 0 is the stuck-session cache
                // and index 1 the exit-task cache; the array stored below must keep that order.
                NamedCache[] acache = (NamedCache[]) service.getUserContext();
                if (acache == null)
                    {
                    m_cacheStuckHere = new WrapperNamedCache(new SegmentedConcurrentMap(),
                            "stuck-session-models");
                    m_cacheStickyExitTask = new WrapperNamedCache(new SegmentedConcurrentMap(),
                            "stuck-session-exit-tasks");
                    service.setUserContext(new NamedCache[] {m_cacheStuckHere, m_cacheStickyExitTask});
                    }
                else
                    {
                    m_cacheStuckHere = acache[0];
                    m_cacheStickyExitTask = acache[1];
                    }
                }
            }

        // instantiate the session distribution controller if specified
        if (sDistController.length() > 0)
            {
            // A distribution controller is honoured only with sticky sessions, because sessions
            // and attributes kept locally must stay on the member that holds them.
            if (m_fOwnershipSticky)
                {
                m_cacheLocal = SessionHelper.getCache(sLocalSessionCache);

                SessionDistributionController controller;
                try
                    {
                    // The class is loaded by name and needs a public no-argument constructor. Any
                    // failure, including one thrown from init, aborts configuration.
                    Class clz = Class.forName(sDistController);
                    controller = (SessionDistributionController) clz.newInstance();
                    controller.init(this);
                    }
                catch (Throwable e)
                    {
                    throw ensureRuntimeException(e,
                        "Unable to instantiate and configure the specified SessionDistributionController implementation: \""
                        + sDistController + "\"");
                    }
                m_distcontroller = controller;
                // Installing a controller forces attribute preservation on, so the local
                // attributes cache is obtained below.
                m_fAllowLocalAttributes = true;
                }
            else
                {
                // sticky sessions are not allowed
                sDistController = "";
                // The name is cleared so that the logged configuration shows no controller.
                CacheFactory.log("SessionDistributionController could only be installed if sticky sessions " +
                        "optimization is allowed; the feature is not installed", CacheFactory.LOG_WARN);
                }
            }

        // instantiate the attribute scope controller if specified
        if (sScopeController.length() > 0)
            {
            AttributeScopeController controller;
            try
                {
                Class clz = Class.forName(sScopeController);
                controller = (AttributeScopeController) clz.newInstance();
                // The scope controller receives the application name resolved above, including the
                // generated default.
                controller.init(sApplication);
                }
            catch (Throwable e)
                {
                throw ensureRuntimeException(e,
                    "Unable to instantiate and configure the specified AttributeScopeController implementation: "
                    + '"' + sScopeController + "\"");
                }
            m_scopecontroller = controller;
            }

        // if the cached session attributes are requested
        if (m_fAllowLocalAttributes)
            {
            // Preserved attributes live only in this JVM, so they are meaningful only when the
            // session stays on this member.
            if (m_fOwnershipSticky)
                {
                // make the cached session attributes available
                m_cacheLocalAttributes = SessionHelper.getCache(sLocalAttributesCache);
                }
            else
                {
                // sticky sessions are not allowed
                CacheFactory.log("Attributes preservation feature requires sticky sessions optimization; the " +
                    "feature is turned off", CacheFactory.LOG_WARN);
                m_fAllowLocalAttributes = false;
                }
            }

        // log the configuration
        StringBuffer sb = new StringBuffer();
        sb.append("Configured session model \"")
          .append(ClassHelper.getSimpleName(getClass()))
          .append("\":")
          .append("\n  Clustered Session Cache Name=").append(sSessionCache)
          .append("\n  Local Session Cache Name=").append(sLocalSessionCache)
          .append("\n  Local Session Attribute Cache Name=").append(sLocalAttributesCache)
          .append("\n  Death Certificate Cache Name=").append(sDeathCertCache)
          .append("\n  SessionDistributionController Class Name=").append(sDistController)
          .append("\n  AttributeScopeController Class Name=").append(sScopeController)
          .append("\n  Maximum Session Inactive Seconds=").append(m_cMaxInactiveSeconds)
          .append("\n  Session ID Character Length=").append(m_cchSessionId)
          .append("\n  Member Session Locking Enforced=").append(m_fMemberLocking)
          .append("\n  Application Session Locking Enforced=").append(m_fAppLocking)
          .append("\n  Thread Session Locking Enforced=").append(m_fThreadLocking)
          .append("\n  Assume Session Locality for Reaping=").append(m_fAssumeLocality)
          .append("\n  Strict \"Servlet Specification\" Exception Handling=").append(m_fStrict)
          .append("\n  Sticky Session Ownership=").append(m_fOwnershipSticky)
          .append("\n  Sticky Session Ownership Service Name=").append(sOwnershipService);
        CacheFactory.log(sb.toString(), 4);

        // optional lock timeout override; a negative value means no timeout
        String sLockTimeout = System.getProperty("tangosol.coherence.servlet.lock.timeout");
        // The lock timeout comes from a system property, not from the XML configuration. A missing
        // or non-numeric value makes parseInt throw; the exception is ignored, so the default of
        // 300 stays.
        try
            {
            int cSeconds = Integer.parseInt(sLockTimeout);
            if (cSeconds < 0)
                {
                // A negative value means no timeout. Integer.MAX_VALUE is used so the try counters
                // below never reach it. The later multiplication by 1000L is done in long
                // arithmetic, giving about 2.1e12 ms without overflow.
                cSeconds = Integer.MAX_VALUE;
                }
            // The value serves both as a limit on tries in the sticky and application lock loops
            // and, multiplied by 1000, as a millisecond wait for the plain cluster lock.
            m_cLockTimeoutSeconds = cSeconds;
            }
        catch (Exception ignored)
            {
            }
        }


    // ----- HttpSessionCollection accessors ------------------------------

    /**
    * Create a new session model for the specified HttpSession.
    *
    * @param session  the HttpSession
    *
    * @return the new HttpSessionModel
    */
    public HttpSessionModel create(HttpSession session)
        {
        NamedCache cacheOwned       = getOwnedCache();
        NamedCache cacheCluster     = getClusterCache();
        NamedCache cacheDeathCert   = getDeathCertCache();

        String sId = null;
        AbstractHttpSessionModel model = null;
        boolean fLockedOwned   = false;
        boolean fLockedApp     = false;
        boolean fLockedCluster = false;
        try
            {
            // Each attempt locks the candidate id in the owned cache, then takes the application
            // lock, then the cluster lock. Every failure path releases whatever was taken, in
            // reverse order, so no id stays locked across attempts.
            do // loop if we accidentally pick an id that exists
                {
                sId = generateSessionId();
                try
                    {
                    // Without a timeout the lock attempt returns at once; a false result just
                    // leads to another id.
                    fLockedOwned = cacheOwned.lock(sId);
                    if (fLockedOwned)
                        {
                        // make sure we are not overriding the session with the
                        // same id as its death certificate lingers
                        if (cacheDeathCert.containsKey(sId))
                            {
                            // A continue in a do-while jumps to the loop condition. Since model is
                            // still null, the finally block releases the owned lock and a fresh id
                            // is generated.
                            continue;
                            }

                        // make sure that the id is not already in use locally
                        if (cacheOwned.containsKey(sId))
                            {
                            continue;
                            }

                        // lock the application model
                        fLockedApp = obtainAppOwnership(sId, false);
                        if (fLockedApp)
                            {
                            // lock the cluster model
                            fLockedCluster = obtainClusterOwnership(sId, false);
                            if (fLockedCluster)
                                {
                                // make sure that the id is not used in the cluster
                                if (!cacheCluster.containsKey(sId))
                                    {
                                    model = instantiateModel(session, sId);
                                    // The model is entered before it becomes visible in the owned
                                    // cache, so the creating thread already holds a reference when
                                    // other threads can see it.
                                    model.enter();

                                    // the id is locked, so the model can be
                                    // put into the "owned cache" directly
                                    cacheOwned.put(sId, model);
                                    CacheFactory.log("Created session model \"" + model + '"', 6);

                                    // unless thread locking is used, release all
                                    // locks
                                    if (!isThreadLockingEnforced())
                                        {
                                        cacheOwned.unlock(sId);
                                        fLockedOwned = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                finally
                    {
                    // release all locks in case of any exceptions after we
                    // had locked one of the maps
                    if (model == null)
                        {
                        // release all locks and re-attempt
                        if (fLockedCluster)
                            {
                            releaseClusterOwnership(sId);
                            fLockedCluster = false;
                            }
                        if (fLockedApp)
                            {
                            releaseAppOwnership(sId);
                            fLockedApp = false;
                            }
                        if (fLockedOwned)
                            {
                            cacheOwned.unlock(sId);
                            fLockedOwned = false;
                            }
                        }
                    }
                } while (model == null);
            return model;
            }
        catch (Throwable e)
            {
            // This cleanup matters only when model was already set before the exception; otherwise
            // the finally above has released the locks and cleared the flags.
            if (fLockedCluster)
                {
                releaseClusterOwnership(sId);
                }
            if (fLockedApp)
                {
                releaseAppOwnership(sId);
                }
            if (fLockedOwned)
                {
                cacheOwned.unlock(sId);
                }
            // Errors are rethrown unchanged. Checked exceptions are wrapped as runtime exceptions.
            if (e instanceof Error)
                {
                throw (Error) e;
                }
            throw ensureRuntimeException(e);
            }
        }

    /**
    * Perform post-creation processing for the new HttpSession. This must be
    * done without holding a lock.
    *
    * @param session  new HttpSession
    */
    public void postCreate(HttpSession session)
        {
        // notify HttpSession listeners
        Listeners listeners = getHttpSessionListeners();
        // Listeners are notified in registration order here, and in reverse order in destroy().
        if (!listeners.isEmpty())
            {
            EventListener[] ael = listeners.listeners();
            HttpSessionEvent evt = new HttpSessionEvent(session);
            for (int i = 0, c = ael.length; i < c; ++i)
                {
                try
                    {
                    ((HttpSessionListener) ael[i]).sessionCreated(evt);
                    }
                catch (EventDeathException e)
                    {
                    // stop notifying the remaining listeners
                    break;
                    }
                catch (RuntimeException e)
                    {
                    // In non-strict mode, a failing listener is logged and the remaining listeners
                    // are still notified. In strict mode, the first failure stops notification and
                    // reaches the caller.
                    boolean fStrict = isStrict();
                    SessionHelper.logEventException(e, "sessionCreated(" + session.getId() + ')', !fStrict);

                    // re-throw if we are forced to be strict
                    if (fStrict)
                        {
                        throw e;
                        }
                    }
                }
            }
        }

    /**
    * Determine if a session by the specified id is currently active.
    *
    * @param sId  wrapped session id to check for existence
    *
    * @return true if the specified session is existent
    */
    public boolean isExistent(String sId)
        {
        if (sId == null)
            {
            return false;
            }

        // The cheapest lookups come first: this JVM's owned models, then the local cache, which
        // exists only with a distribution controller. The cluster cache is checked last.
        if (getOwnedCache().containsKey(sId))
            {
            return true;
            }

        Map cache = getLocalCache();
        if (cache != null && cache.containsKey(sId))
            {
            return true;
            }

        // not found in either the owned or the local cache; check the
        // cluster cache
        return getClusterCache().containsKey(sId);
        }

    /**
    * Destroy an existing session.
    *
    * @param sId  id of session to be killed
    */
    public void destroy(String sId)
        {
        NamedCache cacheOwned     = getOwnedCache();
        NamedCache cacheLocal     = getLocalCache();
        NamedCache cacheCluster   = getClusterCache();
        NamedCache cacheDeathCert = getDeathCertCache();

        boolean fSuccess = false;
        // Without thread locking, the owned-cache key is locked here for the whole call. With
        // thread locking, no lock is taken, because the calling thread already holds it from
        // enter(); fLocked is then false.
        boolean fLocked = obtainThreadOwnership(sId);
        try
            {
            AbstractHttpSessionModel model = (AbstractHttpSessionModel) cacheOwned.get(sId);
            // Only a model entered by the current thread can be destroyed. A model owned by
            // another thread, or one held only in the local or cluster cache, falls through to the
            // IllegalStateException below.
            if (model != null && model.isOwnedByThisThread())
                {
                if (!model.isActive())
                    {
                    throw new IllegalStateException("attempt to destroy session " + sId + " when it was not active");
                    }

                // set the session to be dead ASAP
                if (isAppLockingEnforced())
                    {
                    // With application locking, the session is removed unconditionally. Otherwise
                    // the remove depends on the model's version, so a concurrent update by another
                    // member is detected.
                    removeBlind(cacheCluster, sId);
                    }
                else
                    {
                    Integer NVersionCur = (Integer) cacheCluster.invoke(sId, new SessionOptimisticRemove(model.getVersion()));
                    // A negative result carries the current version negated, e.g. -7 for a current
                    // version of 7.
                    if (NVersionCur.intValue() < 0)
                        {
                        throw new ConcurrentModificationException("expected version=" +
                                model.getVersion() + "; current version=" + -NVersionCur.intValue());
                        }
                    }
                // From here on the session is gone from the cluster. The finally block releases
                // the cluster, application and thread locks even if listeners or unbind fail.
                fSuccess = true;

                CacheFactory.log("Destroying HttpSession \"" + sId + '"', 6);

                try
                    {
                    // notify HttpSession listeners
                    Listeners listeners = getHttpSessionListeners();
                    if (!listeners.isEmpty())
                        {
                        EventListener[] ael = listeners.listeners();
                        HttpSessionEvent evt = new HttpSessionEvent(model.getHttpSession());
                        // Destruction notifies listeners in reverse registration order.
                        for (int i = ael.length - 1; i >= 0; --i)
                            {
                            try
                                {
                                ((HttpSessionListener) ael[i]).sessionDestroyed(evt);
                                }
                            catch (EventDeathException e)
                                {
                                // stop notifying the remaining listeners
                                break;
                                }
                            catch (RuntimeException e)
                                {
                                boolean fStrict = isStrict();
                                SessionHelper.logEventException(e, "sessionDestroyed(" + sId + ')', !fStrict);

                                // re-throw if we are forced to be strict
                                if (fStrict)
                                    {
                                    throw e;
                                    }
                                }
                            }
                        }
                    }
                finally
                    {
                    // ensure that the death certificate and session map stuff
                    // always happen, regardless of failures in the unbind
                    try
                        {
                        // notify HttpSessionAttribute Listeners
                        model.unbind();
                        }
                    finally
                        {
                        // update any local cache to indicate death
                        removeBlind(cacheOwned, sId);
                        removeBlind(cacheLocal, sId);
                        destroyLocalAttributesCache(sId);

                        // update model stats
                        long cCreationMillis = model.getCreationTime();
                        long cDeathMillis    = getCurrentTime();
                        // The lifetime is truncated to whole seconds: e.g. 90 500 ms adds 90. The
                        // sum is a single int shared by all destroyed models.
                        m_cModelSeconds += (int) ((cDeathMillis - cCreationMillis) / 1000);
                        ++m_cModelDeaths;

                        // The death certificate is written last and holds the time of death. While
                        // it remains, create() will not reuse this id.
                        model.discard();

                        // put a death certificate in the death-cert cache
                        putBlind(cacheDeathCert, sId, makeLong(cDeathMillis));
                        }
                    }
                }
            else if (model != null ||
                    (cacheLocal != null && cacheLocal.containsKey(sId)) ||
                    cacheCluster.containsKey(sId))
                {
                // An existing but unowned session is a caller error. An id found nowhere is
                // ignored.
                throw new IllegalStateException("attempt to destroy session " + sId + " when it was not owned");
                }
            }
        finally
            {
            if (fSuccess)
                {
                // Locks are released in reverse order of acquisition: cluster, application, then
                // owned cache. With thread locking, this last release also drops the lock kept
                // since enter().
                releaseClusterOwnership(sId);
                releaseAppOwnership(sId);
                releaseThreadOwnership(sId);
                }
            else if (fLocked)
                {
                releaseThreadOwnership(sId);
                }
            }
        }

    /**
    * Obtain invocation ownership of a session. This method must be successfully
    * invoked by a thread before access to any of the session methods begins
    * (with the exception of create()/destroy()).
    *
    * @param sId      session id to enter
    * @param fWait    true if waiting is allowed to obtain ownership
    *
    * @return true if exclusive access to the session was obtained
    */
    public boolean enter(String sId, boolean fWait)
        {
        boolean fSuccess = false;
        NamedCache cacheOwned = getOwnedCache();
        boolean fAlreadyOwned = false;
        // A timeout of -1 waits indefinitely and 0 returns at once. The owned-cache lock
        // serialises enter and exit for one id within this JVM.
        if (cacheOwned.lock(sId, fWait ? -1 : 0))
            {
            try
                {
                // get the session from this JVM's owned cache - if it's there,
                // then the model is already owned by this JVM
                AbstractHttpSessionModel model = (AbstractHttpSessionModel) cacheOwned.get(sId);
                // Not yet owned by this JVM: the application lock and then the cluster lock must
                // be obtained before the model is loaded. Each is released again if a later step
                // fails.
                if (model == null)
                    {
                    // obtain the application-wide lock (that exists only
                    // if the application locking is enabled)
                    if (obtainAppOwnership(sId, fWait))
                        {
                        try
                            {
                            // obtain the cluster-wide lock (that exists only
                            // if the member locking is enabled)
                            if (obtainClusterOwnership(sId, fWait))
                                {
                                try
                                    {
                                    // A null result means there is no such session. enter() then
                                    // returns false after releasing both locks.
                                    model = getModel(sId);
                                    if (model != null)
                                        {
                                        // the model is cached only after
                                        // enter() succeeds
                                        model.setCollection(this);
                                        model.enter();

                                        cacheOwned.put(sId, model);
                                        fSuccess = true;
                                        }
                                    }
                                finally
                                    {
                                    if (!fSuccess)
                                        {
                                        releaseClusterOwnership(sId);
                                        }
                                    }
                                }
                            }
                        finally
                            {
                            if (!fSuccess)
                                {
                                releaseAppOwnership(sId);
                                }
                            }
                        }
                    }
                else
                    {
                    // Already owned by this JVM: only the reference count changes. A re-entry by
                    // the owning thread, or any entry without thread locking, must not keep the
                    // owned-cache lock.
                    fAlreadyOwned = model.isOwnedByThisThread() || !isThreadLockingEnforced();
                    model.enter();
                    fSuccess = true;
                    }
                }
            finally
                {
                // drop the lock on the session model if the enter operation
                // was unsuccessful, or if it was already owned by this thread
                // (otherwise, the lock will be released upon the exit thread
                // call if the thread locking has to be enforced (to prohibit
                // other threads from entering during this thread's life)
                if (!fSuccess || fSuccess && (fAlreadyOwned ||
                        !isThreadLockingEnforced()))
                    {
                    // Without thread locking, the key is always unlocked here. With thread
                    // locking, the lock is kept only on a thread's first entry, and the matching
                    // exit() releases it.
                    cacheOwned.unlock(sId);
                    }
                }
            }
        return fSuccess;
        }

    /**
    * Determine if the model is owned by this thread.
    *
    * @param sId session id to check
    *
    * @return true if the model is owned by this thread
    */
    public boolean isOwned(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel)
                getOwnedCache().get(sId);
        return model != null && model.isOwnedByThisThread();
        }

    /**
    * Drop the current thread's invocation ownership of a session. For every
    * =enter()= an =exit()= should be invoked in order to ensure the correct
    * reference count, lock ownership, and potential model eviction.
    *
    * @param sId      session id to exit
    * @param fFlush   if true, flush the model when the last reference
    *                 is being released
    *
    * @exception IllegalStateException if the specified session was not
    *            owned
    */
    public void exit(String sId, boolean fFlush)
        {
        NamedCache cacheOwned = getOwnedCache();
        NamedCache cacheLocal = getLocalCache();
        NamedCache cacheCluster = getClusterCache();
        boolean fSuccess = false;
        // Mirrors destroy(): the lock is taken here only without thread locking, because with
        // thread locking the thread already holds it from enter().
        boolean fLocked = obtainThreadOwnership(sId);
        Throwable eFlush = null;
        try
            {
            AbstractHttpSessionModel model = (AbstractHttpSessionModel) cacheOwned.get(sId);
            if (model != null && model.getReferenceCount() > 0)
                {
                // Only the last reference flushes, so nested enter/exit pairs write the model
                // once.
                if (fFlush && model.getReferenceCount() == 1)
                    {
                    try
                        {
                        model.flush();
                        }
                    catch (Throwable e)
                        {
                        // the flush failure is re-thrown after the exit
                        // processing completes
                        eFlush = e;
                        }
                    }

                // exit() runs even when the flush failed, which keeps the reference count
                // balanced.
                model.exit();

                // the exit method merely decrements the reference count for
                // the session; the model is released only once the count
                // drops to zero
                if (model.getReferenceCount() == 0)
                    {
                    // if the model is local, we leave it in the cache
                    if (!model.isLocal())
                        {
                        // remove the model from the owned cache
                        cacheOwned.remove(sId);

                        // report a model that is still modified
                        if (model.isModified())
                            {
                            String sErr = "HttpSession " + sId + " was exited "+
                                "(released by this JVM) but it had uncommitted " + "changes";
                            CacheFactory.log(sErr, 4);
                            }

                        // detach the model
                        model.setCollection(null);

                        // release the cluster-wide lock (that exists only if
                        // the member locking is enabled)
                        if (!isStuck(sId))
                            {
                            // This release is reached only when the session is not stuck. A
                            // session marked Boolean.TRUE keeps its cluster lock, so it stays on
                            // this member between requests. A FALSE mark, set by
                            // releaseStuckSession, lets the lock go here.
                            releaseClusterOwnership(sId);
                            }

                        // release the application-wide lock (that exists only
                        // if the application locking is enabled)
                        releaseAppOwnership(sId);
                        }
                    // With thread locking, this drops the lock held since enter(). Without it,
                    // this drops the lock taken at the top of this method.
                    releaseThreadOwnership(sId);
                    fSuccess = true;
                    }
                }
            else if (model != null ||
                    (cacheLocal != null && cacheLocal.containsKey(sId)) ||
                    cacheCluster.containsKey(sId))
                {
                throw new IllegalStateException("attempt to exit session " + sId + " when it was not owned");
                }
            }
        finally
            {
            // While the reference count is still above zero, fSuccess stays false. Only a lock
            // taken by this call is released, so a thread-locking owner keeps its lock.
            if (!fSuccess && fLocked)
                {
                releaseThreadOwnership(sId);
                }
            }

        if (eFlush != null)
            {
            // The flush failure surfaces only after all locks have been handled, so a failed flush
            // never leaves a session locked.
            throw ensureRuntimeException(eFlush);
            }
        }

    /**
    * Activate the owned model of the specified session.
    *
    * @param sId      id of session to activate
    * @param session  the HttpSession for the model
    */
    public void activate(String sId, HttpSession session)
        {
        // Same locking as exit(). getOwnedModel throws if the current thread does not own the
        // session, and the lock is still released.
        boolean fLocked = obtainThreadOwnership(sId);
        try
            {
            getOwnedModel(sId).activate(session);
            }
        finally
            {
            if (fLocked)
                {
                releaseThreadOwnership(sId);
                }
            }
        }

    /**
    * Determine if the specified session is active.
    *
    * @param sId  session id to test
    *
    * @return true if the specified session is active
    */
    public boolean isActive(String sId)
        {
        return getOwnedModel(sId).isActive();
        }

    /**
    * Passivate the owned model of the specified session.
    *
    * @param sId - session id to passivate
    */
    public void passivate(String sId)
        {
        boolean fLocked = obtainThreadOwnership(sId);
        try
            {
            getOwnedModel(sId).passivate();
            }
        finally
            {
            if (fLocked)
                {
                releaseThreadOwnership(sId);
                }
            }
        }

    /**
    * Enumerate the sessions held in this collection. By nature, the results of
    * this enumeration are "dirty".
    *
    * @return an iterator of (Object) session identifiers
    *
    * @see #iteratePotentiallyExpiredIds()
    */
    public Iterator iterateIds()
        {
        // use #keySet to avoid de-serialization of the resources; note that
        // this method could return ids of both local and non-local sessions
        NamedCache cacheLocal   = getLocalCache();
        NamedCache cacheCluster = getClusterCache();
        // An absent or empty local cache needs no merge. toArray takes a snapshot, so later cache
        // changes do not affect the enumeration.
        if (cacheLocal == null || cacheLocal.isEmpty())
            {
            // no local models
            return new SimpleEnumerator(
                    cacheCluster.keySet().toArray());
            }
        else
            {
            // some models are local
            Set setIds = new HashSet();
            // The HashSet removes ids that appear in both caches.
            setIds.addAll(cacheLocal.keySet());
            setIds.addAll(cacheCluster.keySet());

            return new IteratorEnumerator(setIds.iterator());
            }
        }

    /**
    * Iterate the ids of the HttpSessions which may have expired. The results
    * are not precise.
    *
    * @return an iterator of session ids (strings) which may have expired
    */
    public Iterator iteratePotentiallyExpiredIds()
        {

        NamedCache cacheCluster = getClusterCache();

        CacheService service = cacheCluster.getCacheService();
        if (service instanceof DistributedCacheService)
            {
            DistributedCacheService serviceDist =
                    (DistributedCacheService) service;

            PartitionSet setPids = null;
            // With locality assumed, each member reaps only the partitions it owns, so reaping is
            // spread across storage members without overlap.
            if (isAssumeLocality())
                {
                if (serviceDist.isLocalStorageEnabled())
                    {
                    setPids = serviceDist.getOwnedPartitions(
                            serviceDist.getCluster().getLocalMember());
                    }
                else
                    {
                    CacheFactory.log("Session management was configured to assume locality " +
                            "via \"" + CTX_INIT_DAEMON_ASSUME_LOCALITY + "\" but " +
                            "local storage is disabled; disabling \"" +
                            CTX_INIT_DAEMON_ASSUME_LOCALITY + "\".", CacheFactory.LOG_WARN);
                    // The flag is cleared for good, so the warning appears once and later calls
                    // scan all partitions.
                    m_fAssumeLocality = false;
                    }
                }
            if (setPids == null)
                {
                // iterate all partitions
                setPids = new PartitionSet(serviceDist.getPartitionCount());
                setPids.fill();
                }

            // This selects sessions whose extracted expiry time is earlier than the current time.
            // The result is a snapshot and may include sessions that have been touched since.
            Filter filter = new LessFilter(new SessionExpiryExtractor(),
                    new Long(getCurrentTime()));
            int nOptions = 6;

            // The partitioned iterator can visit the keys in
            // "owned-partition" sets versus a simple key order.
            return new PartitionedIterator(cacheCluster, filter, setPids, nOptions);
            }

        // note that an application may not choose to use a partitioned cache
        // service as the cluster cache service, e.g. if running with the
        // Extend proxies
        else if (service.getInfo().getServiceType().equals("RemoteCache"))
            {
            Filter filter = new LessFilter(new SessionExpiryExtractor(),
                    new Long(getCurrentTime()));
            // An Extend client cannot iterate partitions, so a single filtered key query is used.
            return cacheCluster.keySet(filter).iterator();
            }
        else
            {
            // The static flag limits the warning to once for all collections. After that every id
            // is returned, with no expiry filtering.
            if (!s_fWarnNotDistService)
                {
                CacheFactory.log("Session management was configured to use a " +
                        "non-partitioned cache service; this is sub-optimal and unsupported.", CacheFactory.LOG_WARN);
                s_fWarnNotDistService = true;
                }
            return iterateIds();
            }
        }

    /**
    * Get the specified model
    *
    * @param sId session id to get
    */
    public HttpSessionModel get(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel)
                getOwnedCache().get(sId);
        // Returns null when this JVM does not own the session, and throws when another thread owns
        // it.
        if (model != null && !model.isOwnedByThisThread())
            {
            throw new IllegalStateException("attempt to get session " + sId + " when it was not owned");
            }
        return model;
        }


    // ----- HttpSessionCollection operations -----------------------------

    /**
    * Add a javax.servlet.http.HttpSessionListener to this collection.
    *
    * @param listener HttpSessionListener to add
    */
    public void addHttpSessionListener(HttpSessionListener listener)
        {
        azzert(listener != null);
        // Registering the same listener twice, or removing one that is absent, fails the assertion
        // rather than being ignored.
        azzert(!getHttpSessionListeners().contains(listener));
        getHttpSessionListeners().add(listener);
        }

    /**
    * Remove a javax.servlet.http.HttpSessionListener from this collection.
    *
    * @param listener HttpSessionListener to remove
    */
    public void removeHttpSessionListener(HttpSessionListener listener)
        {
        azzert(listener != null);
        azzert(getHttpSessionListeners().contains(listener));
        getHttpSessionListeners().remove(listener);
        }

    /**
    * Add a javax.servlet.http.HttpSessionAttributeListener to this collection.
    *
    * @param listener HttpSessionAttributeListener to add
    */
    public void addHttpSessionAttributeListener(HttpSessionAttributeListener listener)
        {
        azzert(listener != null);
        azzert(!getHttpSessionAttributeListeners().contains(listener));
        getHttpSessionAttributeListeners().add(listener);
        }

    /**
    * Remove a javax.servlet.http.HttpSessionAttributeListener from this collection.
    *
    * @param listener HttpSessionAttributeListener to remove
    */
    public void removeHttpSessionAttributeListener(HttpSessionAttributeListener listener)
        {
        azzert(listener != null);
        azzert(getHttpSessionAttributeListeners().contains(listener));
        getHttpSessionAttributeListeners().remove(listener);
        }


    // ----- life-cycle ---------------------------------------------------

    /**
    * Shuts down this collection.
    */
    public void shutdown()
        {
        // free the sticky sessions
        NamedCache cacheSticky = getStickyCache();
        if (cacheSticky != null && !cacheSticky.isEmpty())
            {
            // The keys are copied first because releasing a stuck session changes the sticky
            // cache. Failures are ignored, so one session cannot stop the others or the cache
            // release below.
            Iterator iter = new SimpleEnumerator(cacheSticky.keySet().toArray());
            while (iter.hasNext())
                {
                String sId = (String) iter.next();
                try
                    {
                    releaseStuckSession(sId, true);
                    }
                catch (Exception ignored)
                    {
                    }
                }
            }

        // release the caches
        releaseCache(getClusterCache());
        // releaseCache skips null, so the optional local caches need no checks.
        releaseCache(getLocalCache());
        releaseCache(getLocalAttributesCache());
        releaseCache(getOwnedCache());
        releaseCache(getDeathCertCache());
        }


    // ----- Object methods -----------------------------------------------

    /**
    * Get the description of this AbstractHttpSessionCollection.
    *
    * @return description of this object
    */
    public String toString()
        {
        return "AbstractHttpSessionCollection\n" + indentString(getDescription(), "  ");
        }


    // ----- properties ---------------------------------------------------

    /**
    * Get the HttpSessionListeners associated with this collection.
    *
    * @return Listeners for HttpSession events
    */
    protected Listeners getHttpSessionListeners()
        {
        return m_listenersLifecycle;
        }

    /**
    * Get the HttpSessionAttributeListeners associated with this collection.
    *
    * @return Listeners for HttpSession events
    */
    protected Listeners getHttpSessionAttributeListeners()
        {
        return m_listenersAttributes;
        }

    /**
    * Determine if this object should throw exceptions in strict accordance
    * with the Servlet specification.
    *
    * @return true if we are forced to be strict with Servlet spec
    */
    public boolean isStrict()
        {
        return m_fStrict;
        }

    /**
    * Return the default time that the session is valid once not in use.
    *
    * @return the default time that the session is valid once not in use, in
    *         seconds
    */
    public int getDefaultMaxInactiveInterval()
        {
        return m_cMaxInactiveSeconds;
        }

    /**
    * Determine if member locking is enforced.
    *
    * @return true if locking is enforced
    */
    protected boolean isMemberLockingEnforced()
        {
        return m_fMemberLocking;
        }

    /**
    * Determine if application locking is enforced.
    *
    * @return true if locking is enforced
    */
    protected boolean isAppLockingEnforced()
        {
        return m_fAppLocking;
        }

    /**
    * Determine if thread locking is enforced.
    *
    * @return true if locking is enforced
    */
    protected boolean isThreadLockingEnforced()
        {
        return m_fThreadLocking;
        }

    /**
    * Returns the current cluster time. To be used in expiry computations.
    */
    protected long getCurrentTime()
        {
        // Once a remote cache service has been seen, local time is used for good, without querying
        // the service again.
        if (m_fLocalTime)
            {
            return System.currentTimeMillis();
            }

        // lazily obtain the current cluster reference
        Cluster cluster = m_cluster;
        if (cluster == null)
            {
            CacheService service = getClusterCache().getCacheService();
            if ("RemoteCache".equals(service.getInfo().getServiceType()))
                {
                // remote caches do not provide the cluster time; use the
                // local time from now on
                m_fLocalTime = true;
                return System.currentTimeMillis();
                }

            m_cluster = cluster = service.getCluster();
            }

        return cluster.getTimeMillis();
        }

    /**
    * Get the user-friendly details about the collection contents.
    *
    * @return user-friendly details about the collection
    */
    protected String getDescription()
        {
        StringBuffer sb = new StringBuffer();
        sb.append("Config=")
          .append(indentString(String.valueOf(getConfig()), "  ", false))
          .append("\nHttpSessionListeners[]=")
          .append(indentString(
                SessionHelper.formatListeners(getHttpSessionListeners()), "  ", false))
          .append("\nHttpSessionAttributeListeners[]=")
          .append(indentString(
            SessionHelper.formatListeners(getHttpSessionAttributeListeners()), "  ", false))
          .append("\nCluster=")
          .append(indentString(String.valueOf(m_cluster), "  ", false))
          .append("\nOwnedCache(").append(SessionHelper.formatCacheName(getOwnedCache())).append(").keySet=")
          .append(indentString(SessionHelper.formatMapKeys(getOwnedCache()), "  ", false))
          .append("\nClusterCache(").append(SessionHelper.formatCacheName(getClusterCache())).append(").keySet=")
          .append(indentString(SessionHelper.formatMapKeys(getClusterCache()), "  ", false))
          .append("\nDistributionController=")
          .append(indentString(String.valueOf(getDistributionController()), "  ", false))
          .append("\nLocalCache(").append(SessionHelper.formatCacheName(getLocalCache())).append(").keySet=")
          .append(indentString(SessionHelper.formatMapKeys(getLocalCache()), "  ", false))
          .append("\nLocalAttributesCache(").append(SessionHelper.formatCacheName(getLocalAttributesCache())).append(").keySet=")
          .append(indentString(SessionHelper.formatMapKeys(getLocalAttributesCache()), "  ", false))
          .append("\nDeathCertCache(").append(SessionHelper.formatCacheName(getDeathCertCache())).append(").keySet=")
          .append(indentString(SessionHelper.formatMapKeys(getDeathCertCache()), "  ", false))
          .append("\nDefaultMaxInactiveInterval=").append(getDefaultMaxInactiveInterval())
          .append("\nSessionIdLength=").append(getSessionIdLength())
          .append("\nMemberLockingEnforced=").append(isMemberLockingEnforced())
          .append("\nAppLockingEnforced=").append(isAppLockingEnforced())
          .append("\nThreadLockingEnforced=").append(isThreadLockingEnforced())
          .append("\nStrict=").append(isStrict());
        return sb.toString();
        }


    // ----- internal -----------------------------------------------------

    /**
    * Get the sticky models cache.
    *
    * @return a NamedCache containing session ids of the models owned by
    * this collection
    */
    public NamedCache getStickyCache()
        {
        return m_cacheStuckHere; // could be null
        }

    /**
    * Get a cache holding exit tasks keyed by sessionId.
    *
    * @return a NamedCache containing an Invocable exit task for each
    * sticky session owned by the collection.
    */
    public NamedCache getStickyExitTaskCache()
        {
        return m_cacheStickyExitTask; // could be null
        }

    /**
    * Get the sticky session invocation service.
    *
    * @return an InvocationService managing the stickiness aspect of the session.
    */
    protected InvocationService getStickyService()
        {
        return m_serviceOwnershipManagement;
        }

    /**
    * Get a cache used for application locking/control.
    *
    * @return a NamedCache used to manage session application locks.
    */
    protected NamedCache getAppControlCache()
        {
        return m_cacheAppControl;
        }

    /**
    * Get the active models cache.
    *
    * @return a NamedCache of the active models
    */
    protected NamedCache getActiveCache()
        {
        return m_cacheActive;
        }

    /**
    * Get the owned models cache.
    *
    * @return a Map containing session ids of the models owned by
    * this collection
    */
    protected NamedCache getOwnedCache()
        {
        return m_cacheOwned;
        }

    /**
    * Get the clustered session cache.
    *
    * @return a NamedCache that contains the session models
    */
    public NamedCache getClusterCache()
        {
        return m_cacheCluster;
        }

    /**
    * Get the DistributionController.
    *
    * @return a SessionDistributionController that controls distribution of
    *         the session attributes (via the configuration)
    */
    protected SessionDistributionController getDistributionController()
        {
        return m_distcontroller; // could be null
        }

    /**
    * Get the {@link AttributeScopeController}.
    *
    * @return an AttributeScopeController that manages scoped attributes for
    *         sessions
    */
    protected AttributeScopeController getScopeController()
        {
        return m_scopecontroller; // could be null
        }

    /**
    * Get the local session cache (that is used with sessions where some
    * attributes have a local nature, i.e. they are not cluster-safe).
    *
    * @return a Map containing the session models that are kept in this JVM
    */
    public NamedCache getLocalCache()
        {
        return m_cacheLocal; // null if localized sessions are not enabled
        }

    /**
    * Get the local session attributes cache if such is available. The local
    * session attributes cache will not exist unless it is enabled via
    * "coherence-preserve-attributes" or a distribution controller, together
    * with sticky sessions.
    *
    * @return a Map with keys being the session ids and values that are
    *         Map objects used to store the cluster-unsafe attributes that
    *         are present in each session, or null
    */
    public NamedCache getLocalAttributesCache()
        {
        return m_cacheLocalAttributes;
        }

    /**
    * Obtain a Map object in the local attributes cache that is currently
    * keyed by the specified session id, that would be used to store the
    * non-cluster-safe attributes of that session.
    *
    * @param sId the session id that is used as a key for the local
    *            attribute cache
    * @return a Map object used to store session attributes that cannot be
    *         stored in the cluster
    */
    protected Map ensureLocalAttributesCache(String sId)
        {
        NamedCache cacheBySession = getLocalAttributesCache();
        if (cacheBySession == null)
            {
            // This cache exists only when attribute preservation and sticky sessions are both
            // enabled.
            throw new IllegalStateException("request made for a local attributes cache when " +
                 "local attributes caches are not available");
            }

        // try to get the by-sessionId entry for the local attributes cache
        Map cacheAttributes = (Map) cacheBySession.get(sId);
        if (cacheAttributes == null)
            {
            // Creation is checked a second time under the cache monitor, so concurrent callers for
            // one session get the same map.
            synchronized (cacheBySession)
                {
                cacheAttributes = (Map) cacheBySession.get(sId);
                if (cacheAttributes == null)
                    {
                    // create a new map instance for session attributes
                    cacheAttributes = new SegmentedHashMap();
                    cacheBySession.put(sId, cacheAttributes);
                    }
                }
            }
        return cacheAttributes;
        }

    /**
    * Destroy the specified local session attributes cache (if one exists).
    *
    * @param sId the session id that is used as a key for the local
    *            attribute cache
    */
    protected void destroyLocalAttributesCache(String sId)
        {
        NamedCache cacheBySession = getLocalAttributesCache();
        if (cacheBySession != null)
            {
            cacheBySession.remove(sId);
            }
        }

    /**
    * Get the death certificate cache.
    *
    * @return a NamedCache that contains the death certificates for all
    *         sessions
    */
    public NamedCache getDeathCertCache()
        {
        return m_cacheDeathCerts;
        }

    /**
    * Determine if the sticky session ownership is allowed for this collection.
    *
    * @return true if the sticky sessions optimization is allowed
    */
    public boolean isOwnershipSticky()
        {
        return m_fOwnershipSticky;
        }

    /**
    * Determine if the given session is stuck (remains in the owner server).
    *
    * @return true if the session with id=sId can not be released by this
    *         JVM.
    */
    protected boolean isStuck(String sId)
        {
        boolean fStuck = false;
        if (isOwnershipSticky())
            {
            // Only Boolean.TRUE counts as stuck. FALSE marks a session that another member has
            // asked for, and a missing entry means the session is not held here.
            Boolean booleanStuck = (Boolean) getStickyCache().get(sId);
            if (booleanStuck != null && booleanStuck.booleanValue())
                {
                fStuck = true;
                }
            }
        return fStuck;
        }

    /**
    * Find out who owns the session with the given sessionId currently.
    */
    protected String getSessionOwnershipInfo(String sId)
        {
        try
            {
            // Used only for error messages, so any failure becomes descriptive text instead of an
            // exception. A null or unknown member id yields "Unknown".
            Integer IOwnerId = (Integer) getClusterCache()
                .aggregate(Collections.singleton(sId), new LockHolderLookup());
            Member member = IOwnerId == null ? null :
                getClusterCache().getCacheService().getInfo().getServiceMember(IOwnerId.intValue());
            return member == null ? "Unknown" : member.toString();
            }
        catch (RequestTimeoutException e)
            {
            return "(Timed out requesting lock holder from " +
                ((DistributedCacheService) getClusterCache().getCacheService()).getKeyOwner(sId) + ')';
            }
        catch (Exception e)
            {
            return "(Could not identify lock holder due to " + e + ')';
            }
        }

    /**
    * Obtain the cluster-wide session ownership.
    *
    * @param sId   session id
    * @param fWait true if waiting is allowed
    *
    * @return true if the lock was received (could be false if fWait is false)
    */
    protected boolean obtainClusterOwnership(String sId, boolean fWait)
        {
        // With stickiness, an id already in the sticky cache is still cluster-locked by this
        // member, so no new lock is taken. This includes entries marked FALSE.
        boolean fSticky = isOwnershipSticky();

        // obtain the cluster-wide lock (that exists only if the member
        // locking is enabled)
        boolean fLocked;
        // Without member locking there is no cluster lock to take, and releaseClusterOwnership
        // does nothing to match.
        if (!isMemberLockingEnforced())
            {
            // without member locking no cluster-wide lock is necessary
            fLocked = true;
            }
        else if (fSticky && getStickyCache().containsKey(sId))
            {
            // the session is already stuck to this member
            fLocked = true;
            }
        else if (fSticky)
            {
            // a loop is required
            for (int cTries = 1; true; ++cTries)
                {
                // check if the session is stuck elsewhere by attempting to lock
                // without waiting
                fLocked = getClusterCache().lock(sId, 0);
                // stop if the lock was obtained or if waiting is not allowed
                if (fLocked || !fWait)
                    {
                    break; // out of the for loop
                    }

                // ask the other members to release a stuck model
                InvocationService service = getStickyService();
                // The lock is held elsewhere. Every other member runs ExitAgent, which gives the
                // session up if it is stuck there but idle.
                Invocable            task     = new ExitAgent(sId);
                ExitObserver         observer = new ExitObserver();
                Set                  setMember = service.getInfo().getServiceMembers();
                // The local member is left out because it already failed to get the lock itself.
                setMember.remove(service.getCluster().getLocalMember());

                // attempt to free a stuck model
                synchronized (observer)
                    {
                    // The invocation starts while this thread holds the observer's monitor, so
                    // setDone cannot notify between the isDone check and wait(). wait() releases
                    // the monitor.
                    service.execute(task, setMember, observer);
                    try
                        {
                        while (!observer.isDone())
                            {
                            // Looping on isDone also guards against spurious wake-ups.
                            observer.wait();
                            }
                        // The first retry runs immediately. From the second try on, the pause is
                        // min(1000, 100 * tries) ms: 200 ms on try 2, and 1000 ms from try 10. The
                        // limit counts tries, not seconds, so the default of 300 sleeps about 295
                        // s in total, plus the invocation time.
                        if (cTries > 1)
                            {
                            if (cTries > m_cLockTimeoutSeconds)
                                {
                                // check who holds the lock
                                String sLockHolder = getSessionOwnershipInfo(sId);

                                throw new RequestTimeoutException("Failed to obtain " +
                                    "cluster ownership  for the session with id=" +
                                    sId + " from: " + sLockHolder);
                                }

                            Thread.sleep(Math.min(1000, cTries * 100));
                            }
                        }
                    catch (InterruptedException e)
                        {
                        // The interrupt flag is restored before the exception is thrown, so
                        // callers can still see it.
                        Thread.currentThread().interrupt();
                        throw new WrapperException(e);
                        }
                    }
                }

            // validate / update the "stickiness"
            if (fLocked)
                {
                // synchronize for mutual exclusion with ExitAgent
                InvocationService service = getStickyService();
                // Both sticky entries are written together under the service monitor. The release
                // paths take the same monitor, so they never see one entry without the other.
                synchronized (service)
                    {
                    getStickyCache().put(sId, Boolean.TRUE);
                    getStickyExitTaskCache().put(sId, new ExitTask(sId));
                    }
                }
            }
        else
            {
            // Not sticky: a single timed wait of m_cLockTimeoutSeconds * 1000 ms when waiting, 300
            // 000 ms by default.
            fLocked = getClusterCache().lock(sId, fWait ? m_cLockTimeoutSeconds * 1000L : 0);
            if (fWait && !fLocked)
                {
                // check who holds the lock
                String sLockHolder = getSessionOwnershipInfo(sId);

                // Only a waiting caller gets an exception. With fWait false, a busy lock just
                // returns false.
                throw new RequestTimeoutException("Failed to obtain " +
                    "cluster ownership  for the session with id=" +
                    sId + " from: " +sLockHolder);
                }
            }

        return fLocked;
        }

    /**
    * Drop the cluster-wide session ownership. With sticky ownership this
    * also releases the stickiness of the session.
    *
    * @param sId   session id
    */
    protected void releaseClusterOwnership(String sId)
        {
        // Mirrors obtainClusterOwnership: nothing was locked without member locking.
        if (isMemberLockingEnforced())
            {
            if (isOwnershipSticky())
                {
                // synchronize for mutual exclusion with ExitAgent
                InvocationService service = getStickyService();
                synchronized (service)
                    {
                    getStickyCache().remove(sId);
                    getStickyExitTaskCache().remove(sId);
                    }
                // Preserved local attributes cannot follow the session to another member, so they
                // are dropped once this member gives up ownership.
                destroyLocalAttributesCache(sId);
                }
            getClusterCache().unlock(sId);
            }
        }

    /**
    * Release the specified session if it has been previously "stuck" on this
    * server. A local session that cannot be released is destroyed.
    *
    * @param sId   session id to release
    * @param fWait true if waiting on ownership of the session models is allowed
    *
    * @return true if session is stuck on this server (was not released)
    */
    protected boolean releaseStuckSession(String sId, boolean fWait)
        {
        boolean fStuckHere = false;
        NamedCache cacheOwned = getOwnedCache();
        // Holding the owned-cache lock keeps local enter and exit calls out while the sticky mark
        // changes.
        if (cacheOwned.lock(sId, fWait ? -1 : 0)) // block indef
            {
            try
                {
                // check if we need to "unstick" it
                // synchronize for mutual exclusion with the normal create/release
                InvocationService service = getStickyService();
                synchronized (service)
                    {
                    NamedCache cache = getStickyCache();
                    Boolean booleanStuck = (Boolean) cache.get(sId);
                    if (booleanStuck != null)
                        {
                        // is locked by this server; mark it as to be released
                        fStuckHere = true;
                        if (booleanStuck.booleanValue())
                            {
                            // Marking FALSE rather than removing the entry keeps
                            // obtainClusterOwnership treating the id as held here. The next exit()
                            // then releases the cluster lock, because isStuck() is now false.
                            cache.put(sId, Boolean.FALSE);
                            }
                        }
                    }

                // A session in use by a thread here is released by that thread's own exit(). An
                // idle one is entered and exited at once, so exit() performs the release.
                if (fStuckHere && !isOwned(sId))
                    {
                    if (enter(sId, false))
                        {
                        try
                            {
                            // A local session cannot move to another server, so it is destroyed
                            // instead. The following exit() then finds the session nowhere and
                            // does nothing.
                            if (getModel(sId).isLocal())
                                {
                                // a local session cannot move to another server
                                CacheFactory.log("Session stickiness has failed; local session "
                                    + sId + " will be destroyed because it is" +
                                    " being requested by another server", 4);
                                destroy(sId);
                                }
                            }
                        finally
                            {
                            exit(sId, true);
                            }
                        }
                    }
                }
            finally
                {
                cacheOwned.unlock(sId);
                }
            }
        else
            {
            // A busy key, when waiting is not allowed, means a thread here is using the session,
            // so it counts as stuck for now.
            fStuckHere = true;
            }
        // True means the session was marked as held here when this call began, even if it was
        // released during the call.
        return fStuckHere;
        }

    /**
    * Obtain the application-wide session ownership.
    *
    * @param sId   session id
    * @param fWait true if waiting is allowed
    *
    * @return true if the lock was received (could be false if fWait is false)
    *
    * @exception RequestTimeoutException if we attempted to wait for the
    *            application lock, but it was not obtained
    */
    protected boolean obtainAppOwnership(String sId, boolean fWait)
        {
        if (isAppLockingEnforced())
            {
            // get the state of the application
            for (int cTries = 1; true; ++cTries)
                {
                NamedCache cache = getAppControlCache();
                // The per-key lock on the shared map makes the read-modify-write of the owner
                // entry atomic across collections in this JVM.
                cache.lock(sId, -1);
                try
                    {
                    // Each entry is {owning collection, Integer reference count}. The owner is
                    // compared by identity.
                    Object[] aoInfo = (Object[]) cache.get(sId);
                    if (aoInfo == null)
                        {
                        // we can establish ownership (by creating
                        // the ownership info)
                        cache.put(sId, new Object[] {this, makeInteger(1)});
                        return true;
                        }
                    else if (aoInfo[0] == this)
                        {
                        // this collection already owns the session;
                        // increment the reference counter
                        Integer IRefs = (Integer) aoInfo[1];
                        // Each successful obtain adds one reference: a second request while
                        // already owned makes the count 2. releaseAppOwnership removes the entry
                        // when the count falls from 1.
                        aoInfo[1] = makeInteger(IRefs.intValue() + 1);
                        return true;
                        }
                    }
                finally
                    {
                    cache.unlock(sId);
                    }

                // Another collection owns the session; without waiting, the caller gets false at
                // once.
                if (!fWait)
                    {
                    return false;
                    }
                else
                    {
                    // Same back-off as the sticky cluster lock: no pause before try 2, then
                    // min(1000, 100 * tries) ms, with the limit counted in tries.
                    if (cTries > 1)
                        {
                        if (cTries > m_cLockTimeoutSeconds)
                            {
                            throw new RequestTimeoutException("Failed " +
                                "to obtain application ownership for the session with id="+
                                sId);
                            }

                        try
                            {
                            Thread.sleep(Math.min(1000, cTries * 100));
                            }
                        catch (InterruptedException e)
                            {
                            Thread.currentThread().interrupt();
                            throw new WrapperException(e);
                            }
                        }
                    }
                }
            }
        return true;
        }

    /**
    * Release the application-wide session ownership.
    *
    * @param sId   session id
    */
    protected void releaseAppOwnership(String sId)
        {
        if (isAppLockingEnforced())
            {
            // get the state of the application
            NamedCache cache = getAppControlCache();
            cache.lock(sId, -1);
            try
                {
                Object[] aoInfo = (Object[]) cache.get(sId);
                if (aoInfo != null && (aoInfo[0] == this))
                    {
                    // this collection owns the session; decrement the
                    // reference counter
                    Integer IRefs = (Integer) aoInfo[1];
                    int cRefs = IRefs.intValue();
                    if (cRefs == 1)
                        {
                        cache.remove(sId);
                        }
                    else
                        {
                        aoInfo[1] = makeInteger(cRefs - 1);
                        }
                    }
                else
                    {
                    // Releasing a session this collection does not own is a caller error. The
                    // finally block still unlocks the key.
                    throw new IllegalStateException("Attempt to release " +
                        "application ownership for the unowned session with id="+ sId);
                    }
                }
            finally
                {
                cache.unlock(sId);
                }
            }
        }

    /**
    * Obtain the thread-bound session ownership; the owned cache is locked
    * only if thread locking is not enforced.
    *
    * @param sId   session id
    *
    * @return true if the lock was obtained
    */
    protected boolean obtainThreadOwnership(String sId)
        {
        boolean fLocked = false;
        // With thread locking, the owning thread already holds the owned-cache lock from enter().
        // The lock is not taken again, and false tells the caller not to release it.
        if (!isThreadLockingEnforced())
            {
            fLocked = getOwnedCache().lock(sId, -1);
            }
        return fLocked;
        }

    /**
    * Release the thread-bound session ownership.
    *
    * @param sId   session id
    */
    protected void releaseThreadOwnership(String sId)
        {
        // Unlocks unconditionally, so call it only when this call or a prior enter() holds the
        // lock.
        getOwnedCache().unlock(sId);
        }

    /**
    * @return true if the local attributes cache should be used by the
    *         collection
    */
    protected boolean isAllowLocalAttributes()
        {
        return m_fAllowLocalAttributes;
        }

    /**
    * @return true if the reaper may assume that the sessions to reap are
    *         held in the locally owned partitions
    */
    protected boolean isAssumeLocality()
        {
        return m_fAssumeLocality;
        }

    /**
    * Default session id implementation. Generate a session id based using
    * alphanumeric characters.
    *
    * @return id of new session
    */
    protected String generateSessionId()
        {
        // count of source characters, starting at '0'
        final int CCH_SRC = 75;
        Random rnd = m_rnd;
        // A zero length gives an empty id. A negative length makes the array allocation throw.
        int cch = getSessionIdLength();
        char[] ach = new char[cch];
        for (int i = 0; i < cch; ++i)
            {
            char ch;
            do
                {
                // Candidates are offsets from '0', redrawn until Character.isLetterOrDigit accepts
                // them, so every id character is a letter or digit. For a non-negative remainder,
                // the candidates run from '0' through 'z'.
                ch = (char) ('0' + (rnd.nextInt() % CCH_SRC));
                }
            while (!Character.isLetterOrDigit(ch));
            ach[i] = ch;
            }
        return new String(ach);
        }

    /**
    * Return the length of the generated session id.
    *
    * @return the session id length
    */
    public int getSessionIdLength()
        {
        return m_cchSessionId;
        }

    /**
    * Construct a HttpSessionModel for the specified sId.
    *
    * @param session  the HttpSession
    * @param sId      id of session to instantiate
    */
    protected abstract AbstractHttpSessionModel instantiateModel(HttpSession session, String sId);

    /**
    * Get a model that is owned by this thread.
    *
    * @param sId   session id
    *
    * @return model corresponding to the id if the model is owned by this
    * thread; throws IllegalStateException otherwise
    */
    protected AbstractHttpSessionModel getOwnedModel(String sId)
        {
        AbstractHttpSessionModel model = (AbstractHttpSessionModel)
                getOwnedCache().get(sId);
        if (model == null || !model.isOwnedByThisThread())
            {
            throw new IllegalStateException("attempt to get session " + sId + " when it was not owned");
            }
        return model;
        }

    /**
    * Find the model corresponding to the specified session id in the owned,
    * local and cluster caches.
    *
    * @param sId   session id to be retrieved
    *
    * @return model corresponding to the id if found; null otherwise
    */
    protected AbstractHttpSessionModel getModel(String sId)
        {
        // first see if it's owned
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) getOwnedCache().get(sId);
        if (model == null)
            {
            // maybe it's in the local cache
            NamedCache cache = getLocalCache();
            // The local cache exists only with a distribution controller.
            if (cache != null)
                {
                model = (AbstractHttpSessionModel) cache.get(sId);
                }
            }

        if (model == null)
            {
            // it isn't local: look it up in the cluster
            model = (AbstractHttpSessionModel) getClusterCache().get(sId);
            }

        return model;
        }

    /**
    * Put an entry into a Map using putAll, so that no previous value is
    * returned.
    */
    protected static void putBlind(Map map, Object oKey, Object oValue)
        {
        Map mapPut = new LiteMap();
        mapPut.put(oKey, oValue);
        map.putAll(mapPut);
        }

    /**
    * Remove an entry via the key set, so that no previous value is
    * returned; a null map is ignored.
    */
    protected static void removeBlind(Map map, Object oKey)
        {
        if (map != null)
            {
            map.keySet().remove(oKey);
            }
        }

    /**
    * Release a cache, ignoring all exceptions.
    *
    * @param cache cache to release
    */
    public void releaseCache(NamedCache cache)
        {
        if (cache != null)
            {
            try
                {
                cache.release();
                }
            catch (Exception ignored) {}
            }
        }

    /**
    * Get the average lifetime, in seconds, of the destroyed models.
    */
    public int getAverageModelLifetime()
        {
        int cDeaths = m_cModelDeaths;
        // Integer division: 250 seconds over 3 deaths gives 83.
        return cDeaths == 0 ? 0 : m_cModelSeconds / cDeaths;
        }

    /**
    * Get the average size of the updates.
    */
    public int getAverageModelSize()
        {
        int cUpdates = m_cModelUpdates;
        // Integer division: 10 000 bytes over 3 updates gives 3333.
        return cUpdates == 0 ? 0 : (int) (m_cbModelTotalSize / cUpdates);
        }

    /**
    * Get the maximum size of the updates.
    */
    public int getMaxModelSize()
        {
        int cUpdates = m_cModelUpdates;
        // Before any update, the max and min fields still hold their reset values (0 and
        // Integer.MAX_VALUE), so zero is reported instead.
        return cUpdates == 0 ? 0 : m_cbModelMaxSize;
        }

    /**
    * Get the minimum size of the updates.
    */
    public int getMinModelSize()
        {
        int cUpdates = m_cModelUpdates;
        return cUpdates == 0 ? 0 : m_cbModelMinSize;
        }

    /**
    * Get the total number of deaths accounted for by this collection.
    */
    public int getModelDeaths()
        {
        return m_cModelDeaths;
        }

    /**
    * Get the total number of model updates by this collection.
    */
    public int getModelUpdates()
        {
        return m_cModelUpdates;
        }

    /**
    * Reset model statistics.
    */
    public void resetStatistics()
        {
        m_cModelDeaths   = 0;
        m_cModelUpdates  = 0;
        m_cModelSeconds  = 0;
        m_cbModelMaxSize = 0;
        // Starting at Integer.MAX_VALUE makes the first update the minimum.
        m_cbModelMinSize = Integer.MAX_VALUE;
        m_cbModelTotalSize = 0;
        }

    /**
    * Account for the specified model update.
    *
    * @param cb update size in bytes
    */
    protected void onModelUpdate(int cb)
        {
        if (cb > m_cbModelMaxSize)
            {
            m_cbModelMaxSize = cb;
            }
        if (cb < m_cbModelMinSize)
            {
            m_cbModelMinSize = cb;
            }
        // The total is a long, so it can exceed the int range while the update count stays an int.
        m_cbModelTotalSize += cb;
        ++m_cModelUpdates;
        }


    // ----- inner class: LocalController -----------------------------------

    /**
    * Local SessionDistributionController to use with the collection to turn
    * the feature off while enabling the sticky session semantics.
    */
    public static class LocalController
            implements SessionDistributionController
        {
        /**
        * {@inheritDoc}
        */
        public void init(HttpSessionCollection collection)
            {
            }

        /**
        * {@inheritDoc}
        */
        public boolean isSessionDistributed(HttpSessionModel model)
            {
            // Every session is kept local to the member that holds it.
            return false;
            }

        /**
        * {@inheritDoc}
        */
        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sName)
            {
            return false;
            }
        }


    // ----- inner class: DistributedController -----------------------------

    /**
    * Fully Distributed SessionDistributionController to use with the collection
    * to specify that the session attributes should be distributed.
    */
    public static class DistributedController
            implements SessionDistributionController
        {
        /**
        * {@inheritDoc}
        */
        public void init(HttpSessionCollection collection)
            {
            }

        /**
        * {@inheritDoc}
        */
        public boolean isSessionDistributed(HttpSessionModel model)
            {
            return true;
            }

        /**
        * {@inheritDoc}
        */
        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sName)
            {
            return true;
            }
        }


    // ----- inner class: HybridController ----------------------------------

    /**
    * Hybrid SessionDistributionController is an SessionDistributionController
    * to use with the collection to specify that some attributes of the
    * session are local and some are distributed. This controller considers
    * distributed any attribute that is either not present in the attribute
    * map, or its value is null or Serializable.
    */
    public static class HybridController
            implements SessionDistributionController
        {
        /**
        * {@inheritDoc}
        */
        public void init(HttpSessionCollection collection)
            {
            }

        /**
        * {@inheritDoc}
        */
        public boolean isSessionDistributed(HttpSessionModel model)
            {
            return true; // distributed session
            }

        /**
        * {@inheritDoc}
        */
        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sName)
            {
            // The attribute map holds AttributeHolder wrappers, so the decision looks at the
            // wrapped value.
            AbstractHttpSessionModel.AttributeHolder holder = (AbstractHttpSessionModel.AttributeHolder)
                ((AbstractHttpSessionModel) model).getAttributeMap().get(sName);
            if (holder == null)
                {
                // the attribute has not been defined yet and is assumed to be
                // distributable
                return true;
                }

            Object oValue = holder.getInternalValue();
            // A null value is always distributed, and so is any value whose class implements
            // Serializable.
            if ((oValue == null) || (oValue instanceof Serializable))
                {
                return true;
                }
            else
                {
                // non-null, non-serializable object has been put to the model
                // log the fact (once per class) and
                // do not distribute this attribute
                String sClass = oValue.getClass().getName();
                Set setLocalClassNames = s_setLocalClassNames;
                // The contains check outside the lock keeps the common already-reported case off
                // the monitor. Inside the lock, add() returning false stops a second thread from
                // logging the same class.
                if (!setLocalClassNames.contains(sClass))
                    {
                    synchronized (setLocalClassNames)
                        {
                        if (setLocalClassNames.add(sClass))
                            {
                            CacheFactory.log("The session attribute with name \"" + sName +
                                "\" of type \"" + sClass +
                                "\" does not implement Serializable; " +
                                "this attribute will be kept local and future " +
                                "messages for this class will not be reported", CacheFactory.LOG_INFO);
                            }
                        }
                    }
                // The attribute stays local even when its class was reported earlier; only the log
                // message is skipped.
                return false;
                }
            }

        ////////////////////////////////////////////////////////////////////////
        ///////// MEMBERS //////////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////


        /**
        * Names of the non-serializable attribute classes that have already
        * been reported. Synchronize on the Set to modify it.
        */
        private static Set s_setLocalClassNames = new SegmentedHashSet();
        }


    // ----- inner class: ApplicationScopeController ------------------------

    /**
    * Application Scope Controller is used for separating attributes from different
    * web applications using shared sessions.
    */
    public static class ApplicationScopeController implements AttributeScopeController
        {
        /**
        * Initialize the application scope controller.
        *
        * @param sApplication  application name
        */
        public void init(String sApplication)
            {
            m_sApplication = sApplication;
            }

        /**
        * {@inheritDoc}
        */
        public String qualifyAttributeName(String sAttribute)
            {
            String sApplication = m_sApplication;
            // An empty application name or attribute name is left unqualified. Otherwise "shop"
            // and "cart" become "shop:cart".
            if (sApplication == null || sApplication.length() == 0 ||
                    sAttribute == null || sAttribute.length() == 0)
                {
                return sAttribute;
                }
            return sApplication + ':' + sAttribute;
            }

        /**
        * {@inheritDoc}
        */
        public String extractAttributeName(String sAttribute)
            {
            String sApplication = m_sApplication;
            if (sApplication == null || sApplication.length() == 0 ||
                    sAttribute == null)
                {
                return sAttribute;
                }
            // Only the first colon separates the prefix, so "shop:a:b" yields "a:b". A name
            // without a colon is unscoped and stays visible to every application.
            int ich = sAttribute.indexOf(':');
            if (ich == -1)
                {
                return sAttribute;
                }
            // A prefix from another application hides the attribute: with application "shop",
            // "admin:x" yields null.
            return sApplication.equals(sAttribute.substring(0, ich))
                    ? sAttribute.substring(ich + 1)
                    : null; // not visible
            }


        ///////////////// MEMBERS ///////////////////////////////////

        /**
        * Application name.
        */
        private String m_sApplication;
        }


    // ----- inner class: GlobalScopeController -----------------------------

    /**
    * Global Scope Controller is used for corresponding to the default
    * global scope of attributes (same as no scope controller installed).
    */
    public static class GlobalScopeController implements AttributeScopeController
        {
        /**
        * {@inheritDoc}
        */
        public void init(String sApplication)
            {
            }

        /**
        * {@inheritDoc}
        */
        public String qualifyAttributeName(String sAttribute)
            {
            return sAttribute;
            }

        /**
        * {@inheritDoc}
        */
        public String extractAttributeName(String sAttribute)
            {
            return sAttribute;
            }
        }


    // ----- inner class: ExitAgent ----------------------------------------

    /**
    * Invocable that runs the local ExitTask for a session id, if any; the
    * result tells whether the session is stuck on the executing member.
    */
    public static class ExitAgent
            extends AbstractInvocable
            implements ExternalizableLite
        {
        // ----- Constructor ------------------------------------------------

        /**
        * Default constructor (necessary for ExternalizableLite).
        */
        public ExitAgent()
            {
            }

        /**
        * Construct a new ExitAgent for the specified session id.
        *
        * @param sId the session id to release
        */
        public ExitAgent(String sId)
            {
            m_sId = sId;
            }


        // ----- Invocable methods ------------------------------------------

        public void run()
            {
            // Runs on each receiving member against that member's most recently constructed
            // collection. A member without sticky caches, or without a task for this id, answers
            // FALSE.
            NamedCache cache = getCollection().getStickyExitTaskCache();
            Invocable  task  = cache == null ? null : (Invocable) cache.get(m_sId);

            if (task == null)
                {
                setResult(Boolean.FALSE);
                }
            else
                {
                task.run();
                // The answer is the ExitTask's result: TRUE when the session was held by this
                // member.
                setResult(task.getResult());
                }
            }


        // ----- ExternalizableLite interface -------------------------------

        public void readExternal(DataInput stream) throws IOException
            {
            // The field order must match writeExternal: the id first, then the result flag.
            m_sId = stream.readUTF();
            setResult(stream.readBoolean());
            }

        public void writeExternal(DataOutput stream) throws IOException
            {
            stream.writeUTF(m_sId);
            stream.writeBoolean(getResult() == Boolean.TRUE);
            }


        // ----- data members -----------------------------------------------

        private String m_sId;
        }


    // ----- inner class: ExitObserver --------------------------------------

    /**
    * InvocationObserver to notify the ExitAgent requester when the task is
    * complete.
    */
    public static class ExitObserver
            implements InvocationObserver
        {
        // ----- InvocationObserver interface -------------------------------

        /**
        * {@inheritDoc}
        */
        public void memberCompleted(Member member, Object oResult)
            {
            // A member answering TRUE held the session, so the requester stops waiting for the
            // others and retries the lock.
            if (oResult instanceof Boolean &&
                ((Boolean) oResult).booleanValue())
                {
                setDone(true);
                }
            }

        /**
        * {@inheritDoc}
        */
        public void memberFailed(Member member, Throwable eFailure)
            {
            // ignored
            }

        /**
        * {@inheritDoc}
        */
        public void memberLeft(Member member)
            {
            // ignored
            }

        /**
        * {@inheritDoc}
        */
        public void invocationCompleted()
            {
            // Otherwise the wait ends when every member has finished. Failed and departed members
            // count as finished, because their callbacks are ignored.
            setDone(true);
            }


        // ----- ExitObserver methods ---------------------------------------

        /**
        * Determines if the invocation has completed.
        *
        * @return true iff the invocation has completed and there are no
        *              interesting responses, or there is an interesting
        *              response
        */
        public boolean isDone()
            {
            return m_fDone;
            }

        /**
        * Set the done flag. If this flag transitions, then the observer's
        * monitor must be notified.
        *
        * @param fDone true iff the invocation service has determined that
        *              the request has completed, or if there is no point
        *              in waiting for further responses
        */
        protected synchronized void setDone(boolean fDone)
            {
            // Only a real change notifies. The waiter holds this monitor while it checks isDone,
            // so no notification is lost.
            if (m_fDone != fDone)
                {
                m_fDone = fDone;
                notifyAll();
                }
            }


        // ----- data members -----------------------------------------------

        /**
        * The indicating flag.
        */
        private boolean m_fDone;
        }


    // ----- inner class: ExitTask -----------------------------------------

    /**
    * Invocable task that releases the calling collection's sessionId.
    */
    public static class ExitTask
            implements Invocable
        {
        // ----- Constructor ------------------------------------------------

        /**
        * Construct an ExitTask for the specified session id.
        *
        * @param sId the session id to release
        */
        public ExitTask(String sId)
            {
            m_sId = sId;
            }


        // ----- Invocable methods ------------------------------------------

        /**
        * {@inheritDoc}
        */
        public void init(InvocationService service)
            {
            // ExitAgent runs this task in place through run() and getResult(); initialising it
            // through a service is rejected.
            throw new UnsupportedOperationException();
            }

        /**
        * {@inheritDoc}
        */
        public Object getResult()
            {
            return Boolean.valueOf(m_fResult);
            }

        /**
        * {@inheritDoc}
        */
        public void run()
            {
            // Does not wait for the owned-cache lock, so a busy session is reported as stuck.
            m_fResult = getCollection().releaseStuckSession(m_sId, false);
            }


        // ----- Data members -----------------------------------------------

        private String m_sId;
        private boolean m_fResult;
        }


    // ----- data members -------------------------------------------------

    /**
    * The session lifecycle listeners (objects implementing the
    * javax.servlet.http.HttpSessionListener interface).
    */
    private Listeners m_listenersLifecycle = new Listeners();

    /**
    * The session attribute listeners (objects implementing the
    * javax.servlet.http.HttpSessionAttributeListener interface).
    */
    private Listeners m_listenersAttributes = new Listeners();

    /**
    * Cluster to use for current time queries.
    */
    private Cluster m_cluster;

    /**
    * If true, use local time, not cluster time.
    */
    private boolean m_fLocalTime;

    /**
    * If true, then every active session is actively "claimed" to the
    * server, until the session is released.
    */
    private boolean m_fOwnershipSticky = false;

    /**
    * If sessions are sticky, then there is a cache (possibly null) that
    * has entrySet of active session ids in this collection.
    */
    private NamedCache m_cacheStuckHere;

    /**
    * If sessions are sticky, then there is a cache (possibly null) that
    * has ExitTasks for active session ids in this collection.
    */
    private NamedCache m_cacheStickyExitTask;

    /**
    * If sessions use locking, then there is a cache (possibly null) that
    * has application locking information for each currently locked session.
    */
    private NamedCache m_cacheAppControl;

    /**
    * If sessions are sticky, then there is an invocation service which
    * manages the ownership of and contention for those sessions.
    */
    private InvocationService m_serviceOwnershipManagement;

    /**
    * The cache of active sessions.
    */
    private NamedCache m_cacheActive = new WrapperNamedCache(new SegmentedConcurrentMap(), "active-sessions");

    /**
    * The Owned Cache contains the session models that are owned by this JVM.
    */
    private NamedCache m_cacheOwned =
        new WrapperNamedCache(new SegmentedConcurrentMap(), "owned-session-models");

    /**
    * The cluster-wide map that has the HttpSessionModels.
    */
    private NamedCache m_cacheCluster;

    /**
    * A map that contains death certificates, preserving session ids that have
    * been destroyed.
    */
    private NamedCache m_cacheDeathCerts;

    /**
    * If the attributes are subject to distribution control, this member
    * field is set to the SessionDistributionController instance, ELSE it
    * is null.
    */
    private SessionDistributionController m_distcontroller;

    /**
    * If the application uses a shared session cache and attribute scopes,
    * this member field is set to the AttributeScopeController instance, ELSE
    * it is null.
    */
    private AttributeScopeController m_scopecontroller;

    /**
    * The local session cache, used when a SessionDistributionController is
    * installed with sticky sessions.
    */
    private NamedCache m_cacheLocal;

    /**
    * If non-cluster-safe attributes are preserved while the sticky sessions
    * optimization is turned on, this member field holds the local
    * attributes cache.
    */
    private NamedCache m_cacheLocalAttributes;

    /**
    * This is a flag to control whether attributes that are not cluster-safe
    * can be kept in a local storage ensuring that they would remain on this
    * server (and its JVM) if this JVM does not go down during the session
    * life.
    */
    private boolean m_fAllowLocalAttributes = false;

    /**
    * Random number generator for session ids.
    */
    private Random m_rnd;

    /**
    * Per-HttpSession default inactive lifetime, in seconds.
    * See getDefaultMaxInactiveInterval() JavaDoc.
    */
    private int m_cMaxInactiveSeconds = 1800; // 30 minutes

    /**
    * Session ID length, in characters.
    * See getSessionIdLength() JavaDoc.
    */
    private int m_cchSessionId = 12;

    /**
    * If true, sessions are locked cluster-wide by the owning member.
    */
    private boolean m_fMemberLocking = false;

    /**
    * If true, the underlying models will be locking on the application
    * ("web app").
    */
    private boolean m_fAppLocking = false;

    /**
    * If true, only one thread at a time may use a session.
    */
    private boolean m_fThreadLocking = false;

    /**
    * If true, then the Reaper daemon assumes that the local storage holds
    * the models to be reaped, in other words, that the reaping is being
    * routed exclusively to the locally owned "Session" partitions.
    */
    private boolean m_fAssumeLocality = true;

    /**
    * If true, then we are forced to Strict accordance with the Servlet
    * specification.
    */
    private boolean m_fStrict = true;

    private int m_cModelDeaths;
    private int m_cModelUpdates;
    private int m_cModelSeconds;
    private int m_cbModelMaxSize;
    private int m_cbModelMinSize = Integer.MAX_VALUE;
    private long m_cbModelTotalSize;
    /**
     * Counted as tries in the sticky and application lock loops, and as seconds for the plain
     * cluster lock. setConfig applies the system-property override.
     */
    private int  m_cLockTimeoutSeconds = 300;

    private XmlElement m_xmlConfig;

    /** the singleton AbstractHttpSessionCollection */
    private static AbstractHttpSessionCollection s_collection;

    /**
     * Static, so the non-partitioned warning appears once for all collections.
     */
    private static boolean s_fWarnNotDistService;
    }
