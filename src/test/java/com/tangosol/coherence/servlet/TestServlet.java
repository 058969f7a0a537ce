/*
 * The test applications' servlet. service reads the "op" parameter, does one thing with the
 * servlet context or the session, and then, unless it returned early, appends one entry to a List
 * kept in the "visits" session attribute. It prints the session id, the list size and the encoded
 * request URI. Listener and BoundValue append strings to the synchronized EVENTS list, which the
 * tests read directly.
 */
package com.tangosol.coherence.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
* The application of the tests' web applications: the "op" parameter says
* what it does with the session or the context; it answers with the session
* id, the number of visits and an encoded URL.
*/
public class TestServlet
        extends HttpServlet
    {
    /**
    * Serve a request.
    */
    protected void service(final HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException
        {
        // With no "op", or an unknown one, the request only counts a visit.
        String      sOp     = req.getParameter("op");
        PrintWriter out     = resp.getWriter();
        // ctxset goes on to count a visit, while ctxget prints the shared value and returns
        // without one.
        if ("ctxset".equals(sOp))
            {
            // The listener records this as "context added shared".
            req.getSession().getServletContext().setAttribute("shared", req.getParameter("value"));
            }
        else if ("ctxget".equals(sOp))
            {
            out.print(req.getSession().getServletContext().getAttribute("shared"));
            return;
            }
        else if ("commit".equals(sOp))
            {
            // the session is asked for on a committed response
            resp.flushBuffer();
            // Asking for a session once the response is committed may throw IllegalStateException,
            // which is answered with "refused". Without the exception, the request goes on and
            // counts a visit.
            try
                {
                req.getSession();
                }
            catch (IllegalStateException e)
                {
                out.print("refused");
                return;
                }
            }

        // Creates the session when the request carries none, which makes the listener record
        // "created" with its id.
        HttpSession session = req.getSession();
        if ("invalidate".equals(sOp))
            {
            // Returns right away, so no attribute is touched on the invalidated session.
            session.invalidate();
            out.print("invalidated");
            return;
            }
        if ("bind".equals(sOp))
            {
            // Binding makes BoundValue record "bound bound", the event testSession looks for.
            session.setAttribute("bound", new BoundValue());
            }
        else if ("expire".equals(sOp))
            {
            // One second of inactivity lets the reaper destroy this session.
            session.setMaxInactiveInterval(1);
            }
        else if ("nested".equals(sOp))
            {
            // nested passes of the request share it and its session
            final SessionHelper helper = SessionHelper.ensureSessionHelper(getServletContext());
            // The anonymous filter only passes the request on to the chain, and the chain serves
            // an inner servlet through the helper. That servlet prints whether it got the very
            // request object this service method received, before the visits line.
            helper.filter(new Filter()
                {
                public void init(FilterConfig cfg)
                    {
                    }

                public void doFilter(ServletRequest reqInner, ServletResponse respInner, FilterChain chain)
                        throws IOException, ServletException
                    {
                    chain.doFilter(reqInner, respInner);
                    }

                public void destroy()
                    {
                    }
                }, req, resp, new FilterChain()
                {
                public void doFilter(ServletRequest reqInner, ServletResponse respInner)
                        throws IOException, ServletException
                    {
                    helper.service(new HttpServlet()
                        {
                        protected void service(HttpServletRequest reqServlet, HttpServletResponse respServlet)
                                throws IOException
                            {
                            respServlet.getWriter().print("inner=" + (reqServlet == req) + ' ');
                            }
                        }, reqInner, respInner);
                    }
                });
            }

        // a value changed after setAttribute is stored at the end of the request
        List listVisits = (List) session.getAttribute("visits");
        if (listVisits == null)
            {
            session.setAttribute("visits", listVisits = new ArrayList());
            }
        // One entry per counted request, so the list size is the visit count. The list is changed
        // after setAttribute, so visits=2 on a second request needs the change stored at the end.
        listVisits.add("visit");

        // encodeURL adds ";jsessionid=" only where the session travels in the URL, which is the
        // form testUrlEncoding parses.
        out.print("id=" + session.getId() + " visits=" + listVisits.size()
                + " url=" + resp.encodeURL(req.getRequestURI()));
        }

    /**
    * The events seen by the listeners.
    */
    public static final List EVENTS = Collections.synchronizedList(new ArrayList());

    /**
    * A listener named by coherence-eventlisteners.
    */
    public static class Listener
            implements HttpSessionListener, HttpSessionAttributeListener,
                       ServletContextAttributeListener
        {
        public void sessionCreated(HttpSessionEvent evt)
            {
            EVENTS.add("created " + evt.getSession().getId());
            }

        public void sessionDestroyed(HttpSessionEvent evt)
            {
            EVENTS.add("destroyed " + evt.getSession().getId());
            }

        /**
         * Only removals of session attributes are recorded, such as "removed visits".
         */
        public void attributeAdded(HttpSessionBindingEvent evt)
            {
            }

        public void attributeRemoved(HttpSessionBindingEvent evt)
            {
            EVENTS.add("removed " + evt.getName());
            }

        public void attributeReplaced(HttpSessionBindingEvent evt)
            {
            }

        /**
         * Only additions of context attributes are recorded.
         */
        public void attributeAdded(ServletContextAttributeEvent evt)
            {
            EVENTS.add("context added " + evt.getName());
            }

        public void attributeRemoved(ServletContextAttributeEvent evt)
            {
            }

        public void attributeReplaced(ServletContextAttributeEvent evt)
            {
            }
        }

    /**
    * A session attribute value that records its binding.
    */
    public static class BoundValue
            implements HttpSessionBindingListener, Serializable
        {
        /**
         * Recorded with the attribute name, so binding under "bound" gives "bound bound".
         */
        public void valueBound(HttpSessionBindingEvent evt)
            {
            EVENTS.add("bound " + evt.getName());
            }

        public void valueUnbound(HttpSessionBindingEvent evt)
            {
            EVENTS.add("unbound " + evt.getName());
            }
        }
    }
