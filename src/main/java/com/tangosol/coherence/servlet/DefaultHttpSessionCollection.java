package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpSession;

/**
* The DefaultHttpSessionCollection is the session collection whose models
* keep all attributes of a session together, as one serialized value in the
* cluster session cache. It is named by the
* <tt>coherence-sessioncollection-class</tt> context parameter.
*
* @see DefaultHttpSessionModel
*/
public class DefaultHttpSessionCollection
        extends AbstractHttpSessionCollection
    {
    // ----- AbstractHttpSessionCollection methods --------------------------

    /**
    * {@inheritDoc}
    */
    protected AbstractHttpSessionModel instantiateModel(HttpSession session, String sId)
        {
        return new DefaultHttpSessionModel(this, session, sId);
        }
    }
