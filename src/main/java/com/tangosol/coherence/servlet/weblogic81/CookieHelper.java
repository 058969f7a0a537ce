package com.tangosol.coherence.servlet.weblogic81;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.Member;
import com.tangosol.net.MemberEvent;
import com.tangosol.net.MemberListener;
import com.tangosol.net.NamedCache;
import com.tangosol.net.cache.LocalCache;
import com.tangosol.util.AbstractMapListener;
import com.tangosol.util.MapEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import weblogic.rjvm.LocalRJVM;

/**
 * CookieHelper is a SessionHelper designed to be used to work with the
 * built-in Weblogic session cookie mechanism. It depends upon Weblogic's
 * JVMID functionality to provide a cluster wide unique identifier for use
 * in the session cookie.
 *
 * The conditional suffix identifies both the original instance and a close
 * substitute (backup) in case the original one fails.  If it fails, the
 * mapping is stored in order to direct the client (after refresh) to the
 * new "substitute" to keep the session sticky.
 */
public class CookieHelper
        extends SessionHelper
    {
    // ----- constructors --------------------------------------------------

    /**
     * Construct the a SessionHelper for the given servlet context.
     *
     * @param factory     the Factory that manages this SessionHelper
     * @param ctxServlet  the ServletContext for which this SessionHelper will
     *                    work with
     */
    public CookieHelper(Factory factory, ServletContext ctxServlet)
        {
        super(factory, ctxServlet);
        }

    /**
     * Perform custom configure work.
     */
    protected void configure(int nVersionMajor, int nVersionMinor)
        {
        super.configure(nVersionMajor, nVersionMinor);

        // listen for changes to the configuration cache so that we can
        // determine who our peers are
        NamedCache     cache   = getConfigurationCache();
        CacheService   service = cache.getCacheService();

        // The local entry is put before the map listener is added, so that insert is not seen by
        // the listener. configureAffinitySuffix is called directly below to cover it.
        m_listener = new ConfigListener();
        // The key is the local Member and the value is the JVMID hash string, which is null if
        // getJVMID failed.
        cache.put(service.getCluster().getLocalMember(), getJVMID());
        cache.addMapListener(m_listener);
        // The map listener reacts to new entries, while the member listener reacts to departures.
        service.addMemberListener(m_listener);

        configureAffinitySuffix();
        }

    /**
     * Terminate the local application.
     */
    protected void shutdown()
        {
        // Every teardown failure is swallowed so that super.shutdown always runs.
        try
            {
            NamedCache   cache   = getConfigurationCache();
            CacheService service = cache.getCacheService();

            cache.removeMapListener(m_listener);
            service.removeMemberListener(m_listener);
            m_listener = null;

            m_cacheFailover.clear();
            }
        catch (Throwable e) {}

        super.shutdown();
        }


    // ----- SessionHelper methods -----------------------------------------

    /**
     * Wrap the request so that the session id that the container decoded
     * from the URL is taken without its affinity suffix as well.
     *
     * @param req   the original request
     * @param resp  the response of the request
     *
     * @return the wrapped request
     */
    public ServletRequest wrapServletRequest(ServletRequest req, ServletResponse resp)
        {
        // The wrapper applies only with default decoding. It strips everything from the first '!',
        // so "abc!11!22" becomes "abc", and a null id stays null.
        if (req instanceof HttpServletRequest && isUseDefaultSessionIdDecoding())
            {
            req = new HttpServletRequestWrapper((HttpServletRequest) req)
                {
                public String getRequestedSessionId()
                    {
                    String sId = super.getRequestedSessionId();
                    int    of  = sId == null ? -1 : sId.indexOf('!');
                    return of < 0 ? sId : sId.substring(0, of);
                    }
                };
            }
        return super.wrapServletRequest(req, resp);
        }

    /**
     * Decode the cookie to extract the Session Id. Record any disparity
     * between the session and the affinity suffix for the given request.
     *
     * @param req the request
     *
     * @return the session id
     */
    public String decodeCookie(HttpServletRequest req)
        {
        String sSessionId = super.decodeCookie(req);
        if (sSessionId != null)
            {
            // The suffix begins at the first '!' and includes it, so it can be compared with
            // getAffinitySuffix. For example, "abc!11!22" gives the id "abc" and the suffix
            // "!11!22".
            int ofJVMID = sSessionId.indexOf('!');
            if (ofJVMID >= 0)
                {
                String sServerSuffix  = getAffinitySuffix();
                String sSessionSuffix = sSessionId.substring(ofJVMID);

                sSessionId = sSessionId.substring(0, ofJVMID);

                // Any difference counts as a failover, including only a changed buddy after a
                // membership change. The entry is keyed by the bare id.
                if (!sSessionSuffix.equals(sServerSuffix))
                    {
                    // an affinity failover has occured; store the original
                    // suffix so that we know to re-build a new suffix (even
                    // if the new and old affinity are the same)
                    m_cacheFailover.put(sSessionId, sSessionSuffix);
                    }
                }
            }

        return sSessionId;
        }

    /**
     * Encode the cookie with the session id. If an affinity failover has
     * occured then create a new and different affinity suffix to go with the
     * (already) new session id.
     *
     * @param req  the request responsible for the given answer
     * @param resp the response from which to extract the cookie
     * @param sId  the session Id
     * @param fNew  true if session is new
     */
    public void encodeCookie(HttpServletRequest req, HttpServletResponse resp,
            String sId, boolean fNew)
        {
        // A failover entry is consumed once, forcing the cookie to be rewritten with the current
        // suffix. m_cacheFailover holds 128 units, so a pending entry pushed out of it leaves fNew
        // as it was passed.
        if (m_cacheFailover.remove(sId) != null)
            {
            // an affinity failover has occured
            fNew = true;
            }

        super.encodeCookie(req, resp, sId + getAffinitySuffix(), fNew);
        }

    /**
     * Decode the URL to extract the Session Id.
     *
     * @param request  the request
     *
     * @return the session id
     *
     * @exception UnsupportedOperationException  subclasses may not support
     *                URL encoding
     */
    public String decodeUrl(HttpServletRequest request)
        {
        String sSessionId = super.decodeUrl(request);
        if (sSessionId != null)
            {
            // Unlike decodeCookie, this strips the suffix but records no failover.
            int ofSeparator = sSessionId.indexOf('!');
            if (ofSeparator >= 0)
                {
                sSessionId = sSessionId.substring(0, ofSeparator);
                }
            }

        return sSessionId;
        }

    /**
     * Append the Coherence Session ID to the end of the specified URL.
     *
     * @param sUrl  the base URL to carry the session id
     * @param sId   the value to append to the URL
     *
     * @exception UnsupportedOperationException  subclasses may not support
     *                URL encoding
     */
    protected String encodeUrl(String sUrl, String sId)
        {
        return super.encodeUrl(sUrl, sId + getAffinitySuffix());
        }

    /**
     * Scan the configuration map (contains JVMIDs) to identify the set of
     * available peer members and another available member to act as a
     * "conditional suffix".  The conditional suffix identifies both the
     * original server and another alternative server in case the original
     * one fails.  If it fails, the mapping is kept in order to direct the
     * client (after refresh) to the new "substitute" to keep the session
     * sticky.
     */
    protected synchronized void configureAffinitySuffix()
        {
        // A null JVMID yields the suffix "!null".
        String         sSuffix = "!" + getJVMID();
        List    listJVMID = new ArrayList();
        int            ixBuddy = 0;

        // traverse all the Members that have recorded JVMID information
        try
            {
            NamedCache     cache    = getConfigurationCache();
            CacheService   service  = cache.getCacheService();
            Member       memberThis = service.getCluster().getLocalMember();
            Member       memberSenior = service.getInfo().getOldestMember();
            // Only the oldest member prunes entries, so stale keys are removed by a single member.
            boolean        fValidate = memberThis.equals(memberSenior);

            for (Iterator iter = cache.keySet().iterator(); iter.hasNext();)
                {
                Object oKey = iter.next();
                if (oKey instanceof Member)
                    {
                    Member member = (Member) oKey;

                    // An entry whose member has left the service is removed and contributes no
                    // JVMID.
                    if (fValidate && !service.getInfo().getServiceMembers().contains(member))
                        {
                        iter.remove();
                        continue;
                        }

                    if (member.equals(memberThis))
                        {
                        // the list needs to be built without knowledge of who
                        // "this" member is, so we will record an index from
                        // the list of others and then build the list with all
                        // of them, and finally select the "before or after"
                        // JVMID after the whole list has been built
                        ixBuddy = listJVMID.size();
                        }
                    else
                        {
                        // The stored value may be null, which gives "!null" in the suffix.
                        listJVMID.add(cache.get(member));
                        }
                    }
                }
            }
        catch (Throwable e)
            {
            // connection closed exception, or other access problems
            }

        int cOthers = listJVMID.size();

        // select an alternative from the list of other members in the
        // cluster, based on the position of this member
        if (cOthers > 0)
            {
            if (ixBuddy >= cOthers)
                {
                ixBuddy = 0;
                }

            sSuffix += "!" + listJVMID.get(ixBuddy);
            }

        // The suffix is reassigned and logged, at level 4, only when it changes.
        if (!equals(sSuffix, m_sAffinitySuffix))
            {
            CacheFactory.log("Configured affinity suffix: " +
                    sSuffix, 4);
            m_sAffinitySuffix = sSuffix;
            }
        }

    /**
     * Obtain the conditional Coherence Session ID suffix to be appended to
     * the end of the session ID (either a cookie or something that will be
     * appended to a URL).
     *
     * @return the session ID suffix for this member
     */
    public String getAffinitySuffix()
        {
        return m_sAffinitySuffix;
        }

    /**
     * Retrieve an identifier derived from the JVMID of the underlying
     * Weblogic JVM.
     *
     * @return the hash code of the local JVMID as a string, or null if it
     *         could not be obtained
     */
    public static String getJVMID()
        {
        try
            {
            // Any failure, including running outside WebLogic, yields null. Only the hash code is
            // published, so two JVMs may share a value.
            Object oJVMID = LocalRJVM.getLocalRJVM().getID();
            // don't leak the actual JVMID
            return String.valueOf(oJVMID.hashCode());
            }
        catch (Throwable e)
            {
            return null;
            }
        }


    // ----- inner classes -------------------------------------------------

    /**
     * The ConfigListener monitors members joining and leaving in order to
     * create and maintain information about who these peer web-members are.
     *
     * We also listen to a peer join/leave in order to rebuild the JVM
     * conditional suffix (which maintains session sticky information).
     *
     */
    public class ConfigListener
            extends AbstractMapListener
            implements MemberListener
        {
        // ----- MapListener interface -------------------------------------

        /**
         * {@inheritDoc}
         */
        public void entryInserted(MapEvent evt)
            {
            // when we hear about a new member of the config cache, building
            // our session cookie conditional suffix...which means at the very
            // least that we need a reference to at least one alternate member
            // to act as a fallback context
            configureAffinitySuffix();
            }


        // ----- MemberListener interface ----------------------------------

        /**
         * {@inheritDoc}
         */
        public void memberJoined(MemberEvent evt)
            {
            // NOP this will be picked up by the entry addition that will
            // naturally come after the member has joined
            }

        /**
         * {@inheritDoc}
         */
        public void memberLeaving(MemberEvent evt)
            {
            }

        /**
         * {@inheritDoc}
         */
        public void memberLeft(MemberEvent evt)
            {
            // Only other members' departures rebuild the suffix.
            if (!evt.isLocal())
                {
                // a member has departed...we only want to do this if the
                // member is someone other than the local member
                configureAffinitySuffix();
                }
            }
        }


    // ----- data members --------------------------------------------------

    /**
     * Configuration cache listener.
     */
    private ConfigListener m_listener;

    /**
     * Sticky Session "failover" information.
     */
    private LocalCache m_cacheFailover = new LocalCache(128);

    /**
     * Value of a suffix to distinguish this member.
     */
    private String m_sAffinitySuffix;
    }
