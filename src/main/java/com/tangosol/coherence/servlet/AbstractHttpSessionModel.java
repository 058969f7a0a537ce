package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.api23.HttpSessionBindingEvent;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.WrapperDataOutputStream;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.net.internal.SessionOptimisticPut;
import com.tangosol.net.internal.SessionUpdateTimestamp;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.ChainedMap;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Listeners;
import com.tangosol.util.SegmentedHashMap;
import com.tangosol.util.WrapperException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.util.ConcurrentModificationException;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

/**
* The base class HttpSessionModel implementation.
*
* Setting the tangosol.coherence.servlet.lock.nolocking system property
* (CONFIG_NO_LOCKING) to 'true' disables the locking applied by the
* optimistic put of the session model.
*/
public abstract class      AbstractHttpSessionModel
        extends    Base
        implements HttpSessionModel, Externalizable, ExternalizableLite
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor; this constructor is required in order for this
    * class to be properly serialized.
    */
    public AbstractHttpSessionModel()
        {
        }

    /**
    * Construct a new HttpSession model by which an HttpSession may be
    * managed.
    *
    * @param coll      the HttpSessionCollection
    * @param session   an HttpSession
    * @param sId       the HttpSession identifier
    */
    public AbstractHttpSessionModel(AbstractHttpSessionCollection coll, HttpSession session, String sId)
        {
        // these attributes may only be set during initialization
        long ldt = coll.getCurrentTime();
        // These fields get their starting state only here. A later readExternal refuses a model
        // whose id is already set.
        m_sId                 = sId;
        m_fNew                = true;
        m_fValid              = true;
        // A new model starts modified, so its first flush always stores it.
        m_fModified           = true;
        // A session starts local whenever a distribution controller exists, and flush() may
        // promote it later.
        m_fLocal              = coll.getDistributionController() != null;
        m_ldtCreationTime     = ldt;
        m_ldtLastAccessedTime = ldt;
        // a last flushed time of 0 indicates that the model has not been flushed yet
        m_ldtLastFlushedTime  = 0L;
        m_cMaxInactiveSeconds = coll.getDefaultMaxInactiveInterval();

        setCollection(coll);
        setHttpSession(session);
        }

    // ----- HttpSession interface ------------------------------------------

    /**
    * {@inheritDoc}
    */
    public Object getAttribute(String sName)
        {
        checkActive();

        sName = qualifyAttributeName(sName);

        AttributeHolder holder = (AttributeHolder) getAttributeMap().get(sName);
        return holder == null ? null : holder.getValue();
        }

    /**
    * {@inheritDoc}
    */
    public String[] getAttributeNameArray()
        {
        checkActive();

        // Passing the zero-length array makes toArray allocate a new String array. That new array
        // is what extractAttributeNames may overwrite in place.
        String[] asName = (String[]) getAttributeMap().keySet().toArray(STRING_ARRAY);
        return extractAttributeNames(asName);
        }

    /**
    * {@inheritDoc}
    */
    public long getCreationTime()
        {
        checkValid();

        return m_ldtCreationTime;
        }

    /**
    * {@inheritDoc}
    */
    public String getId()
        {
        return m_sId;
        }

    /**
    * {@inheritDoc}
    */
    public long getLastAccessedTime()
        {
        checkValid();

        return m_ldtLastAccessedTime;
        }

    /**
    * {@inheritDoc}
    */
    public int getMaxInactiveInterval()
        {
        checkValid();

        return m_cMaxInactiveSeconds;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isExpired()
        {
        checkValid();

        int cMaxSeconds = getMaxInactiveInterval();
        // A negative interval means the session never expires.
        if (cMaxSeconds < 0)
            {
            return false;
            }

        long ldtAccessed = getLastAccessedTime();
        // The long multiplier prevents int overflow. For example, 1800 s gives 1,800,000 ms. A
        // session counts as expired only strictly after that point, not at it.
        long ldtExpires  = ldtAccessed + cMaxSeconds * 1000L;
        long ldtCurrent  = getCollection().getCurrentTime();
        return ldtExpires < ldtCurrent;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isNew()
        {
        checkValid();

        return m_fNew;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isUsable()
        {
        return m_collection != null;
        }

    /**
    * {@inheritDoc}
    */
    public boolean isValid()
        {
        checkUsable();

        return m_fValid;
        }

    /**
    * {@inheritDoc}
    */
    public void removeAttribute(String sName)
        {
        // Ownership may already be held by this thread. In that case the call returns false and
        // the release in the finally block is skipped, so nested calls never drop the outer lock.
        boolean fLocked = obtainThreadOwnership();
        try
            {
            checkActive();

            sName = qualifyAttributeName(sName);

            AttributeHolder holder = (AttributeHolder) getAttributeMap().remove(sName);
            if (holder != null)
                {
                try
                    {
                    unbind(holder, false);
                    }
                finally
                    {
                    setModified(true);
                    }
                }
            }
        finally
            {
            if (fLocked)
                {
                releaseThreadOwnership();
                }
            }
        }

    /**
    * {@inheritDoc}
    */
    public void sessionReturned()
        {
        boolean fLocked = obtainThreadOwnership();
        try
            {
            checkValid();
            m_fNew = false;
            }
        finally
            {
            if (fLocked)
                {
                releaseThreadOwnership();
                }
            }
        }

    /**
    * {@inheritDoc}
    */
    public void setAttribute(String sName, Object oValue)
        {
        boolean fLocked = obtainThreadOwnership();
        try
            {
            checkActive();
            // Null values are rejected by assertion and are never stored. Callers remove
            // attributes through removeAttribute instead.
            azzert(oValue != null);

            // The Serializable requirement applies only when everything must be distributable.
            // With local attributes allowed, such a value can later fall back to local storage
            // during flush.
            if (!getCollection().isAllowLocalAttributes() && !(oValue instanceof Serializable))
                {
                throw new IllegalArgumentException("session attribute for name \"" + sName
                        + "\" does not implement Serializable; class:\n" + toString(oValue.getClass()));
                }

            sName = qualifyAttributeName(sName);

            Map             mapAttr    = getAttributeMap();
            AttributeHolder holderOrig = (AttributeHolder) mapAttr.get(sName);
            AttributeHolder holderNew  = instantiateAttributeHolder(sName, oValue);
            if (holderOrig != null)
                {
                // make sure to preserve the existing attribute location when replacing values
                holderNew.setLocal(holderOrig.isLocal());
                }
            // The new holder is put into the map before any listener runs, so binding listeners
            // reading the session see the new value.
            mapAttr.put(sName, holderNew);
            try
                {
                bind(holderOrig, holderNew);
                }
            finally
                {
                setModified(true);
                }
            }
        finally
            {
            if (fLocked)
                {
                releaseThreadOwnership();
                }
            }
        }

    /**
    * {@inheritDoc}
    */
    public void setMaxInactiveInterval(int cSeconds)
        {
        boolean fLocked = obtainThreadOwnership();
        try
            {
            checkValid();

            m_cMaxInactiveSeconds = cSeconds;
            setModified(true);
            }
        finally
            {
            if (fLocked)
                {
                releaseThreadOwnership();
                }
            }
        }

    /**
    * {@inheritDoc}
    */
    public void touch()
        {
        boolean fLocked = obtainThreadOwnership();
        try
            {
            checkValid();
            setLastAccessedTime(getCollection().getCurrentTime());
            }
        finally
            {
            if (fLocked)
                {
                releaseThreadOwnership();
                }
            }
        }

   /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "AbstractHttpSessionModel\n" + indentString(getDescription(), "  ");
        }

    // ----- internal methods -----------------------------------------------

    /**
    * Obtain the HttpSessionCollection that the session belongs to.
    *
    * @return the HttpSessionCollection
    */
    protected AbstractHttpSessionCollection getCollection()
        {
        AbstractHttpSessionCollection coll = m_collection;
        // Once discard() has cleared the collection, calls fall back to the collection returned by
        // the static lookup.
        return coll == null ? AbstractHttpSessionCollection.getCollection() : coll;
        }

    /**
    * Set the HttpSessionCollection that the session belongs to.
    *
    * @param coll     the HttpSessionCollection
    */
    protected void setCollection(AbstractHttpSessionCollection coll)
        {
        m_collection = coll;
        }

    /**
    * Obtain an HttpSession.  This method may return null.
    *
    * @return the HttpSession or null
    */
    protected HttpSession getHttpSession()
        {
        HttpSession session = m_session;
        if (session == null)
            {
            // The session is found lazily by id in the collection's active cache and remembered. A
            // miss leaves it null, which is exactly what isActive() reports as passivated.
            m_session = session = (HttpSession) getCollection().getActiveCache().get(getId());
            }
        return session;
        }

    /**
    * Set the HttpSession.  This method may be called with null to clear the
    * HttpSession.
    *
    * @param session  an HttpSession or null
    */
    protected void setHttpSession(HttpSession session)
        {
        // The active cache entry and the field are always changed together, so other models and
        // lookups by id agree on whether this session is active.
        if (session == null)
            {
            getCollection().getActiveCache().remove(getId());
            }
        else
            {
            getCollection().getActiveCache().put(getId(), session);
            }
        m_session = session;
        }

    /**
    * Set the session identifier.
    *
    * @param sId  the new session identifier
    */
    protected void setId(String sId)
        {
        m_sId = sId;
        }

    /**
    * Specify whether the session is valid.
    *
    * @param fValid  true to indicate that the session is valid; false
    *                otherwise
    */
    protected void setValid(boolean fValid)
        {
        m_fValid = fValid;
        }

    /**
    * Return this session's version.
    *
    * @return the session's version
    */
    protected int getVersion()
        {
        return m_nVersion;
        }

    /**
    * Set this session's version.
    *
    * @param nVersion  the new version value for this session
    */
    protected void setVersion(int nVersion)
        {
        // Versions are never negative, because the optimistic put uses zero and negative results
        // to signal failure.
        if (nVersion < 0)
            {
            throw new IllegalArgumentException();
            }
        m_nVersion = nVersion;
        }

    /**
    * Return true if the HttpSession is "local."  A local HttpSession is not
    * distributed beyond the local node and is not backed up.
    *
    * @return true if the HttpSession is local; false otherwise
    */
    protected boolean isLocal()
        {
        return m_fLocal;
        }

    /**
    * Make this HttpSession "distributed" if it previously was "local."
    */
    protected void makeDistributed()
        {
        // Only a previously local model drops its cached map. A distributed one keeps whatever map
        // it already built.
        if (isLocal())
            {
            // clear out the attributes; the next call to getAttributeMap()
            // will pick up the distributed cache
            m_mapAttributes = null;
            }
        m_fLocal = false;
        }

    /**
    * Obtain the Map to which the session attributes are bound.
    *
    * @return the Map of session attributes
    */
    protected Map getAttributeMap()
        {
        Map mapAttributes = m_mapAttributes;
        if (mapAttributes == null)
            {
            if (isLocal())
                {
                mapAttributes = getLocalAttributeMap();
                }
            else if (getCollection().isAllowLocalAttributes())
                {
                // chain the local and the actual maps so that both attribute
                // types can be stored in one attribute map
                Map mapLocal  = getLocalAttributeMap();
                Map mapActual = getActualAttributeMap();
                // The combined map is needed because an attribute's locality can change. The first
                // map is the local one and the second is the actual one.
                mapAttributes = new ChainedMap(mapLocal, mapActual)
                    {
                    public Object put(Object oKey, Object oValue)
                        {
                        // remove the old holder from both maps first so that the
                        // new holder is stored only in the map that matches its
                        // locality
                        Object oValueOld = remove(oKey);
                        AttributeHolder holder = (AttributeHolder) oValue;
                        // Each holder is stored only in the map that matches its current locality,
                        // so a put after setLocal() moves the attribute between the maps.
                        Map             map    = holder.isLocal() ? m_mapFirst : m_mapSecond;
                        map.put(oKey, oValue);
                        return oValueOld;
                        }
                    };
                }
            else
                {
                // without local attribute support there must be no distribution
                // controller, since everything is stored remotely
                azzert(getCollection().getDistributionController() == null, "distribution controller must enforce the local attributes support");
                // if no local attribute support, then everything can be in the same "actual" map
                mapAttributes = getActualAttributeMap();
                }
            m_mapAttributes = mapAttributes;
            }
        return mapAttributes;
        }

    /**
    * Obtain the Map to which remotely-distributable attributes must be written.
    *
    * @return the attribute Map
    */
    protected Map getActualAttributeMap()
        {
        return m_mapAttributesActual;
        }

    /**
    * Obtain the local attribute map.
    *
    * @return the local attribute map
    */
    protected Map getLocalAttributeMap()
        {
        Map mapLocal = m_mapAttributesLocal;
        if (mapLocal == null)
            {
            m_mapAttributesLocal = mapLocal = getCollection().ensureLocalAttributesCache(getId());
            }
        return mapLocal;
        }

    /**
    * Return true if the HttpSession is active otherwise return false.
    *
    * @return true if active otherwise false
    */
    protected boolean isActive()
        {
        return getHttpSession() != null;
        }

    /**
    * Return true if there may be at least one HttpSession attribute that
    * implements HttpSessionActivationListener.
    *
    * @return true indicates at least one, false indicates none
    */
    protected boolean isActivatableAttributes()
        {
        return m_fActivateAttributes;
        }

    /**
    * Set the indicator that there may be at least one HttpSession attribute
    * that implements HttpSessionActivationListener.
    *
    * @param fActivatable  true indicates at least one, false indicates none
    */
    protected void setActivatableAttributes(boolean fActivatable)
        {
        m_fActivateAttributes = fActivatable;
        }

    /**
    * Activate the HttpSession.
    *
    * @param session  the HttpSession
    */
    protected void activate(HttpSession session)
        {
        // an already active model needs no activation
        if (!isActive())
            {
            // The session is attached first so that isActive() is true and the listeners' event
            // refers to it, even if a listener later throws.
            setHttpSession(session);

            RuntimeException eUnhandled = null;
            Map              mapAttr    = getAttributeMap();

            // if there are no attributes that implement HttpSessionActivationListener,
            // then we can skip all the processing without having to get the
            // attribute values (which may be present in binary/externalized form)

            if (isActivatableAttributes() && !mapAttr.isEmpty())
                {
                boolean          fAnyListeners = false;
                HttpSessionEvent evt           = null;

                Iterator iter = mapAttr.values().iterator();
                // The indicator is only rewritten after a full pass. A strict-mode break leaves it
                // unchanged, so the next activation scans again.
                while (true)
                    {
                    if (!iter.hasNext())
                        {
                        // the indicator is only updated once all attributes were visited
                        setActivatableAttributes(fAnyListeners);
                        break;
                        }
                    AttributeHolder holder = (AttributeHolder) iter.next();
                    if (holder.isActivationListener())
                        {
                        Object oValue;
                        try
                            {
                            // pass through the AttributeHolder 'get' so that
                            // the attribute will be automatically reappraised in
                            // the (unlikely) event that it happens to be mutable
                            oValue = holder.getValue();
                            }
                        catch (WrapperException e)
                            {
                            boolean fStrict = getCollection().isStrict();
                            SessionHelper.logEventException(e, "sessionDidActivate(" + getId() + ')', !fStrict);
                            if (fStrict)
                                {
                                eUnhandled = e;
                                break;
                                }
                            // A value that cannot be read is not counted as a listener. If nothing
                            // else sets it, the indicator drops to false after the pass.
                            continue;
                            }

                        fAnyListeners = true;
                        if (evt == null)
                            {
                            evt = new HttpSessionEvent(session);
                            }
                        // An EventDeathException from a listener is swallowed and the loop moves
                        // on. In strict mode, any other RuntimeException stops the loop and is
                        // rethrown after it.
                        try
                            {
                            ((HttpSessionActivationListener) oValue).sessionDidActivate(evt);
                            }
                        catch (EventDeathException e)
                            {
                            }
                        catch (RuntimeException e)
                            {
                            boolean fStrict = getCollection().isStrict();
                            SessionHelper.logEventException(e, "sessionDidActivate(" + getId() + ')', !fStrict);
                            if (fStrict)
                                {
                                eUnhandled = e;
                                break;
                                }
                            }
                        }
                    }
                }
            if (eUnhandled != null)
                {
                // Any rethrow happens only after the session was attached, so the model stays
                // active even when activation fails in strict mode.
                throw eUnhandled;
                }
            }
        }

    /**
    * Passivate the HttpSession.
    */
    protected void passivate()
        {
        // only "active" models can get "passivated"
        if (isActive())
            {
            RuntimeException eUnhandled = null;
            Map              mapAttr    = getAttributeMap();

            // if there are no attributes that implement HttpSessionActivationListener,
            // then we can skip all the processing without having to get the
            // attribute values (which may be present in binary/externalized form)

            if (isActivatableAttributes() && !mapAttr.isEmpty())
                {
                boolean          fAnyListeners = false;
                HttpSessionEvent evt           = null;

                Iterator iter = mapAttr.values().iterator();
                while (true)
                    {
                    if (!iter.hasNext())
                        {
                        // the indicator is only updated once all attributes were visited
                        setActivatableAttributes(fAnyListeners);
                        break;
                        }
                    AttributeHolder holder = (AttributeHolder) iter.next();
                    if (holder.isActivationListener())
                        {
                        Object oValue;
                        try
                            {
                            // pass through the AttributeHolder 'get' so that
                            // the attribute will be automatically reappraised in
                            // the (unlikely) event that it happens to be mutable
                            oValue = holder.getValue();
                            }
                        catch (WrapperException e)
                            {
                            boolean fStrict = getCollection().isStrict();
                            SessionHelper.logEventException(e, "sessionWillPassivate(" + getId() + ')', !fStrict);
                            if (fStrict)
                                {
                                eUnhandled = e;
                                break;
                                }
                            continue;
                            }

                        fAnyListeners = true;
                        if (evt == null)
                            {
                            evt = new HttpSessionEvent(getHttpSession());
                            }
                        try
                            {
                            ((HttpSessionActivationListener) oValue).sessionWillPassivate(evt);
                            }
                        catch (EventDeathException e)
                            {
                            }
                        catch (RuntimeException e)
                            {
                            boolean fStrict = getCollection().isStrict();
                            SessionHelper.logEventException(e, "sessionWillPassivate(" + getId() + ')', !fStrict);
                            if (fStrict)
                                {
                                eUnhandled = e;
                                break;
                                }
                            }
                        }
                    }
                }
            // Local binding-listener attributes are unbound on passivation because they do not
            // survive it. Distributed attributes stay bound. Only the first exception is kept, and
            // it also stops this loop.
            if (getCollection().isAllowLocalAttributes())
                {
                mapAttr = getLocalAttributeMap();
                if (!mapAttr.isEmpty())
                    {
                    for (Iterator iter = mapAttr.values().iterator(); iter.hasNext(); )
                        {
                        AttributeHolder holder = (AttributeHolder) iter.next();
                        if (holder.isBindingListener() && holder.isLocal())
                            {
                            // passivating an HttpSession with local attributes unbinds
                            // them so that the listeners can clean up; distributed
                            // attributes stay in the cache past the passivation
                            try
                                {
                                unbind(holder, false);
                                }
                            catch (RuntimeException e)
                                {
                                if (eUnhandled == null)
                                    {
                                    eUnhandled = e;
                                    }
                                break;
                                }
                            }
                        }
                    }
                }
            // The session is detached even when a listener failed, and the failure is rethrown
            // only afterwards.
            setHttpSession(null);
            if (eUnhandled != null)
                {
                throw eUnhandled;
                }
            }
        }

    /**
    * Notify the attribute of its binding.
    *
    * @param holderOld  the old AttributeHolder (null if the attribute was
    *                   not previously bound)
    * @param holderNew  the new AttributeHolder
    */
    protected void bind(AttributeHolder holderOld, AttributeHolder holderNew)
        {
        try
            {
            // This can only raise the indicator. It is lowered only by a full activate or
            // passivate pass, or when the attributes are read in.
            if (holderNew.isActivationListener())
                {
                // this can only set the indicator to 'true' and thereby prevents
                // several operations involving deserialization if none of the
                // attributes implements HttpSessionActivationListener
                setActivatableAttributes(true);
                }
            
            Listeners  listeners = getCollection().getHttpSessionAttributeListeners();
            
            RuntimeException eUnhandled = null;

            boolean fBindingOld = holderOld != null && holderOld.isBindingListener();
            boolean fBindingNew = holderNew.isBindingListener();
            boolean fListeners  = !listeners.isEmpty();
            if (fBindingOld || fBindingNew || fListeners)
                {
                String sName = extractAttributeName(holderNew.getName());
                
                HttpSessionBindingEvent evtOld    = null;
                HttpSessionBindingEvent evtNew    = null;

                // The old value is told it was unbound before the new value is told it was bound.
                // In strict mode, a failure in the old value's callback skips all remaining
                // notifications.
                if (fBindingOld)
                    {
                    evtOld = new HttpSessionBindingEvent(getHttpSession(), sName, holderOld);
                    Object oOld = evtOld.getValue();
                    if (oOld instanceof HttpSessionBindingListener)
                        {
                        // notify the old value that it has been unbound
                        try
                            {
                            ((HttpSessionBindingListener) oOld).valueUnbound(evtOld);
                            }
                        catch (EventDeathException e)
                            {
                            }
                        catch (RuntimeException e)
                            {
                            boolean fStrict = getCollection().isStrict();
                            SessionHelper.logEventException(e, "HttpSessionBindingListener.valueUnbound(" + getId() + ", " + sName + ')', !fStrict);
                            if (fStrict)
                                {
                                eUnhandled = e;
                                }
                            }
                        }
                    }

                if (eUnhandled == null)
                    {
                    if (fBindingNew)
                        {
                        evtNew = new HttpSessionBindingEvent(getHttpSession(), sName, holderNew);
                        Object oNew = evtNew.getValue();
                        if (oNew instanceof HttpSessionBindingListener)
                            {
                            // notify the new value that it has been bound
                            try
                                {
                                ((HttpSessionBindingListener) oNew).valueBound(evtNew);
                                }
                            catch (EventDeathException e)
                                {
                                // An EventDeathException from valueBound ends notification at
                                // once, so the attribute listeners are not called. The finally
                                // block still records the binding.
                                return;
                                }
                            catch (RuntimeException e)
                                {
                                boolean fStrict = getCollection().isStrict();
                                SessionHelper.logEventException(e, "HttpSessionBindingListener.valueBound(" + getId() + ", " + sName + ')', !fStrict);
                                if (fStrict)
                                    {
                                    eUnhandled = e;
                                    }
                                }
                            }
                        }
    
                    if (eUnhandled == null)
                        {
                        if (fListeners)
                            {
                            boolean fAdded = holderOld == null;
                            String sAction;
                            HttpSessionBindingEvent evt;
                            if (fAdded)
                                {
                                sAction = "attributeAdded";
                                // An added attribute is reported with the new holder, while a
                                // replaced one is reported with the old holder. In both cases an
                                // event already built above is reused.
                                evt = evtNew == null ? new HttpSessionBindingEvent(getHttpSession(), sName, holderNew) : evtNew;
                                }
                            else
                                {
                                sAction = "attributeReplaced";
                                evt = evtOld == null ? new HttpSessionBindingEvent(getHttpSession(), sName, holderOld) : evtOld;
                                }
                            // The listeners are called in registration order. An
                            // EventDeathException stops the rest, and in strict mode any other
                            // exception does too.
                            EventListener[] alisteners = listeners.listeners();
                            int            c  = alisteners.length;
                            for (int i = 0; i < c; ++i)
                                {
                                HttpSessionAttributeListener listener = (HttpSessionAttributeListener) alisteners[i];
                                try
                                    {
                                    if (fAdded)
                                        {
                                        listener.attributeAdded(evt);
                                        }
                                    else
                                        {
                                        listener.attributeReplaced(evt);
                                        }
                                    }
                                catch (EventDeathException e)
                                    {
                                    break;
                                    }
                                catch (RuntimeException e)
                                    {
                                    boolean fStrict = getCollection().isStrict();
                                    SessionHelper.logEventException(e, "HttpSessionAttributeListener." + sAction + '(' + getId() + ", " + sName + ')', !fStrict);
                                    if (fStrict)
                                        {
                                        eUnhandled = e;
                                        break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                if (eUnhandled != null)
                    {
                    throw eUnhandled;
                    }
                }
            }
        finally
            {
            // track the binding
            if (holderOld != null)
                {
                // Binding is tracked in finally, so the holders' state reflects the replacement
                // even when a listener threw.
                holderOld.onUnbound(true, false);
                }
            holderNew.onBound(holderOld);
            }
        }

    /**
    * Notify the attribute of its removal.
    *
    * @param holder  the AttributeHolder for the bound attribute
    * @param fAll    true if unbinding is occurring due to loss of access 
    *                to the session or other large-scale data loss.
    */
    protected void unbind(AttributeHolder holder, boolean fAll)
        {
        try
            {
            Listeners  listeners = getCollection().getHttpSessionAttributeListeners();
            
            boolean          fBinding = holder.isBindingListener();
            boolean          fListeners  = !listeners.isEmpty();
            if (fBinding || fListeners)
                {
                String sName = extractAttributeName(holder.getName());
    
                // do not reappraise the value (this may be a "lost" update or removal)
                HttpSessionBindingEvent evt = new HttpSessionBindingEvent(getHttpSession(), sName, holder);

                RuntimeException eUnhandled = null;

                if (fBinding)
                    {
                    Object oValue = evt.getValue();
                    if (oValue instanceof HttpSessionBindingListener)
                        {
                        // notify the session-bound attribute value that it has been unbound
                        try
                            {
                            ((HttpSessionBindingListener) oValue).valueUnbound(evt);
                            }
                        catch (EventDeathException e)
                            {
                            // An EventDeathException from valueUnbound skips the attribute-removed
                            // listeners. The finally block still calls onUnbound.
                            return;
                            }
                        catch (RuntimeException e)
                            {
                            boolean fStrict = getCollection().isStrict();
                            SessionHelper.logEventException(e, "HttpSessionBindingListener.valueUnbound(" + getId() + ", " + sName + ')', !fStrict);
                            if (fStrict)
                                {
                                eUnhandled = e;
                                }
                            }
                        }
                    }
    
                if (eUnhandled == null)
                    {
                    if (fListeners)
                        {
                        EventListener[] alisteners = listeners.listeners();
                        // Attribute-removed listeners are called in reverse registration order,
                        // the opposite of the order used for added or replaced.
                        for (int i = alisteners.length - 1; i >= 0; --i)
                            {
                            HttpSessionAttributeListener listener = (HttpSessionAttributeListener) alisteners[i];
                            try
                                {
                                listener.attributeRemoved(evt);
                                }
                            catch (EventDeathException e)
                                {
                                break;
                                }
                            catch (RuntimeException e)
                                {
                                boolean fStrict = getCollection().isStrict();
                                SessionHelper.logEventException(e, "HttpSessionAttributeListener.attributeRemoved(" + getId() + ", " + sName + ')', !fStrict);
                                if (fStrict)
                                    {
                                    eUnhandled = e;
                                    break;
                                    }
                                }
                            }
                        }
                    }
                if (eUnhandled != null)
                    {
                    throw eUnhandled;
                    }
                }
            }
        finally
            {
            // track the unbinding
            // [note that this has to be called after the binding listeners so that
            // they can still see the value since we don't want this to trigger a
            // reappraisal]
            holder.onUnbound(false, fAll);
            }
        }

    /**
    * Remove and unbind all attributes. Concurrent modifications cause the
    * removal to be retried a limited number of times; the first other
    * exception is rethrown once the attributes were processed.
    */
    protected void unbind()
        {
        RuntimeException eFirst = null;
        Map              mapAttr = getAttributeMap();
        // The retry budget is one more pass than there are attributes. A
        // ConcurrentModificationException restarts the pass, and the loop gives up after size + 1
        // attempts even if attributes remain.
        int          cTries  = mapAttr.size() + 1;
        while (!mapAttr.isEmpty() && cTries-- > 0)
            {
            try {
                for (Iterator iter = mapAttr.entrySet().iterator(); iter.hasNext(); )
                    {
                    Map.Entry       entry   = (Map.Entry) iter.next();
                    AttributeHolder holder  = (AttributeHolder) entry.getValue();
                    // The entry leaves the map before its listeners run, so a listener that reads
                    // the session no longer sees the attribute being removed.
                    iter.remove();
                    // fAll is true here, which tells the holder that this unbinding is part of a
                    // whole-session teardown rather than a single removal.
                    unbind(holder, true);
                    }
                }
            catch (ConcurrentModificationException e) {}
            catch (RuntimeException e)
                {
                if (eFirst == null)
                    {
                    eFirst = e;
                    }
                }
            }
        if (eFirst != null)
            {
            throw eFirst;
            }
        }

    /**
    * Display a message noting a serialization failure of a session attribute.
    * This messages are not displayed more than once for any class until the
    * server is bounced.
    *
    * @param holder  the AttributeHolder
    * @param e       the serialization exception
    */
    protected void logAttributeSerializationFailure(AttributeHolder holder, Throwable e)
        {
        // A class is reported at most once for the life of this class loader, because the name set
        // is static and is never cleared. Access to it is synchronized because models on different
        // threads share it.
        Object o = holder.getInternalValue();
        if (o != null)
            {
            Set setFailedSerClassNames = s_setFailedSerClassNames;
            synchronized (setFailedSerClassNames)
                {
                String sClass = o.getClass().getName();
                if (setFailedSerClassNames.add(sClass))
                    {
                    String sName = extractAttributeName(holder.getName());
                    StringBuffer sb = new StringBuffer();
                    sb.append("Failed to serialize the ")
                        .append(sName)
                        .append(" attribute (of type \"")
                        .append(sClass)
                        .append("\") for session ")
                        .append(getId());
                    // skipped for BufferOverflowException, since the value toString could be big
                    if (!(e instanceof BufferOverflowException))
                        {
                        try 
                            {
                            // Reading through getValue() also marks a mutable value as suspect.
                            String sValue = holder.getValue().toString();
                            if (sValue != null)
                                {
                                sb.append("\nThe unserializable attribute value toString(): \"")
                                    .append(indentString(sValue, "    ", false))
                                    .append('"');
                                }
                            }
                        catch (Throwable eIgnore)
                            {
                            }
                        }
                    sb.append(".\nThe following exception occurred during its serialization: ")
                        .append(e)
                        .append('\n')
                        .append(getStackTrace(e))
                        .append("\n(Future serialization exceptions for this class will not be reported.)");
                    CacheFactory.log(sb.toString(), Base.LOG_WARN);
                    }
                }
            }
        }

    /**
    * Release any remote collection resources held by this model.
    */
    protected void discard()
        {
        // reset the state so that the model can be abandoned
        setCollection(null);
        setHttpSession(null);
        m_cRefs           = 0;
        m_threadOwner     = null;
        m_mapAttributes   = null;
        m_mapAttributesLocal = null;
        m_fValid          = false;
        }

    /**
    * Return true if the session model needs to be stored.
    *
    * @return true if the session model needs to be stored, otherwise false
    */
    protected boolean isModified()
        {
        return m_fModified;
        }

    /**
    * Set the modified flag.
    *
    * @param fModified  the modified flag
    */
    protected void setModified(boolean fModified)
        {
        m_fModified = fModified;
        }

    /**
    * Set the last accessed time of the session.
    *
    * @param ldt  the time
    */
    protected void setLastAccessedTime(long ldt)
        {
        m_ldtLastAccessedTime = ldt;
        }

    /**
    * Get the last flushed time of the session.
    *
    * @return time
    */
    protected long getLastFlushedTime()
        {
        return m_ldtLastFlushedTime;
        }

    /**
    * Set the last flushed time of the session.
    *
    * @param ldt time
    */
    protected void setLastFlushedTime(long ldt)
        {
        m_ldtLastFlushedTime = ldt;
        }

    /**
    * Determine if the last accessed time of the session should be pro-actively
    * flushed to the cache.
    *
    * @return true if the flush should occur
    */
    protected boolean isLastAccessTimeFlushRequired()
        {
        // A model is considered for a timestamp-only write only when it is otherwise unmodified.
        // The quiet period is 1/64 of the max inactive interval, but never less than 10 seconds.
        // For example, 1800 s gives 1800 >>> 6 = 28, so a write happens once more than 28,000 ms
        // have passed since the last flush, while 300 s gives 4, which is raised to 10,000 ms. The
        // unsigned shift turns a negative interval (no expiry) into a huge value: -1 >>> 6 =
        // 67,108,863 s, so such sessions practically never get a timestamp-only write. A last
        // flushed time of 0 makes the elapsed time large, so a never-flushed model qualifies at
        // once.
        return !isModified() && getCollection().getCurrentTime() - getLastFlushedTime() >
                Math.max(10, (getMaxInactiveInterval() >>> 6)) * 1000L;
        }

    /**
    * Obtain a thread lock.
    *
    * @return true if the lock was acquired; false if this thread
    *         already owns the lock
    */
    protected boolean obtainThreadOwnership()
        {
        return getCollection().obtainThreadOwnership(getId());
        }

    /**
    * Release a thread lock.
    */
    protected void releaseThreadOwnership()
        {
        getCollection().releaseThreadOwnership(getId());
        }

    /**
    * Return true if this session is currently owned by the running thread.
    *
    * @return true if the session is owned by this thread; false otherwise
    */
    protected boolean isOwnedByThisThread()
        {
        // With no references the session is owned by no one. Without enforced thread locking, any
        // thread with a reference counts as the owner.
        if (getReferenceCount() == 0)
            {
            return false;
            }
        if (getCollection().isThreadLockingEnforced())
            {
            return m_threadOwner == Thread.currentThread();
            }
        else
            {
            return true;
            }
        }

    /**
    * Return the reference count.
    *
    * @return the reference count
    */
    protected int getReferenceCount()
        {
        return m_cRefs;
        }

    /**
    * Increment the reference count of the session.
    */
    protected void enter()
        {
        // Under enforced thread locking, only one thread at a time may hold references. A second
        // thread entering trips the assertion, while the owning thread re-enters by raising the
        // count.
        if (getCollection().isThreadLockingEnforced())
            {
            Thread threadCurrent = Thread.currentThread();
            if (m_threadOwner == null)
                {
                m_threadOwner = threadCurrent;
                m_cRefs       = 1;
                }
            else
                {
                azzert(m_threadOwner == threadCurrent);
                ++m_cRefs;
                }
            }
        else
            {
            ++m_cRefs;
            }
        }

    /**
    * Decrement the reference count of the session.
    */
    protected void exit()
        {
        // The count never goes below zero, and ownership is released only when the last reference
        // exits.
        int cRefs = m_cRefs;
        if (cRefs > 0)
            {
            m_cRefs = --cRefs;
            if (cRefs == 0)
                {
                m_threadOwner = null;
                }
            }
        }

    /**
    * Persist the session.
    */
    protected void flush()
        {
        AbstractHttpSessionCollection coll         = getCollection();
        String                       sId          = getId();
        
        boolean fLocal = isLocal();
        if (fLocal)
            {
            // check if the session should be promoted from "local" to "distributed"
            HttpSessionCollection.SessionDistributionController controller = coll.getDistributionController();
            azzert(controller != null, "local sessions are unsupported without a session distribution controller");
            // Promotion order matters. The entry is first dropped from the local cache, then
            // makeDistributed() discards the cached attribute map, so the attribute loop below
            // already works on the distributed view.
            if (controller.isSessionDistributed(this))
                {
                fLocal = false;
                // remove the session from the local cache
                AbstractHttpSessionCollection.removeBlind(coll.getLocalCache(), sId);
                makeDistributed();
                }
            }

        // Activation listeners are told of passivation only for distributed sessions that are not
        // stuck to this node. Local or stuck sessions stay active after the flush.
        if (!fLocal && !coll.isStuck(sId))
            {
            // passivate the session before it is stored in the cluster cache
            passivate();
            }

        boolean fSuspect = false;
        // Every attribute is flushed even after one turns out suspect, because flushing also
        // promotes or demotes attributes. Any attribute whose flush throws is removed from the map
        // and so is lost from the session.
        for (Iterator iter = getAttributeMap().values().iterator(); iter.hasNext(); )
            {
            try
                {
                AttributeHolder holder = (AttributeHolder) iter.next();

                // always collect "suspect" state for both distributed and local attributes
                fSuspect |= holder.isSuspect();

                // attributes that fail to flush are dropped
                holder.flush();
                }
            catch (Exception e)
                {
                iter.remove();
                }
            }

        boolean fUpdateTimestampOnly = false;
        // The assignment inside the condition only runs when the model is neither modified nor
        // suspect, so fUpdateTimestampOnly is true only when nothing but the access time needs
        // storing.
        if (isModified() || fSuspect || (fUpdateTimestampOnly = isLastAccessTimeFlushRequired()))
            {
            NamedCache cache = fLocal ? coll.getLocalCache() : coll.getClusterCache();
            // The flush time is recorded before the write so that the serialized model and the
            // timestamp update both carry the same value.
            setLastFlushedTime(getCollection().getCurrentTime());
            try
                {
                // A timestamp-only update for a local model falls through to the full blind put
                // below, because the entry processor is only used against the cluster cache.
                if (fUpdateTimestampOnly && !fLocal)
                    {
                    cache.invoke(sId, new SessionUpdateTimestamp(getLastAccessedTime(), getLastFlushedTime()));
                    }
                else if (fLocal || coll.isAppLockingEnforced())
                    {
                    // local sessions and sessions under application locking are
                    // stored directly, without the optimistic version check
                    AbstractHttpSessionCollection.putBlind(cache, sId, this);
                    }
                else
                    {
                    // conditional put approach
                    int nVersionOld = getVersion();
                    // The version is raised before serializing, so the binary sent to the cache
                    // already holds the new version. The processor compares against nVersionOld.
                    int nVersionNew = nVersionOld + 1;
                    setVersion(nVersionNew);
                    Binary binModel = ExternalizableHelper.toBinary(this, cache.getCacheService().getSerializer());
                    Integer versionRet = (Integer) cache.invoke(sId, new SessionOptimisticPut(binModel, nVersionOld, m_fNoLock));
                    // versionRet ::=
                    //  -versionCurrent: the update failed because the current model version doesn't match the model one
                    //  0: the update failed because the model doesn't exist anymore
                    //  +versionCurrent: the update succeeded and that's the new version going forward
                    int nVersionRet = versionRet.intValue();
                    if (nVersionRet <= 0)
                        {
                        // Roll back the local version so that a later flush retries against the
                        // version that was actually expected.
                        setVersion(nVersionOld);
                        throw new ConcurrentModificationException("expected version="
                                + nVersionOld + "; current version=" + (nVersionRet == 0 ? "N/A" : String.valueOf(-nVersionRet)));
                        }
                    else if (nVersionRet > nVersionNew)
                        {
                        // The cache reported a newer version than the one proposed, so that value
                        // is adopted to keep the next conditional put in step.
                        setVersion(nVersionRet);
                        }
                    }
                }
            finally
                {
                // The flag is cleared in a finally block, so a write that throws still leaves the
                // model unmodified, and a later flush only writes again if something sets the flag
                // or marks an attribute suspect.
                setModified(false);
                }
            }
        }

    // ----- Externalizable interface --------------------------------------

    /**
    * {@inheritDoc}
    */
    public void readExternal(ObjectInput in)
            throws IOException
        {
        // Only the ExternalizableLite form carries the magic number and field layout below.
        // Standard Java serialization of the model always fails.
        throw new UnsupportedOperationException("only ExternalizableLite serialization is supported for session models");
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(ObjectOutput out)
            throws IOException
        {
        throw new UnsupportedOperationException("only ExternalizableLite serialization is supported for session models");
        }

    // ----- ExternalizableLite interface -----------------------------------

    /**
    * {@inheritDoc}
    */
    public void readExternal(DataInput in)
            throws IOException
        {
        // Deserialization is only allowed into a freshly constructed model. A model that already
        // has an id was set up by the constructor or by an earlier read.
        if (m_sId != null)
            {
            throw new NotActiveException("deserialization cannot occur because session object is not in an initial state");
            }

        // The magic number guards the field layout. Every read below must stay in exactly the
        // order used by writeExternal(DataOutput).
        int nMagic = in.readInt();
        if (nMagic != MAGIC_V350)
            {
            // this is (most likely) incompatible version of this class
            throw new InvalidClassException("Session management version conflict; the Coherence*Web cluster must be upgraded to a consistent version.");
            }

        // deserialize the possibly-changeable values
        m_ldtLastAccessedTime  = in.readLong();
        m_nVersion             = in.readInt();
        m_ldtLastFlushedTime   = in.readLong();

        // deserialize the values that cannot change (after externalization)
        m_ldtCreationTime      = in.readLong();
        m_cMaxInactiveSeconds  = in.readInt();
        m_fLocal               = in.readBoolean();
        m_fNew                 = in.readBoolean();
        m_sId                  = ExternalizableHelper.readUTF(in);

        // Attributes are read after the id because reading them can reach the local attribute
        // cache, which is keyed by getId().
        readAttributes(in);
        // Validity is transient and not on the wire, so a deserialized model is always made valid
        // here.
        setValid(true);
        }

    /**
    * {@inheritDoc}
    */
    public void writeExternal(DataOutput out)
            throws IOException
        {
        if (m_sId == null)
            {
            throw new NotActiveException("serialization cannot occur because session object is not configured");
            }

        WrapperDataOutputStream outWrapper = new WrapperDataOutputStream(out);
        // The wrapper counts the bytes written, and that count feeds the statistics call at the
        // end.
        outWrapper.writeInt(MAGIC_V350);

        // serialize the possibly-changeable values
        outWrapper.writeLong(m_ldtLastAccessedTime);
        outWrapper.writeInt(m_nVersion);
        outWrapper.writeLong(m_ldtLastFlushedTime);

        // serialize the values that cannot change (after externalization)
        outWrapper.writeLong(m_ldtCreationTime);
        outWrapper.writeInt(m_cMaxInactiveSeconds);
        outWrapper.writeBoolean(m_fLocal);
        outWrapper.writeBoolean(m_fNew);
        ExternalizableHelper.writeUTF(outWrapper, m_sId);

        writeAttributes(outWrapper);
        // A completed serialization counts as a store, so the model is no longer marked modified.
        setModified(false);

        // statistics logging
        getCollection().onModelUpdate((int) outWrapper.getBytesWritten());
        }

    /**
    * Load the attribute map from the given input stream.
    * 
    * @param in  the DataInput stream from which to read the data
    * 
    * @throws IOException if an I/O error occurs
    */
    protected void readAttributes(DataInput in)
            throws IOException
        {
        boolean fAnyListeners = false;

        // The count includes entries that writeAttributes flagged as invalid. Those are skipped
        // below, so the map may end up with fewer than cEntries attributes. A count of zero or
        // less leaves the actual map untouched.
        int cEntries = ExternalizableHelper.readInt(in);
        if (cEntries > 0)
            {
            // no need to use a synchronized map since the map is not visible yet
            Map mapAttributes = new HashMap();
            for (int i = 0; i < cEntries; ++i)
                {
                if (in.readBoolean())
                    {
                    AttributeHolder holder = instantiateAttributeHolder();
                    holder.readExternal(in);
                    mapAttributes.put(holder.getName(), holder);
                    fAnyListeners |= holder.isActivationListener();
                    }
                }
            // The holders are gathered in a private HashMap and then added in one putAll, so a
            // read that fails midway adds none of them to the actual map.
            getActualAttributeMap().putAll(mapAttributes);
            }

        // priming the local attributes is only necessary if there was no
        // HttpSessionActivationListener seen yet, and local attribute support
        // is enabled
        if (!fAnyListeners && getCollection().isAllowLocalAttributes())
            {
            try
                {
                for (Iterator iter = getLocalAttributeMap().values().iterator(); iter.hasNext(); )
                    {
                    AttributeHolder holder = (AttributeHolder) iter.next();
                    if (holder.isActivationListener())
                        {
                        fAnyListeners = true;
                        break;
                        }
                    }
                }
            catch (ConcurrentModificationException e)
                {
                // assume that there may be an activation listener
                fAnyListeners = true;
                }
            }

        setActivatableAttributes(fAnyListeners);
        }

    /**
    * Store the attribute map into the given output stream.
    * 
    * @param out  the DataOutput stream to which to write the data
    *
    * @throws IOException if an I/O error occurs
    */
    protected void writeAttributes(DataOutput out)
            throws IOException
        {
        // The values are copied to an array so that the count written first always matches the
        // number of entries that follow. Only the actual (distributed) map is written, and local
        // attributes are never serialized.
        Object[] aoHolder = getActualAttributeMap().values().toArray();

        int cHolders = aoHolder.length;
        ExternalizableHelper.writeInt(out, cHolders);

        for (int i = 0; i < cHolders; ++i)
            {
            AttributeHolder holder = (AttributeHolder) aoHolder[i];

            boolean fValid = true;
            try
                {
                // an attribute that fails to prepare is written as invalid
                holder.prepareWrite();
                }
            catch (Exception e)
                {
                logAttributeSerializationFailure(holder, e);
                fValid = false;
                }
            // Each entry has a leading validity flag. An attribute whose prepareWrite fails is
            // written as false with no body, and readAttributes skips it.
            out.writeBoolean(fValid);
            if (fValid)
                {
                try 
                    {
                    holder.writeExternal(out);
                    }
                catch (IOException e)
                    {
                    logAttributeSerializationFailure(holder, e);
                    // A failure inside writeExternal itself can leave partial bytes in the stream,
                    // so it aborts the whole model write instead of being skipped.
                    throw e;
                    }
                }
            }
        }

    /**
    * Obtain a multi-line String description of the model.
    *
    * @return a multi-line String description of the model
    */
    protected String getDescription()
        {
        // Taking ownership keeps the state stable while it is described. The description is built
        // while the lock is held.
        boolean fLocked = obtainThreadOwnership();
        try
            {
            StringBuffer sb = new StringBuffer();
            sb.append("Collection is ").append(isUsable() ? "usable" : "not usable")
              .append("\nHttpSession is ").append(getHttpSession() == null ? "passivated" : "active")
              .append("\nId=").append(getId())
              .append("\nLocal=").append(isLocal())
              .append("\nVersion=").append(getVersion());
            if (isUsable())
                {
                sb.append("\nCreationTime=").append(formatDateTime(getCreationTime()))
                  .append("\nLastAccessedTime=").append(getLastAccessedTime())
                  .append("\nLastFlushedTime=").append(getLastFlushedTime())
                  .append("\nMaxInactiveInterval=").append(getMaxInactiveInterval())
                  .append("\nExpired=").append(isExpired())
                  .append("\nNew=").append(isNew())
                  .append("\nValid=").append(isValid())
                  .append("\nActivatable Attributes=").append(isActivatableAttributes());
                }
            // Attributes are listed only when active, because getAttribute() throws otherwise.
            if (isActive())
                {
                sb.append("\nAttributes[]=");
                String[] asName = getAttributeNameArray();
                for (int i = 0, c = asName.length; i < c; ++i)
                    {
                    String sName = asName[i];
                    sb.append('\n')
                      .append(indentString(String.valueOf(sName), "  ", true))
                      .append('=')
                      .append(indentString(String.valueOf(getAttribute(sName)), "    ", false));
                    }
                }
            if (isUsable())
                {
                sb.append("\nModified=").append(isModified())
                  .append("\nThreadOwner=").append(m_threadOwner)
                  .append("\nReferenceCount=").append(m_cRefs)
                  .append("\nOwnedByThisThread=").append(isOwnedByThisThread());
                }
            return sb.toString();
            }
        finally
            {
            if (fLocked)
                {
                releaseThreadOwnership();
                }
            }
        }

    /**
    * Ensure that the session is usable and has been properly deserialized.
    *
    * @throws IllegalStateException if the session is not active
    */
    protected void checkActive()
        {
        // The checks run from weakest to strongest: usable, then valid, then active. The first one
        // that fails decides the exception.
        checkValid();
        if (!isActive())
            {
            throw new IllegalStateException("session is not in a 'active' state (id=" + m_sId + ')');
            }
        }

    /**
    * Ensure that the session is valid and has been properly deserialized.
    *
    * @throws IllegalStateException if session is not valid
    */
    protected void checkValid()
        {
        checkUsable();
        if (!m_fValid)
            {
            throw new IllegalStateException("session is not in a 'valid' state (id=" + m_sId + ')');
            }
        }

    /**
    * Ensure that the session is usable.
    *
    * @throws IllegalStateException if session is not usable
    */
    protected void checkUsable()
        {
        if (m_collection == null)
            {
            throw new IllegalStateException("session is not in a 'usable' state (id=" + m_sId + ')');
            }
        }

    /**
    * Qualify and return the given attribute name.
    *
    * @param sAttribute  the logical attribute name
    *
    * @return the qualified attribute name
    */
    protected String qualifyAttributeName(String sAttribute)
        {
        HttpSessionCollection.AttributeScopeController controller = getCollection().getScopeController();
        // Without a scope controller, logical and qualified names are the same.
        return controller == null ? sAttribute : controller.qualifyAttributeName(sAttribute);
        }

    /**
    * Extract and return the given attribute name.
    *
    * @param sAttribute  the qualified attribute name
    *
    * @return the logical attribute name
    */
    protected String extractAttributeName(String sAttribute)
        {
        HttpSessionCollection.AttributeScopeController controller = getCollection().getScopeController();
        return controller == null ? sAttribute : controller.extractAttributeName(sAttribute);
        }

    /**
    * Extract and return the given attribute names. This is to be called
    * with the "internal" array of attribute names (such as is returned
    * from the set of keys). For efficiency, no new array is necessarily
    * created.
    *
    * @param asAttribute  the qualified attribute names
    *
    * @return the input array with the names replaced by their extracted
    *   values
    */
    protected String[] extractAttributeNames(String[] asAttribute)
        {
        int cAttribute = asAttribute == null ? 0 : asAttribute.length;
        if (cAttribute > 0)
            {
            HttpSessionCollection.AttributeScopeController controller = getCollection().getScopeController();
            if (controller != null)
                {
                // filter and extract the results
                int c = 0;
                for (int i = 0; i < cAttribute; ++i)
                    {
                    // The write index c never exceeds the read index i, so names are compacted in
                    // place without overwriting an unread slot. For example, if the controller
                    // returns null for the second of three names, the first two slots end up
                    // holding the extracted first and third names, and c is 2.
                    if ((asAttribute[c] = controller.extractAttributeName(asAttribute[i])) != null)
                        {
                        ++c;
                        }
                    }

                // clean up if some of the attributes were filtered out
                if (c < cAttribute)
                    {
                    // This trims the array to the c names that survived, for example from a length
                    // of 3 to a length of 2.
                    String[] as = new String[c];
                    System.arraycopy(asAttribute, 0, as, 0, c);
                    asAttribute = as;
                    }
                }
            }
        return asAttribute;
        }

    /**
    * Since "immutable" attributes need not be flushed, processing on them
    * can be avoided.  This method defines an attribute to be immutable if
    * its class is one of a fixed set of immutable value classes.
    *
    * @param o  the object to check
    *
    * @return true if the value is deemed to be immutable
    */
    public static boolean isImmutable(Object o)
        {
        if (o instanceof Number)
            {
            // Only these Number classes are treated as immutable. Other Number subclasses, such as
            // atomic counters, are treated as mutable and so stay suspect.
            return o instanceof Byte ||
                   o instanceof Short ||
                   o instanceof Integer ||
                   o instanceof Long ||
                   o instanceof Float ||
                   o instanceof Double ||
                   o instanceof BigDecimal ||
                   o instanceof BigInteger;
            }
        return o instanceof String 
            || o instanceof Binary
            || o instanceof Boolean
            || o instanceof Character;
        }

    /**
    * Instantiate an AttributeHolder that will be loaded by the session.
    *
    * @return an AttributeHolder
    */
    protected AttributeHolder instantiateAttributeHolder()
        {
        return new AttributeHolder();
        }

    /**
    * Instantiate an AttributeHolder that will wrap a given attribute.
    *
    * @return an AttributeHolder
    */
    protected AttributeHolder instantiateAttributeHolder(String sName, Object oValue)
        {
        return new AttributeHolder(sName, oValue);
        }

    // ----- inner class: AttributeHolder -----------------------------------

    /**
    * Attribute holder is necessary to keep track of attribute state relative
    * to the HttpSession.
    */
    public class AttributeHolder
            extends Base
            implements Externalizable
        {
        /**
        * Default constructor.
        */
        public AttributeHolder()
            {
            }

        /**
        * Construct an AttributeHolder.
        *
        * @param sName   the name of the attribute
        * @param oValue  the value of the attribute
        */
        public AttributeHolder(String sName, Object oValue)
            {
            m_sName                = sName;
            m_oValue               = oValue;
            // A new value that is not immutable starts out suspect, so the first flush always
            // handles it.
            m_fSuspect             = !isImmutable(oValue);
            m_fActivationListener  = oValue instanceof HttpSessionActivationListener;
            m_fBindingListener     = oValue instanceof HttpSessionBindingListener;
            // By default a new attribute is local whenever a distribution controller exists. The
            // controller decides later, during flush, whether to promote it.
            m_fLocal               = getModel().getCollection().getDistributionController() != null;
            }

        /**
         * Obtain the model that owns the attribute.
         * 
         * @return the model.
         */
        public AbstractHttpSessionModel getModel()
            {
            return AbstractHttpSessionModel.this;
            }
        
        /**
        * Return the name of the attribute.
        *
        * @return the attribute name
        */
        public String getName()
            {
            return m_sName;
            }

        /**
        * Get the value of the attribute.
        *
        * @return the attribute value
        */
        public Object getValue()
            {
            Object oValue = getInternalValue();

            // the caller may modify a mutable value, so mark it as suspect
            setSuspect(!isImmutable(oValue));

            return oValue;
            }

        /**
        * Return true if the attribute implements the
        * HttpSessionActivationListener interface.
        *
        * @return true if the attribute is an activation listener
        */
        public boolean isActivationListener()
            {
            return m_fActivationListener;
            }

        /**
        * Return true if the attribute implements the
        * HttpSessionBindingListener interface. 
        *
        * @return true if the attribute is a binding listener
        */
        public boolean isBindingListener()
            {
            return m_fBindingListener;
            }

        /**
        * Callback for tracking binding of attributes.
        *
        * @param holderOrig  the original AttributeHolder (null if the
        *                    attribute was not previously bound)
        */
        public void onBound(AttributeHolder holderOrig)
            {
            if (holderOrig != null)
                {
                // by default, copy the locality from the previous attribute
                setLocal(holderOrig.isLocal());
                }
            }

        /**
        * Callback for tracking unbinding of attributes.
        */
        public void onUnbound(boolean fReplaced, boolean fAll)
            {
            }

        /**
        * Returns true if the attribute is local only. A local only attribute
        * is neither distributed nor backed up
        *
        * @return true if local otherwise false
        */
        public boolean isLocal()
            {
            return m_fLocal;
            }

        /**
        * Set the attribute's locality.
        *
        * @param fLocal  the locality of the attribute (true for local, false
        *                for distributed)
        */
        protected void setLocal(boolean fLocal)
            {
            m_fLocal = fLocal;
            }

        /**
        * Persist the attribute.
        */
        protected void flush()
                throws IOException
            {
            AbstractHttpSessionModel model       = AbstractHttpSessionModel.this;
            boolean                  fLocalModel = model.isLocal();
            boolean                  fLocal      = isLocal();

            if (fLocalModel)
                {
                // A local model keeps all its attributes local, and the promotion check below
                // applies only to distributed models.
                azzert(fLocal, "distributed attributes are not allowed for local model");
                }
            else if (fLocal && model.getCollection().getDistributionController() != null)
                {
                HttpSessionCollection.SessionDistributionController controller = model.getCollection().getDistributionController();
                azzert(controller != null, "local attributes require a session distribution controller");
                String sName   = extractAttributeName(getName());
                if (controller.isSessionAttributeDistributed(model, sName))
                    {
                    // promote the attribute to be distributed
                    fLocal = false;
                    setLocal(false);
                    // The re-put moves the holder from the local map to the actual map through the
                    // ChainedMap put.
                    model.getAttributeMap().put(getName(), this);
                    }
                }

            if (fLocal)
                {
                // A local attribute that may have changed in place is put back so that the local
                // cache stores its current state.
                if (isSuspect())
                    {
                    // re-put the possibly modified attribute into the attribute map
                    model.getAttributeMap().put(getName(), this);
                    setSuspect(false);
                    }
                }
            else
                {
                try
                    {
                    // pre-write the attribute; if that fails, the attribute is
                    // made local when local attributes are allowed
                    prepareWrite();
                    }
                catch (Exception e)
                    {
                    model.logAttributeSerializationFailure(this, e);
                    // Without local attribute support, a value that cannot be written makes the
                    // flush of this attribute fail. The model's flush loop then drops it.
                    if (!model.getCollection().isAllowLocalAttributes())
                        {
                        if (e instanceof IOException)
                            {
                            throw (IOException) e;
                            }
                        throw ensureRuntimeException(e);
                        }
                    // add the non-serializable attribute to the local cache
                    setLocal(true);
                    // The re-put moves the value into the local map, where it is kept but no
                    // longer distributed.
                    model.getAttributeMap().put(getName(), this);
                    }
                }
            }

        /**
        * Return the internal value of the attribute.
        *
        * @return the attribute value
        */
        protected Object getInternalValue()
            {
            return m_oValue;
            }

        /**
        * Set the attribute value.
        *
        * @param oValue  the new attribute value
        */
        protected void setInternalValue(Object oValue)
            {
            m_oValue = oValue;
            }

        /**
        * Return the suspect flag.
        *
        * @return true if the value was strongly typed to a mutable object at
        *         some point in time
        */
        protected boolean isSuspect()
            {
            return m_fSuspect;
            }

        /**
        * Set the suspect flag indicating whether the value was mutable at some
        * point in time.
        *
        * @param fSuspect  true if the value was strongly typed to a mutable object at
        *                  some point in time
        */
        protected void setSuspect(boolean fSuspect)
            {
            m_fSuspect = fSuspect;
            }

        /**
        * Serialization helper method that is called before actual serialization.
        */
        protected void prepareWrite()
                throws IOException
            {
            }

        // ----- Externalizable interface ----------------------------------

        /**
        * {@inheritDoc}
        */
        public void readExternal(ObjectInput in)
                throws IOException
            {
            // ObjectInput extends DataInput, so this cast always succeeds and both forms share one
            // wire format.
            readExternal((DataInput) in);
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(ObjectOutput out)
                throws IOException
            {
            writeExternal((DataOutput) out);
            }

        // ----- ExternalizableLite interface -------------------------------

        /**
        * {@inheritDoc}
        */
        public void readExternal(DataInput in)
                throws IOException
            {
            m_sName               = ExternalizableHelper.readUTF(in);
            // The value field is transient, so it travels only through this explicit write and
            // read. The field order must match writeExternal.
            m_oValue              = ExternalizableHelper.readObject(in);
            m_fActivationListener = in.readBoolean();
            m_fBindingListener    = in.readBoolean();
            m_fLocal              = in.readBoolean();
            }

        /**
        * {@inheritDoc}
        */
        public void writeExternal(DataOutput out)
                throws IOException
            {
            ExternalizableHelper.writeUTF(out, m_sName);
            ExternalizableHelper.writeObject(out, m_oValue);
            out.writeBoolean(m_fActivationListener);
            out.writeBoolean(m_fBindingListener);
            out.writeBoolean(m_fLocal);

            // Once a value has been written, it matches the stored copy until it is handed out
            // again.
            setSuspect(false);
            }

        // ----- data members -----------------------------------------------

        /**
        * The attribute name.
        */
        private String m_sName;

        /**
        * The attribute value.
        */
        private transient Object m_oValue;

        /**
        * True if the value implements HttpSessionActivationListener.
        */
        private boolean m_fActivationListener;

        /**
        * True if the value implements HttpSessionBindingListener.
        */
        private boolean m_fBindingListener;

        /**
        * True if the value was handed out while it may be mutable.
        */
        private transient boolean m_fSuspect;

        /**
        * True if the value is only stored locally in a separate cache.
        */
        private boolean m_fLocal;
        }


    // ----- constants ------------------------------------------------------

    /**
    * An empty String array.
    */
    public String[] STRING_ARRAY = new String[0];

    /**
    * An empty Map.Entry array.
    */
    public Map.Entry[] ENTRY_ARRAY = new Map.Entry[0];

    /**
    * Magic number identifying the serialized format of the session model.
    */
     public static final int MAGIC_V350 = 0x6a687768;

     /**
     * Name of the system property that, if set to true, is passed as the
     * no-locking flag to the optimistic put of the session model.
     */
    public static final String CONFIG_NO_LOCKING =
      "tangosol.coherence.servlet.lock.nolocking";

    // ----- data members ---------------------------------------------------

    /**
     * The value of the CONFIG_NO_LOCKING system property.
     */
    protected static final boolean m_fNoLock = 
       Boolean.getBoolean(CONFIG_NO_LOCKING);

    /**
    * The HttpSessionCollection that created the HttpSessionModel.
    */
    private transient AbstractHttpSessionCollection m_collection;

    /**
    * The HttpSession being managed.
    */
    private transient HttpSession m_session;

    /**
    * The HttpSession identifier.
    */
    private String m_sId;

    /**
    * The creation time of the session.
    */
    private long m_ldtCreationTime;

    /**
    * The last accessed time of the session.
    */
    private long m_ldtLastAccessedTime;

    /**
    * The last flushed time of the session.
    */
    private long m_ldtLastFlushedTime;

    /**
    * The amount of time that a session may remain idle before it is
    * automatically invalidated.
    */
    private int m_cMaxInactiveSeconds;

    /**
    * True if the session is new.
    */
    private boolean m_fNew;

    /**
    * True if the session is valid.
    */
    private transient boolean m_fValid;

    /**
    * The version of this model.
    */
    private transient int m_nVersion;

    /**
    * If true the HttpSession is "local."  A local HttpSession is not
    * distributed beyond the local node and is not backed up.
    */
    private boolean m_fLocal;

    /**
    * The number of times that the session has been entered.
    * 
    * Reference counting allows the session to be re-entrant if the same
    * thread requests session access multiple times.
    */
    private transient int m_cRefs;

    /**
    * The thread who currently owns the session lock.
    */
    private transient Thread m_threadOwner;

    /**
    * True if the session needs to be written.
    */
    private transient boolean m_fModified;

    /**
    * The map through which all session attributes are accessed.
    */
    private transient Map m_mapAttributes;

    /**
    * The Map to which remotely-distributable attributes must be written.
    */
    private Map m_mapAttributesActual = new SegmentedHashMap();

    /**
    * The local-only Map that is used to store attributes that are not
    * distributed beyond the local server and not backed up.
    */
    private transient Map m_mapAttributesLocal;

    /**
    * This flag serves as the indicator that there may be at least one
    * HttpSession attribute that implements HttpSessionActivationListener
    * interface.
    */
    private boolean m_fActivateAttributes;

    /**
    * Names of classes whose serialization exceptions have been logged.
    */
    private static Set s_setFailedSerClassNames = new HashSet();
    }
