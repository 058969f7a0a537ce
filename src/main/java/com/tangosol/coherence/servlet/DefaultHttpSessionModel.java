package com.tangosol.coherence.servlet;

import com.tangosol.util.ExternalizableHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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


    // ----- AbstractHttpSessionModel methods -------------------------------

    /**
    * {@inheritDoc}
    */
    protected AttributeHolder instantiateAttributeHolder()
        {
        return new DefaultAttributeHolder();
        }

    /**
    * {@inheritDoc}
    */
    protected AttributeHolder instantiateAttributeHolder(String sName, Object oValue)
        {
        return new DefaultAttributeHolder(sName, oValue);
        }


    // ----- inner class: DefaultAttributeHolder ----------------------------

    /**
    * The AttributeHolder of the DefaultHttpSessionModel: it finds out before
    * the model is written whether its value can be serialized, so that a
    * value that cannot is dropped, or kept locally where local attributes
    * are allowed.
    */
    public class DefaultAttributeHolder
            extends AttributeHolder
        {
        /**
        * Default constructor.
        */
        public DefaultAttributeHolder()
            {
            }

        /**
        * Construct a DefaultAttributeHolder.
        *
        * @param sName   the name of the attribute
        * @param oValue  the value of the attribute
        */
        public DefaultAttributeHolder(String sName, Object oValue)
            {
            super(sName, oValue);
            }

        /**
        * Serialize the value to find out whether it can be serialized.
        *
        * @throws IOException if the value cannot be serialized
        */
        protected void prepareWrite()
                throws IOException
            {
            ExternalizableHelper.writeObject(
                    new DataOutputStream(new ByteArrayOutputStream()), getInternalValue());
            }
        }
    }
