/*
 * Checks the WebLogic 10.3 factory. On a WebAppServletContext, SessionFilter.init puts a
 * WebAppServletContextProxy in front of the module context, and attributes set on it land in the
 * "servletcontext-storage" cache rather than the container context. Deployed in Tomcat, the same
 * factory yields a ServletContextImpl. A reflective test checks that the proxy passes every
 * ServletContext method to the module's context.
 */
package com.tangosol.coherence.servlet.weblogic103;

import com.tangosol.coherence.servlet.DefaultHttpSessionCollection;
import com.tangosol.coherence.servlet.SessionFilter;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.TomcatServer;
import com.tangosol.coherence.servlet.api23.ServletContextImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

import weblogic.servlet.internal.WebAppServletContext;

import static org.junit.Assert.*;

/**
* The WebLogic 10.3 factory through SessionFilter: the WebAppServletContextProxy
* in front of the module's ServletContext for a WebAppServletContext only.
*/
public class DefaultFactoryTest
    {
    @Test
    public void testWebAppServletContext()
            throws Exception
        {
        // The settings reach the filter through the context. With the cluster setting on, the
        // check below expects context attributes in the cache.
        Properties prop = new Properties();
        prop.put(SessionHelper.CTX_INIT_COLLECTION, DefaultHttpSessionCollection.class.getName());
        prop.put(SessionHelper.CTX_INIT_FACTORY, DefaultFactory.class.getName());
        prop.put(SessionHelper.CTX_INIT_CLUSTER, "true");
        final WebAppServletContext ctx = new WebAppServletContext("wl103", prop);

        SessionFilter filter = new SessionFilter();
        // A minimal FilterConfig that hands the filter this context. Its parameter names come back
        // as an empty enumeration, not null.
        filter.init(new FilterConfig()
            {
            public String getFilterName()
                {
                return "SessionFilter";
                }
            public ServletContext getServletContext()
                {
                return ctx;
                }
            public String getInitParameter(String sName)
                {
                return null;
                }
            public Enumeration getInitParameterNames()
                {
                return Collections.emptyEnumeration();
                }
            });

        // The cast throws ClassCastException unless the factory built the proxy for this context.
        WebAppServletContextProxy proxy = (WebAppServletContextProxy) SessionHelper.getWrappedServletContext(ctx);
        proxy.setAttribute("greeting", "hello");
        assertEquals("hello", SessionHelper.getCache("servletcontext-storage").get("greeting"));
        // The value went only to the cache, never to the container's context.
        assertNull(ctx.getAttribute("greeting"));

        filter.destroy();
        }

    @Test
    public void testOtherContext()
            throws Exception
        {
        // A server of its own, stopped in the finally block even when an assertion fails.
        TomcatServer server = new TomcatServer();
        try
            {
            server.deploy("wl103", new String[] {
                SessionHelper.CTX_INIT_COLLECTION, DefaultHttpSessionCollection.class.getName(),
                SessionHelper.CTX_INIT_FACTORY, DefaultFactory.class.getName()});
            assertTrue(SessionHelper.getWrappedServletContext(server.getServletContext("wl103"))
                    instanceof ServletContextImpl);
            }
        finally
            {
            server.stop();
            }
        }

    @Test
    public void testForwarding()
            throws Exception
        {
        // Collects each ServletContext method that reaches the module context.
        final Set setCalls = new HashSet();
        ServletContext ctxModule = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ServletContext.class}, new InvocationHandler()
            {
            public Object invoke(Object oProxy, Method method, Object[] aoArg)
                {
                setCalls.add(method);
                // int-returning methods need a non-null Integer, since unboxing null would throw
                // NullPointerException.
                return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                }
            });
        WebAppServletContextProxy proxy = new WebAppServletContextProxy(
                new WebAppServletContext("wl103", new Properties()), ctxModule);

        Method[] aMethod = ServletContext.class.getMethods();
        for (int i = 0; i < aMethod.length; i++)
            {
            // Every argument is null, because the array is never filled.
            aMethod[i].invoke(proxy, new Object[aMethod[i].getParameterTypes().length]);
            }
        // The sets match only when each ServletContext method reached the module context and
        // nothing else did.
        assertEquals(new HashSet(Arrays.asList(aMethod)), setCalls);
        }
    }
