// Stand-in for WebLogic's weblogic.rjvm.LocalRJVM (WebLogic cannot be had): the
// local Java VM of a WebLogic cluster, here identified by a random value drawn
// once, when the class is loaded (WebLogic loads it once per JVM).
package weblogic.rjvm;

import java.security.SecureRandom;

/**
* LocalRJVM represents this Java VM.
*/
public class LocalRJVM
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct the LocalRJVM of this Java VM.
    */
    private LocalRJVM()
        {
        m_sID = Long.toHexString(new SecureRandom().nextLong());
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Return the LocalRJVM of this Java VM.
    *
    * @return the LocalRJVM singleton
    */
    public static LocalRJVM getLocalRJVM()
        {
        return s_rjvm;
        }

    /**
    * Return the id of this Java VM.
    *
    * @return an id that differs from one Java VM to another
    */
    public Object getID()
        {
        return m_sID;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The LocalRJVM of this Java VM.
    */
    private static final LocalRJVM s_rjvm = new LocalRJVM();

    /**
    * The id of this Java VM.
    */
    private String m_sID;
    }
