/*
 * Tests the WebLogic 8.1 session factory in a test web module run in an embedded Tomcat server,
 * checking that each session id carries the '!' suffix CookieHelper.getJVMID returns, which the
 * "session-management" cache holds under the local member. One server serves every test: start
 * deploys the module first and stop ends the server last. testStaleRecord undeploys the module and
 * redeploys it in its finally block, so later tests still find it.
 */
package com.tangosol.coherence.servlet.weblogic81;

import com.tangosol.coherence.servlet.DefaultHttpSessionCollection;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.TestServlet;
import com.tangosol.coherence.servlet.TomcatServer;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Member;
import com.tangosol.net.NamedCache;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
* The WebLogic 8.1 factory through SessionFilter in Tomcat 6: the affinity
* suffix of the session id in cookies and URLs, and the records of the
* configuration cache it rests on.
*/
public class CookieHelperTest
    {
    @BeforeClass
    public static void start()
            throws Exception
        {
        s_server = new TomcatServer();
        // PARAMS goes in as context init parameters, name then value.
        s_server.deploy("wl81", PARAMS);
        }

    @AfterClass
    public static void stop()
            throws Exception
        {
        s_server.stop();
        }

    @Test
    public void testCookie()
            throws Exception
        {
        String sJvmId = CookieHelper.getJVMID();
        assertEquals(sJvmId, SessionHelper.getCache("session-management")
                .get(CacheFactory.getCluster().getLocalMember()));

        String[] asCookie = new String[1];
        String   sBody    = s_server.get("/wl81/test", asCookie);
        // The body begins "id=", so index 3 to the first space is the id: "id=abc visits=1 ..."
        // gives "abc".
        String   sId      = sBody.substring(3, sBody.indexOf(' '));
        // get writes the response's cookie back into asCookie[0], so the next request sends it.
        assertEquals("JSESSIONID=" + sId + '!' + sJvmId, asCookie[0]);
        assertTrue(s_server.get("/wl81/test", asCookie).startsWith("id=" + sId + " visits=2 "));

        // a failover: the cookie of another member gets this member's suffix
        asCookie[0] = "JSESSIONID=" + sId + "!12345";
        // A visit count of 3 shows the same session went on despite the foreign suffix.
        assertTrue(s_server.get("/wl81/test", asCookie).startsWith("id=" + sId + " visits=3 "));
        assertEquals("JSESSIONID=" + sId + '!' + sJvmId, asCookie[0]);

        // on a committed response a failover keeps its session, and no new
        // session is made
        asCookie[0] = "JSESSIONID=" + sId + "!12345";
        assertTrue(s_server.get("/wl81/test?op=commit", asCookie).startsWith("id=" + sId + " visits=4 "));
        // Clearing EVENTS leaves only the next request's events to be checked.
        TestServlet.EVENTS.clear();
        // With no cookie, the committed response answers "refused", and EVENTS shows no session
        // was created.
        assertEquals("refused", s_server.get("/wl81/test?op=commit", new String[1]));
        assertFalse(TestServlet.EVENTS.toString(), TestServlet.EVENTS.toString().contains("created"));
        }

    @Test
    public void testUrl()
            throws Exception
        {
        String sBody = s_server.get("/wl81/test", new String[1]);
        String sId   = sBody.substring(3, sBody.indexOf(' '));
        // The URL runs from just past "url=" to the end of the body.
        String sUrl  = sBody.substring(sBody.indexOf("url=") + 4);
        assertEquals("/wl81/test;jsessionid=" + sId + '!' + CookieHelper.getJVMID(), sUrl);
        assertTrue(s_server.get(sUrl, new String[1]).startsWith("id=" + sId + " visits=2 "));
        }

    @Test
    public void testStaleRecord()
            throws Exception
        {
        NamedCache cache = SessionHelper.getCache("session-management");
        cache.put(new StaleMember(), "0");
        // While the module is deployed, a record put under a member not in the service is gone at
        // once.
        assertFalse(cache.containsKey(new StaleMember()));

        // once the module has shut down, nothing listens any more
        s_server.undeploy("wl81");
        // The cache is fetched again after the undeploy.
        cache = SessionHelper.getCache("session-management");
        cache.put(new StaleMember(), "0");
        try
            {
            assertTrue(cache.containsKey(new StaleMember()));
            }
        finally
            {
            // The record is removed and the module redeployed even if the assertion fails, so
            // later tests run against a deployed module.
            cache.remove(new StaleMember());
            s_server.deploy("wl81", PARAMS);
            }
        }

    /**
    * A member that is no longer in the service.
    */
    public static class StaleMember
            implements Member
        {
        public int getId()
            {
            return 99;
            }
        }

    /**
     * Collection, factory, session listener and URL encoding for the module.
     */
    private static final String[] PARAMS = {
        SessionHelper.CTX_INIT_COLLECTION, DefaultHttpSessionCollection.class.getName(),
        SessionHelper.CTX_INIT_FACTORY, DefaultFactory.class.getName(),
        SessionHelper.CTX_INIT_LISTENS, TestServlet.Listener.class.getName(),
        SessionHelper.CTX_INIT_URLENCODE_ENABLED, "true"};

    private static TomcatServer s_server;
    }
