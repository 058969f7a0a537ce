package com.tangosol.coherence.servlet;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletContext;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.startup.Embedded;

/**
* An embedded Tomcat 6 on 127.0.0.1 for the tests. Each web application
* declares the SessionFilter on every request, the context parameters the
* test gives and the TestServlet on /test, in a web.xml that Tomcat reads as
* it reads any web application's.
*/
public class TomcatServer
    {
    /**
    * Start a Tomcat on a free port of 127.0.0.1.
    *
    * @throws Exception if Tomcat cannot start
    */
    public TomcatServer()
            throws Exception
        {
        // Binding port 0 lets the system choose a free port; the socket is closed again so the
        // connector below can bind that port.
        ServerSocket socket = new ServerSocket(0);
        m_nPort = socket.getLocalPort();
        socket.close();

        // createTempFile gives a unique name; the file is deleted and a directory of the same name
        // made in its place, used as both Catalina home and the host's application base.
        m_dirBase = File.createTempFile("tomcat", "");
        m_dirBase.delete();
        m_dirBase.mkdirs();

        Embedded embedded = m_embedded = new Embedded();
        embedded.setCatalinaHome(m_dirBase.getPath());
        Engine engine = embedded.createEngine();
        engine.setName("test");
        engine.setDefaultHost("localhost");
        m_host = embedded.createHost("localhost", m_dirBase.getPath());
        engine.addChild(m_host);
        embedded.addEngine(engine);
        embedded.addConnector(embedded.createConnector("127.0.0.1", m_nPort, false));
        embedded.start();
        }

    /**
    * Deploy a web application.
    *
    * @param sName     the application (and context path) name
    * @param asParams  context parameter names and values, in pairs
    */
    public void deploy(String sName, String[] asParams)
            throws Exception
        {
        // asParams holds names at even indexes and values at the odd index after each; an odd
        // length ends in ArrayIndexOutOfBoundsException.
        StringBuffer sb = new StringBuffer("<web-app><display-name>" + sName + "</display-name>");
        for (int i = 0; i < asParams.length; i += 2)
            {
            sb.append("<context-param><param-name>").append(asParams[i])
              .append("</param-name><param-value>").append(asParams[i + 1])
              .append("</param-value></context-param>");
            }
        sb.append("<filter><filter-name>session</filter-name><filter-class>")
          .append(SessionFilter.class.getName()).append("</filter-class></filter>")
          .append("<filter-mapping><filter-name>session</filter-name><url-pattern>/*</url-pattern></filter-mapping>")
          .append("<servlet><servlet-name>test</servlet-name><servlet-class>")
          .append(TestServlet.class.getName()).append("</servlet-class></servlet>")
          .append("<servlet-mapping><servlet-name>test</servlet-name><url-pattern>/test</url-pattern></servlet-mapping>")
          .append("</web-app>");

        // web.xml goes to <base>/<name>/WEB-INF, so the docBase dir.getParent() is <base>/<name>
        // and the context path is /<name>.
        File dir = new File(m_dirBase, sName + "/WEB-INF");
        dir.mkdirs();
        Writer writer = new FileWriter(new File(dir, "web.xml"));
        writer.write(sb.toString());
        writer.close();

        // web.xml is written before the context is created and added, since Tomcat reads it as the
        // context starts.
        Context ctx = m_embedded.createContext('/' + sName, dir.getParent());
        m_host.addChild(ctx);
        // Kept by name for undeploy and getServletContext; deploying a name twice replaces the
        // entry.
        m_mapContext.put(sName, ctx);
        }

    /**
    * Undeploy a web application; its filter is destroyed.
    *
    * @param sName  the application name
    */
    public void undeploy(String sName)
        {
        // Removing the context from the host stops it, which destroys its filter.
        m_host.removeChild((Context) m_mapContext.remove(sName));
        }

    /**
    * Return the container's ServletContext of a web application.
    *
    * @param sName  the application name
    *
    * @return the ServletContext
    */
    public ServletContext getServletContext(String sName)
        {
        // An unknown name throws NullPointerException.
        return ((Context) m_mapContext.get(sName)).getServletContext();
        }

    /**
    * Stop Tomcat.
    */
    public void stop()
            throws Exception
        {
        m_embedded.stop();
        }

    /**
    * Request a URL of this server as a browser with one session cookie would.
    *
    * @param sPath     the path and query of the URL
    * @param asCookie  the session cookie: in [0] the Cookie header value to
    *                  send (or null), out the Set-Cookie value (if any)
    *
    * @return the response body
    */
    public String get(String sPath, String[] asCookie)
            throws Exception
        {
        // sPath is appended directly after the port, so it must start with '/'.
        HttpURLConnection con = (HttpURLConnection)
                new URL("http://127.0.0.1:" + m_nPort + sPath).openConnection();
        // asCookie needs at least one element; a null [0] sends no cookie.
        if (asCookie[0] != null)
            {
            con.setRequestProperty("Cookie", asCookie[0]);
            }
        // HttpURLConnection throws IOException here on an error status, so only a successful
        // response returns.
        InputStream in = con.getInputStream();
        // "\\A" matches only at the start of input, so next() returns the whole stream as one
        // token; an empty body throws NoSuchElementException.
        String sBody = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();

        // Only the first Set-Cookie is kept, cut at its first ';': "JSESSIONID=abc!7; Path=/wl81"
        // becomes "JSESSIONID=abc!7". Without one, asCookie[0] keeps the value sent.
        List listSet = (List) con.getHeaderFields().get("Set-Cookie");
        if (listSet != null)
            {
            asCookie[0] = ((String) listSet.get(0)).split(";")[0];
            }
        // Surrounding whitespace is dropped before callers compare the body.
        return sBody.trim();
        }

    private Embedded m_embedded;
    private Host     m_host;
    private File     m_dirBase;
    private int      m_nPort;
    private Map      m_mapContext = new HashMap();
    }
