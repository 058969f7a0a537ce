// Stand-in for the class that ApplyPatch (WebPluginInstaller.createDelegateEntry)
// generates into the patched weblogic.jar; WebLogic cannot be had, so the project
// compiles WebAppServletContextProxy against this source. The generated class is a
// WebAppServletContext built on another one, to which it forwards every
// ServletContext method; WebAppServletContextProxy overrides all of them, so this
// stand-in holds only the constructor it calls. It must never be packed into the
// stand-in weblogic.jar: the patch adds it there.
package weblogic.servlet.internal;

import java.util.Collections;

/**
* A WebAppServletContext built on another WebAppServletContext.
*/
public class CoherenceWebAppServletContextDelegate
        extends WebAppServletContext
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a delegate of the given context.
    *
    * @param ctx  the WebAppServletContext that the generated class forwards to
    */
    public CoherenceWebAppServletContextDelegate(WebAppServletContext ctx)
        {
        super(null, Collections.EMPTY_MAP);
        }
    }
