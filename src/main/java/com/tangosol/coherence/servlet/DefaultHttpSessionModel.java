package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpSession;

/**
* The DefaultHttpSessionModel is the session model of the
* DefaultHttpSessionCollection: the session and all of its attributes are
* serialized together.
*
* @see DefaultHttpSessionCollection
*/
public class DefaultHttpSessionModel
        extends AbstractHttpSessionModel
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor, required to deserialize the model.
    */
    public DefaultHttpSessionModel()
        {
        }

    /**
    * Construct a new model of the specified session.
    *
    * @param coll     the session collection
    * @param session  the HttpSession
    * @param sId      the session id
    */
    public DefaultHttpSessionModel(AbstractHttpSessionCollection coll, HttpSession session, String sId)
        {
        super(coll, session, sId);
        }
    }
