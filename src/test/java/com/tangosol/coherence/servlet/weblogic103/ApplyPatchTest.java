package com.tangosol.coherence.servlet.weblogic103;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
* Tests of the ApplyPatch console program, run on a WebLogic install directory
* whose weblogic.jar holds the stand-in WebAppServletContext.
*/
public class ApplyPatchTest
    {
    // ----- tests ----------------------------------------------------------

    /**
    * Patch weblogic.jar, then load the generated delegate from the patched jar
    * in a fresh class loader and check that it answers every ServletContext
    * call as the context it is built on.
    */
    @Test
    public void testPatch()
            throws Exception
        {
        // The jar goes to server/lib/weblogic.jar under the directory passed to ApplyPatch.
        File dir     = m_tmp.newFolder("wl");
        File fileLib = new File(dir, "server/lib/weblogic.jar");
        fileLib.getParentFile().mkdirs();

        // The jar holds just the one entry, copied from the class of that name on the test class
        // path.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(fileLib));
        out.putNextEntry(new JarEntry(ApplyPatch.ENTRY_CONTEXT));
        Files.copy(Paths.get(getClass().getClassLoader().getResource(ApplyPatch.ENTRY_CONTEXT).toURI()), out);
        out.close();
        // Original bytes, to compare with the weblogic.jar.bak that ApplyPatch leaves beside the
        // jar.
        byte[] abOrig = Files.readAllBytes(fileLib.toPath());

        assertTrue(run(dir.getPath()).contains("Done"));
        assertArrayEquals(abOrig, Files.readAllBytes(new File(fileLib.getPath() + ".bak").toPath()));

        // the parent sees the Servlet API but none of the weblogic stand-ins
        ClassLoader loaderParent = new ClassLoader(getClass().getClassLoader())
            {
            // The URLClassLoader asks its parent first; refusing weblogic.* makes both classes
            // load from the patched jar, so the assertSame below compares classes of one loader.
            protected Class loadClass(String sName, boolean fResolve)
                    throws ClassNotFoundException
                {
                if (sName.startsWith("weblogic."))
                    {
                    throw new ClassNotFoundException(sName);
                    }
                return super.loadClass(sName, fResolve);
                }
            };
        ClassLoader loader      = new URLClassLoader(new URL[] {fileLib.toURI().toURL()}, loaderParent);
        Class       clzCtx      = loader.loadClass("weblogic.servlet.internal.WebAppServletContext");
        Class       clzDelegate = loader.loadClass("weblogic.servlet.internal.CoherenceWebAppServletContextDelegate");
        // The generated class must extend the context class from the same jar.
        assertSame(clzCtx, clzDelegate.getSuperclass());

        ServletContext ctx = (ServletContext) clzCtx.getConstructor(String.class, Map.class)
                .newInstance("app", Collections.singletonMap("index.html", "init"));
        ServletContext ctxDelegate = (ServletContext) clzDelegate.getConstructor(clzCtx).newInstance(ctx);
        ctx.setAttribute("index.html", "attr");

        Exception e = new Exception("logged by the test");
        e.setStackTrace(new StackTraceElement[0]);

        // Every String argument is "index.html", the name put in the map and set as an attribute,
        // so the lookups return values.
        Method[] aMethod = ServletContext.class.getMethods();
        for (int i = 0; i < aMethod.length; i++)
            {
            Method   method = aMethod[i];
            Class[]  aclz   = method.getParameterTypes();
            Object[] aoArg  = new Object[aclz.length];
            for (int j = 0; j < aclz.length; j++)
                {
                // Any type other than String or Object gets the exception, which suits the
                // Throwable and Exception parameters of the log methods.
                aoArg[j] = aclz[j] == String.class ? "index.html" : aclz[j] == Object.class ? "attr" : e;
                }

            Object oExpect = method.invoke(ctx, aoArg);
            Object oActual = method.invoke(ctxDelegate, aoArg);
            // Enumerations have no value equality; they are copied to lists and compared in order.
            if (oExpect instanceof Enumeration)
                {
                oExpect = Collections.list((Enumeration) oExpect);
                oActual = Collections.list((Enumeration) oActual);
                }
            // The method name as message tells which call differed.
            assertEquals(method.getName(), oExpect, oActual);
            }

        // A write through the delegate must show on the context beneath it.
        ctxDelegate.setAttribute("b", "set through the delegate");
        assertEquals("set through the delegate", ctx.getAttribute("b"));
        }

    /**
    * Wrong input is reported: no argument, a path that is not a directory,
    * a directory without weblogic.jar.
    */
    @Test
    public void testWrongInput()
            throws Exception
        {
        // A plain file: the path exists but is not a directory.
        File file = m_tmp.newFile("weblogic.jar.txt");

        assertTrue(run().contains("Usage instructions:"));
        assertTrue(run(file.getPath()).contains("is not a directory."));
        // The temporary root is a directory but holds no server/lib/weblogic.jar.
        assertTrue(run(m_tmp.getRoot().getPath()).contains(
                "Unable to find an installation of Oracle WebLogic under"));
        }


    // ----- helpers --------------------------------------------------------

    /**
    * Run ApplyPatch and return what it printed to stdout and stderr.
    *
    * @param asArg  the command line arguments
    *
    * @return the printed text
    */
    private static String run(String... asArg)
        {
        // Both streams go to one buffer so a message on either is seen; the originals are restored
        // in finally even if main throws.
        PrintStream           outOrig = System.out;
        PrintStream           errOrig = System.err;
        ByteArrayOutputStream outBuf  = new ByteArrayOutputStream();
        PrintStream           outTest = new PrintStream(outBuf, true);

        System.setOut(outTest);
        System.setErr(outTest);
        try
            {
            ApplyPatch.main(asArg);
            }
        finally
            {
            System.setOut(outOrig);
            System.setErr(errOrig);
            }
        return outBuf.toString();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The temporary folder of a test.
    */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();
    }
