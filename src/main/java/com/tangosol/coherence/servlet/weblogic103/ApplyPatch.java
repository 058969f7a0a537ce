package com.tangosol.coherence.servlet.weblogic103;

import com.tangosol.coherence.servlet.WebPluginInstaller;
import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;

import java.io.File;
import java.io.IOException;

/**
* The ApplyPatch console program injects Coherence into the Oracle WebLogic
* library.
*/
public class ApplyPatch
        extends WebPluginInstaller.ApplyPatch
    {
    // ----- constants -----------------------------------------------------

    /**
    * The ServletContext class entry name.
    */
    public static final String ENTRY_CONTEXT =
            "weblogic/servlet/internal/WebAppServletContext.class";


    // ----- console entry point -------------------------------------------

    /**
    * This console application injects Coherence into the install dir.
    *
    * @param asArg  command line arguments
    */
    public static void main(String[] asArg)
        {
        // verify command line arguemnts

        if (asArg.length != 1)
            {
            showInstructions();
            return;
            }

        // determine the container dir
        String sPath = asArg[0];
        // An empty path is reported as a usage error instead of being resolved against the working
        // directory.
        if (sPath == null || sPath.length() == 0)
            {
            showInstructions();
            return;
            }
        File dir = new File(sPath);
        // This is also false when the path does not exist at all.
        if (!dir.isDirectory())
            {
            out("The specified path (\"" + sPath + "\") is not a directory.");
            return;
            }

        // make sure we can find the WebLogic library
        ApplyPatch patcher = new ApplyPatch();
        // init signals a missing library with IllegalArgumentException. Any exception here is
        // reported as "not found", and nothing is patched.
        try
            {
            patcher.init(dir);
            }
        catch (Exception e)
            {
            err("Unable to find an installation of " + patcher.getContainerName() + " under \"" +
                    dir.getAbsolutePath() + "\"");
            return;
            }

        // apply the plugin to the library
        patcher.install();
        }

    /**
    * Print a set of instructions for running the application.
    */
    public static void showInstructions()
        {
        out();
        out("Usage instructions:");
        out();
        out("    java " + ApplyPatch.class.getName() + " <install dir>");
        out();
        out("(Where <install dir> is an Oracle WebLogic installation directory)");
        out();
        }


    // ----- WebPluginInstaller methods ------------------------------------

    /**
    * Initialize the ApplyPatch.
    *
    * @param dir  the container directory
    *
    * @exception IllegalArgumentException if the library could not be found
    */
    public void init(File dir)
        {
        String sLib = getLibraryName();

        // The search order is dir/server/lib, then dir/lib, then dir itself, and the first regular
        // file found wins. For example, /opt/wl/server/lib/weblogic.jar is used even if
        // /opt/wl/weblogic.jar also exists.
        File fileLib = new File(new File(dir, "server/lib"), sLib);
        // Checking isFile as well rejects a directory that happens to carry the library's name.
        if (!fileLib.exists() || !fileLib.isFile())
            {
            fileLib = new File(new File(dir, "lib"), sLib);
            if (!fileLib.exists() || !fileLib.isFile())
                {
                fileLib = new File(dir, sLib);
                if (!fileLib.exists() || !fileLib.isFile())
                    {
                    // The exception has no message because main prints its own text naming the
                    // directory.
                    throw new IllegalArgumentException();
                    }
                }
            }

        setLibrary(fileLib);
        }

    /**
    * Return the name of the web container that this class instruments.
    *
    * @return the name of the web container that this class instruments
    */
    public String getContainerName()
        {
        return "Oracle WebLogic";
        }

    /**
    * Return the name of the web container library that this class instruments.
    *
    * @return the name of the web container library that this class instruments
    */
    public String getLibraryName()
        {
        return "weblogic.jar";
        }

    /**
    * Process an Entry from the Weblogic library that is being patched.
    *
    * @param entry   the entry being processed
    * @param reader  the Reader from which to read classes
    * @param writer  the Writer to which to write classes
    *
    * @exception IOException  on an I/O error
    */
    protected void processEntry(ApplicationEntry entry, ApplicationReader reader,
                                    ApplicationWriter writer)
            throws IOException
        {
        // The name must match ENTRY_CONTEXT exactly, with forward slashes. That one entry produces
        // two outputs, the extended class and a delegate, while every other entry is copied
        // unchanged.
        if (entry.getName().equals(ENTRY_CONTEXT))
            {
            // extend the class file
            extendEntry(entry, reader, writer);

            // add a delegate implementation of the class
            createDelegateEntry(entry, reader, writer);
            }
        else
            {
            // other entry
            copyEntry(entry, reader, writer);
            }
        }
    }
