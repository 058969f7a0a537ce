/*
 * Plays the container's part for the session filter. It reads each context-param of the example
 * web.xml into properties, adds the factory and cluster settings, builds the WebLogic context and
 * starts SessionFilter through a hand-made FilterConfig. It then sets one attribute through the
 * wrapped context and prints it as read back, as held in the cluster attribute cache and as seen
 * on WebLogic's own context. Last, it destroys the filter and reports whether the cache is still
 * active.
 */
import com.tangosol.coherence.servlet.SessionFilter;
import com.tangosol.coherence.servlet.SessionHelper;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.servlet.internal.WebAppServletContext;

/**
* WebLogicExample plays WebLogic 10.3: it builds the WebAppServletContext of
* the example web application (the context parameters of
* example/webapp/WEB-INF/web.xml, with the WebLogic 10.3 factory and a
* clustered ServletContext), starts the SessionFilter on it as the container
* would, and prints what the application then sees.
*/
public class WebLogicExample
    {
    /**
    * Run the example from the project directory.
    *
    * @param asArg  not used
    */
    public static void main(String[] asArg)
            throws Exception
        {
        Properties propInit = new Properties();
        // The path is relative, so it resolves against the working directory, and
        // getElementsByTagName searches the whole document.
        NodeList   nodes    = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("example/webapp/WEB-INF/web.xml")).getElementsByTagName("context-param");
        for (int i = 0; i < nodes.getLength(); i++)
            {
            Element el = (Element) nodes.item(i);
            // Each context-param needs a param-name and a param-value, or item(0) yields null and
            // this throws; a repeated name keeps its last value.
            propInit.put(el.getElementsByTagName("param-name").item(0).getTextContent().trim(),
                        el.getElementsByTagName("param-value").item(0).getTextContent().trim());
            }
        // Put after the loop, so these two settings replace any same-named web.xml values.
        propInit.put(SessionHelper.CTX_INIT_FACTORY, "com.tangosol.coherence.servlet.weblogic103.DefaultFactory");
        propInit.put(SessionHelper.CTX_INIT_CLUSTER, "true");
        final WebAppServletContext ctx = new WebAppServletContext("example", propInit);

        SessionFilter filter = new SessionFilter();
        // The filter's init reads its listener list from the context's init parameters, so this
        // config's empty parameter set loses nothing.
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

        SessionHelper  helper = SessionHelper.ensureSessionHelper(ctx);
        ServletContext ctxApp = SessionHelper.getWrappedServletContext(ctx);
        System.out.println("the application's ServletContext: " + ctxApp);
        System.out.println("  is a WebAppServletContext: " + (ctxApp instanceof WebAppServletContext));

        ctxApp.setAttribute("greeting", "hello");
        System.out.println("setAttribute(\"greeting\", \"hello\") through it:");
        System.out.println("  getAttribute through it: " + ctxApp.getAttribute("greeting"));
        System.out.println("  in the cluster cache " + helper.getServletContextAttributeCache().getCacheName()
                + ": " + helper.getServletContextAttributeCache().get("greeting"));
        System.out.println("  in WebLogic's own context: " + ctx.getAttribute("greeting"));

        // The helper fetched above stays in hand after destroy clears the filter's reference, so
        // the cache can still be queried.
        filter.destroy();
        System.out.println("filter destroyed; the module's cache is active: "
                + helper.getServletContextAttributeCache().isActive());
        }
    }
