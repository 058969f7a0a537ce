/*
 * Tests the rules the session collections enforce: optimistic version checks on exit, refusal of a
 * dead session's id, member, application and thread locking, release of a sticky session by an
 * invocation agent, attribute scope and distribution controllers, and attributes kept only on this
 * member. Each test builds collections with newCollection from name/value pairs that newConfig
 * turns into an XML configuration. Sessions come from newSession already entered once, so a test
 * exits them before another collection or thread can enter.
 */
package com.tangosol.coherence.servlet;

import com.tangosol.coherence.servlet.api23.HttpSessionImpl;
import com.tangosol.net.InvocationService;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import static org.junit.Assert.*;

/**
* The rules that the session jobs rest on, run on session collections as the
* module builds them, sharing the cluster session cache as the members of a
* cluster do.
*/
public class SessionCollectionTest
    {
    @Test
    public void testOptimisticVersionConflict()
        {
        // No locking parameters are set, so both collections may enter the same session at the
        // same time.
        AbstractHttpSessionCollection a = newCollection(new String[0]);
        AbstractHttpSessionCollection b = newCollection(new String[0]);
        String sId = newSession(a);
        a.exit(sId, true);

        assertTrue(b.enter(sId, false));
        // Both collections now hold the session at the version they read; a exits first, so its
        // write raises the stored version.
        assertTrue(a.enter(sId, false));
        new HttpSessionImpl(null, a, sId).setAttribute("n", "a");
        a.exit(sId, true);
        new HttpSessionImpl(null, b, sId).setAttribute("n", "b");
        try
            {
            // b writes against the version it read, which a's exit has already moved on, so the
            // cluster copy refuses it.
            b.exit(sId, true);
            fail("expected a version conflict");
            }
        catch (ConcurrentModificationException e)
            {
            assertTrue(e.getMessage(), e.getMessage().startsWith("expected version=1; current version=2"));
            }
        // After the refused write, a fresh entry reads the model a stored, so b sees "a" and not
        // its own lost value.
        assertTrue(b.enter(sId, false));
        assertEquals("a", new HttpSessionImpl(null, b, sId).getAttribute("n"));
        b.exit(sId, false);
        }

    @Test
    public void testDeathCertificate()
        {
        final LinkedList listIds = new LinkedList();
        // The id generator is overridden to pop ids from listIds, so the test picks exactly which
        // id each new session is offered.
        AbstractHttpSessionCollection a = new DefaultHttpSessionCollection()
            {
            protected String generateSessionId()
                {
                return (String) listIds.removeFirst();
                }
            };
        a.setConfig(newConfig(new String[0]));

        listIds.add("dead-session");
        HttpSession session = new HttpSessionImpl(null, a);
        // Invalidating the session marks its id as dead.
        session.invalidate();

        // a new session never takes the id of a dead one
        listIds.add("dead-session");
        listIds.add("new-session");
        // The generator first offers the dead id again; it is refused and the next id in the list
        // is used.
        assertEquals("new-session", new HttpSessionImpl(null, a).getId());
        }

    @Test
    public void testLocking()
            throws Exception
        {
        // member locking: one member owns a session at a time
        String[] asMember = {AbstractHttpSessionCollection.CTX_INIT_SESSION_MEMBER_LOCK, "true"};
        AbstractHttpSessionCollection a = newCollection(asMember);
        AbstractHttpSessionCollection b = newCollection(asMember);
        String sId = newSession(a);
        // a still holds the entry made by newSession, so b is refused.
        assertFalse(b.enter(sId, false));
        a.exit(sId, true);
        assertTrue(b.enter(sId, false));
        b.exit(sId, true);

        // application locking: one web application owns a session at a time,
        // also where the member's lock would let another application of the
        // member in
        String[] asApp = {AbstractHttpSessionCollection.CTX_INIT_SESSION_APP_LOCK, "true"};
        a = newCollection(asApp);
        b = newCollection(asApp);
        sId = newSession(a);
        a.exit(sId, true);
        assertTrue(a.enter(sId, false));
        // Dropping the cluster cache lock by hand leaves only the application lock, which must
        // still keep b out.
        a.getClusterCache().unlock(sId);
        assertFalse(b.enter(sId, false));
        a.exit(sId, true);
        assertTrue(b.enter(sId, false));
        b.exit(sId, true);

        // thread locking: one thread uses a session at a time
        final AbstractHttpSessionCollection c = newCollection(
                new String[] {AbstractHttpSessionCollection.CTX_INIT_SESSION_THREAD_LOCK, "true"});
        final String sIdC = newSession(c);
        // A one-element array lets the anonymous thread hand its result back to the test thread.
        final boolean[] afEntered = new boolean[1];
        Thread thread = new Thread()
            {
            public void run()
                {
                afEntered[0] = c.enter(sIdC, false);
                }
            };
        thread.start();
        // The result is read only after join, once the thread has finished.
        thread.join();
        assertFalse(afEntered[0]);
        // The same thread may enter again while it holds the session.
        assertTrue(c.enter(sIdC, false));
        c.exit(sIdC, true);
        // Two exits are needed, one for this enter and one for the entry made by newSession,
        // before another thread can get in.
        c.exit(sIdC, true);
        // A Thread cannot be started twice, so the same run body is wrapped in a new Thread to try
        // again.
        thread = new Thread(thread);
        thread.start();
        thread.join();
        assertTrue(afEntered[0]);
        }

    @Test
    public void testStickyRelease()
            throws Exception
        {
        String[] asSticky = {
            AbstractHttpSessionCollection.CTX_INIT_SESSION_MEMBER_LOCK, "true",
            AbstractHttpSessionCollection.CTX_INIT_SESSION_STICKY, "true"};
        AbstractHttpSessionCollection b = newCollection(asSticky);
        AbstractHttpSessionCollection a = newCollection(asSticky);
        String sId = newSession(a);
        a.exit(sId, true);

        // the session stays with this member after the request
        assertEquals(Boolean.TRUE, a.getStickyCache().get(sId));
        // The owning member can re-enter its sticky session.
        assertTrue(a.enter(sId, false));
        a.exit(sId, true);

        // another member asks for it: the ExitAgent releases it
        InvocationService service = SessionHelper.getInvocationService("SessionOwnership");
        AbstractHttpSessionCollection.ExitObserver observer = new AbstractHttpSessionCollection.ExitObserver();
        // wait needs the observer's monitor, and isDone is checked in a loop so a spurious wakeup
        // does not end the wait early.
        synchronized (observer)
            {
            // The ExitAgent runs only on the local member, the one that holds the sticky session.
            service.execute(new AbstractHttpSessionCollection.ExitAgent(sId),
                    Collections.singleton(service.getCluster().getLocalMember()), observer);
            while (!observer.isDone())
                {
                observer.wait();
                }
            }
        assertFalse(a.getStickyCache().containsKey(sId));
        // With a zero wait the lock call returns at once, so success shows nothing still holds the
        // session's cluster lock.
        assertTrue(a.getClusterCache().lock(sId, 0));
        a.getClusterCache().unlock(sId);
        }

    @Test
    public void testControllers()
        {
        // attribute scopes keep the attributes of two applications apart
        String sScope = AbstractHttpSessionCollection.ApplicationScopeController.class.getName();
        AbstractHttpSessionCollection a = newCollection(new String[] {
            AbstractHttpSessionCollection.CTX_INIT_APPLICATION_NAME, "app1",
            AbstractHttpSessionCollection.CTX_INIT_SCOPE_CONTROLLER_CLASS, sScope});
        AbstractHttpSessionCollection b = newCollection(new String[] {
            AbstractHttpSessionCollection.CTX_INIT_APPLICATION_NAME, "app2",
            AbstractHttpSessionCollection.CTX_INIT_SCOPE_CONTROLLER_CLASS, sScope});
        String sId = newSession(a);
        new HttpSessionImpl(null, a, sId).setAttribute("x", "1");
        try
            {
            // without local attributes only serializable values are accepted
            new HttpSessionImpl(null, a, sId).setAttribute("local", new Object());
            fail("expected a refusal");
            }
        catch (IllegalArgumentException e)
            {
            }
        a.exit(sId, true);
        // b belongs to another application name, so it sees none of a's attributes in the same
        // session.
        assertTrue(b.enter(sId, false));
        HttpSession session = new HttpSessionImpl(null, b, sId);
        assertNull(session.getAttribute("x"));
        session.setAttribute("x", "2");
        // Only the attribute b set itself is listed.
        assertEquals(Collections.singletonList("x"), Collections.list(session.getAttributeNames()));
        b.exit(sId, true);
        assertTrue(a.enter(sId, false));
        // b's write under its own scope leaves a's value unchanged.
        assertEquals("1", new HttpSessionImpl(null, a, sId).getAttribute("x"));
        a.exit(sId, true);

        // the hybrid distribution controller keeps an unserializable value local
        AbstractHttpSessionCollection c = newCollection(new String[] {
            AbstractHttpSessionCollection.CTX_INIT_SESSION_MEMBER_LOCK, "true",
            AbstractHttpSessionCollection.CTX_INIT_SESSION_STICKY, "true",
            AbstractHttpSessionCollection.CTX_INIT_DIST_CONTROLLER_CLASS,
                AbstractHttpSessionCollection.HybridController.class.getName()});
        sId = newSession(c);
        Object oLocal = new Object();
        new HttpSessionImpl(null, c, sId).setAttribute("local", oLocal);
        new HttpSessionImpl(null, c, sId).setAttribute("shared", "s");
        c.exit(sId, true);
        // With member locking and sticky sessions on, the same member re-enters and gets back the
        // very object it stored.
        assertTrue(c.enter(sId, false));
        assertSame(oLocal, new HttpSessionImpl(null, c, sId).getAttribute("local"));
        c.exit(sId, true);
        // After exit the session is held in the cluster cache and not in the local cache.
        assertTrue(c.getClusterCache().containsKey(sId));
        assertNull(c.getLocalCache().get(sId));
        }

    @Test
    public void testPreservedAttributes()
        {
        // with sticky sessions, a value that cannot be serialized is kept here
        AbstractHttpSessionCollection a = newCollection(new String[] {
            AbstractHttpSessionCollection.CTX_INIT_SESSION_MEMBER_LOCK, "true",
            AbstractHttpSessionCollection.CTX_INIT_SESSION_STICKY, "true",
            AbstractHttpSessionCollection.CTX_INIT_ALLOW_LOCAL_ATTRIBUTES, "true"});
        String sId    = newSession(a);
        Object oLocal = new Object();
        new HttpSessionImpl(null, a, sId).setAttribute("local", oLocal);
        new HttpSessionImpl(null, a, sId).setAttribute("shared", "s");
        a.exit(sId, true);

        // The model read straight from the cluster cache shows what was shared.
        AbstractHttpSessionModel model = (AbstractHttpSessionModel) a.getClusterCache().get(sId);
        // Only "shared" reached the cluster copy; the unserializable value stayed behind.
        assertEquals(1, model.getActualAttributeMap().size());
        assertTrue(a.enter(sId, false));
        // The local value is the same instance, not a copy, since it never left this member.
        assertSame(oLocal, new HttpSessionImpl(null, a, sId).getAttribute("local"));
        assertEquals("s", new HttpSessionImpl(null, a, sId).getAttribute("shared"));
        a.exit(sId, true);
        }

    /**
    * Create a new session in the specified collection; it is entered once.
    */
    private static String newSession(AbstractHttpSessionCollection collection)
        {
        // The session's constructor enters it, so callers must exit it before others can enter.
        return new HttpSessionImpl(null, collection).getId();
        }

    /**
    * Create a collection configured as the SessionHelper configures it.
    */
    private static AbstractHttpSessionCollection newCollection(String[] asParams)
        {
        AbstractHttpSessionCollection collection = new DefaultHttpSessionCollection();
        // The collection reads its settings from the configuration element at this point.
        collection.setConfig(newConfig(asParams));
        return collection;
        }

    /**
    * Build the configuration from context parameter names and values.
    */
    private static XmlElement newConfig(String[] asParams)
        {
        XmlElement xml = new SimpleElement("config");
        // Even indexes hold parameter names and odd ones their values; an odd-length array would
        // index past its end.
        for (int i = 0; i < asParams.length; i += 2)
            {
            // For {"a", "true"}, this creates the child element a with the text true.
            xml.ensureElement(asParams[i]).setString(asParams[i + 1]);
            }
        return xml;
        }
    }
