/*
 * Drives the session module end to end through an embedded Tomcat, sending HTTP requests with
 * TomcatServer.get and checking response bodies, the returned session cookie and the events that
 * TestServlet.Listener appends to TestServlet.EVENTS. Class setup deploys three applications: "a"
 * and "b" with the same clustered, cookie-based settings, and "url" with cookies off and URL
 * rewriting on. A test chains its requests through one cookie array, so each request sees the
 * session the previous one left. The server and the jvmRoute property are shared by every test and
 * removed once at the end. A few tests call SessionHelper directly against a deployed context or a
 * proxy.
 */
package com.tangosol.coherence.servlet;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
* The jobs of the module, run through SessionFilter in Tomcat 6.
*/
public class SessionFilterTest
    {
    @BeforeClass
    public static void start()
            throws Exception
        {
        // Every session id checked below must end in ".node1", the route set here before the
        // server and its filters start.
        System.setProperty("jvmRoute", "node1");
        s_server = new TomcatServer();
        // Name and value pairs for context parameters. Both "a" and "b" get them, so both are
        // clustered, which testClusteredContext needs. The id length of 20 is what the cookie
        // pattern in testSession checks. The 15 second daemon cycle fits within the 20 seconds
        // testReaper waits.
        String[] asCommon = {
            SessionHelper.CTX_INIT_COLLECTION, DefaultHttpSessionCollection.class.getName(),
            SessionHelper.CTX_INIT_FACTORY, "com.tangosol.coherence.servlet.tomcat60.DefaultFactory",
            SessionHelper.CTX_INIT_SESSION_ID_LENGTH, "20",
            SessionHelper.CTX_INIT_LISTENS, TestServlet.Listener.class.getName(),
            SessionHelper.CTX_INIT_CLUSTER, "true",
            SessionHelper.CTX_INIT_DAEMON_CYCLE_SECS, "15"};
        s_server.deploy("a", asCommon);
        s_server.deploy("b", asCommon);
        // This application sets no id length, and testUrlEncoding expects 12-character ids there.
        // With cookies disabled, the session id can only travel in the URL.
        s_server.deploy("url", new String[] {
            SessionHelper.CTX_INIT_COLLECTION, DefaultHttpSessionCollection.class.getName(),
            SessionHelper.CTX_INIT_FACTORY, "com.tangosol.coherence.servlet.tomcat60.DefaultFactory",
            SessionHelper.CTX_INIT_COOKIES_ENABLED, "false",
            SessionHelper.CTX_INIT_URLENCODE_ENABLED, "true"});
        }

    @AfterClass
    public static void stop()
            throws Exception
        {
        s_server.stop();
        // Cleared so the route does not leak into tests that run later in the same JVM.
        System.clearProperty("jvmRoute");
        }

    @Test
    public void testSession()
            throws Exception
        {
        // An in/out cookie slot: null at first, so no Cookie header goes out, then the name=value
        // part of each Set-Cookie that get receives.
        String[] asCookie = new String[1];
        String   sBody    = s_server.get("/a/test", asCookie);
        assertTrue(asCookie[0], asCookie[0].matches("JSESSIONID=[0-9A-Za-z]{20}\\.node1"));
        // "JSESSIONID=" is 11 characters, so indices 11 to 30 are exactly the 20-character id,
        // without the ".node1" route.
        String sId = asCookie[0].substring(11, 31);
        assertTrue(sBody, sBody.startsWith("id=" + sId + " visits=1"));
        assertTrue(TestServlet.EVENTS.contains("created " + sId));

        assertTrue(s_server.get("/a/test", asCookie).startsWith("id=" + sId + " visits=2"));
        // Once the request ends, the session is stored in the "session-storage" cache under its
        // id.
        assertNotNull(SessionHelper.getCache("session-storage").get(sId));

        // nested filter and servlet passes share the request, and the new
        // session stays the request's until its last pass
        sBody = s_server.get("/a/test?op=nested", new String[1]);
        // A fresh cookie slot means no session is sent, so this request starts a new session at
        // visits=1. The body begins with the inner servlet's "inner=true ".
        assertTrue(sBody, sBody.matches("inner=true id=\\w+ visits=1 .*"));

        // Cleared so the checks below see only the events of the bind and invalidate requests.
        TestServlet.EVENTS.clear();
        s_server.get("/a/test?op=bind", asCookie);
        assertTrue(TestServlet.EVENTS.contains("bound bound"));
        // Invalidating fires the session's destroy event, unbinds the BoundValue, removes the
        // "visits" attribute and deletes the cached entry.
        assertEquals("invalidated", s_server.get("/a/test?op=invalidate", asCookie));
        assertTrue(TestServlet.EVENTS.toString(), TestServlet.EVENTS.contains("destroyed " + sId));
        assertTrue(TestServlet.EVENTS.contains("unbound bound"));
        assertTrue(TestServlet.EVENTS.contains("removed visits"));
        assertNull(SessionHelper.getCache("session-storage").get(sId));

        String sCookie = asCookie[0];
        // The old cookie names an invalidated session, so a new one starts at visits=1 and its
        // Set-Cookie replaces the slot.
        assertTrue(s_server.get("/a/test", asCookie).contains(" visits=1 "));
        assertFalse(sCookie.equals(asCookie[0]));
        }

    @Test
    public void testUrlEncoding()
            throws Exception
        {
        String[] asCookie = new String[1];
        String   sBody    = s_server.get("/url/test", asCookie);
        // No Set-Cookie comes back, so the slot stays null and the next request can reach the
        // session only through its URL.
        assertNull(asCookie[0]);
        // The "url=" field comes last in the body and get trims the body, so everything after the
        // 4 characters of "url=" is the encoded URL.
        String sUrl = sBody.substring(sBody.indexOf("url=") + 4);
        assertTrue(sUrl, sUrl.matches("/url/test;jsessionid=[0-9A-Za-z]{12}\\.node1"));

        sBody = s_server.get(sUrl, asCookie);
        // "/url/test;jsessionid=" is 21 characters, so indices 21 to 32 are the 12-character id.
        // The count reaches 2 because the URL carried the session.
        assertTrue(sBody, sBody.startsWith("id=" + sUrl.substring(21, 33) + " visits=2"));
        }

    @Test
    public void testReaper()
            throws Exception
        {
        String[] asCookie = new String[1];
        // op=expire gives the session a 1 second inactive interval. The loop below polls up to 40
        // times 500 ms, 20 seconds, which covers the 15 second daemon cycle.
        s_server.get("/b/test?op=expire", asCookie);
        String sId = asCookie[0].substring(11, 31);
        for (int i = 0; i < 40 && !TestServlet.EVENTS.contains("destroyed " + sId); i++)
            {
            Thread.sleep(500);
            }
        assertTrue(TestServlet.EVENTS.contains("destroyed " + sId));
        }

    @Test
    public void testClusteredContext()
            throws Exception
        {
        String[] asCookie = new String[1];
        s_server.get("/a/test?op=ctxset&value=shared-value", asCookie);
        assertTrue(TestServlet.EVENTS.contains("context added shared"));
        // The attribute set through "a" is read through "b", which works only because both
        // applications are clustered.
        assertEquals("shared-value", s_server.get("/b/test?op=ctxget", asCookie));

        // the container's own attributes are read from its context
        ServletContext ctx = SessionHelper.getWrappedServletContext(s_server.getServletContext("a"));
        assertNotNull(ctx.getAttribute(TEMPDIR));
        List listNames = Collections.list(ctx.getAttributeNames());
        assertTrue(listNames.toString(), listNames.contains(TEMPDIR) && listNames.contains("shared"));
        }

    @Test
    public void testManagement()
            throws Exception
        {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Deployed here, not in setup, because undeploying it is part of the test. The application
        // name becomes the MBean's appId queried below.
        s_server.deploy("c", new String[] {
            SessionHelper.CTX_INIT_COLLECTION, DefaultHttpSessionCollection.class.getName(),
            SessionHelper.CTX_INIT_APPLICATION_NAME, "managed",
            SessionHelper.CTX_INIT_SHUTDOWN_DELAY_SECS, "1"});
        ObjectName nameBean = server.queryNames(new ObjectName(
                "Coherence:type=HttpSessionManager,appId=managed,*"), null).iterator().next();
        s_server.get("/c/test", new String[1]);
        assertEquals(Integer.valueOf(1), server.getAttribute(nameBean, "ModelUpdates"));

        // the module shuts down after the shutdown delay
        s_server.undeploy("c");
        // Right after undeploy the bean is still registered, because of the 1 second shutdown
        // delay. The loop then allows up to 20 times 250 ms, 5 seconds, for it to go.
        assertTrue(server.isRegistered(nameBean));
        for (int i = 0; i < 20 && server.isRegistered(nameBean); i++)
            {
            Thread.sleep(250);
            }
        assertFalse(server.isRegistered(nameBean));
        }

    @Test
    public void testWrappedConfigs()
        {
        SessionHelper helper = SessionHelper.ensureSessionHelper(s_server.getServletContext("a"));
        Config        cfg    = new Config();

        ServletConfig cfgServlet = helper.wrapServletConfig(cfg);
        // Wrapping the same config twice gives the same wrapper, and unwrapping returns the
        // original. The wrapper reports the helper's context in place of the null that Config
        // returns.
        assertSame(cfgServlet, helper.wrapServletConfig(cfg));
        assertSame(cfg, helper.unwrapServletConfig(cfgServlet));
        assertSame(helper.getServletContext(), cfgServlet.getServletContext());

        FilterConfig cfgFilter = helper.wrapFilterConfig(cfg);
        assertSame(cfgFilter, helper.wrapFilterConfig(cfg));
        assertSame(cfg, helper.unwrapFilterConfig(cfgFilter));
        assertSame(helper.getServletContext(), cfgFilter.getServletContext());
        }

    @Test
    public void testSupportedVersion()
        {
        // a Servlet 3.0 container is served as the most supported version, 2.5
        ServletContext ctx30 = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ServletContext.class}, new InvocationHandler()
            {
            public Object invoke(Object proxy, Method method, Object[] ao)
                {
                // getMajorVersion answers 3 and getMinorVersion answers 0, so the context presents
                // itself as 3.0.
                return Integer.valueOf(method.getName().equals("getMajorVersion") ? 3 : 0);
                }
            });
        assertArrayEquals(new int[] {2, 5}, SessionHelper.getSupportedVersion(ctx30));
        }

    /**
    * A servlet and filter configuration as a container would hand it on.
    */
    private static class Config
            implements ServletConfig, FilterConfig
        {
        public String getServletName()
            {
            return "servlet";
            }

        public String getFilterName()
            {
            return "filter";
            }

        /**
         * Returns null so the test can see that the wrappers supply the helper's context in its
         * place.
         */
        public ServletContext getServletContext()
            {
            return null;
            }

        public String getInitParameter(String sName)
            {
            return null;
            }

        public Enumeration getInitParameterNames()
            {
            return null;
            }
        }

    private static final String TEMPDIR = "javax.servlet.context.tempdir";

    private static TomcatServer s_server;
    }
