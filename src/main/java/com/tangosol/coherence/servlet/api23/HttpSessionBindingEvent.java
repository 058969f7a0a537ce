package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.AbstractHttpSessionModel;

import javax.servlet.http.HttpSession;

/**
* An HttpSessionBindingEvent whose value is read from the attribute's holder
* only when a listener asks for it.
*/
public class HttpSessionBindingEvent
        extends javax.servlet.http.HttpSessionBindingEvent
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpSessionBindingEvent.
    *
    * @param session  the session the attribute is bound to or unbound from
    * @param sName    the attribute name
    * @param holder   the holder of the attribute
    */
    public HttpSessionBindingEvent(HttpSession session, String sName,
            AbstractHttpSessionModel.AttributeHolder holder)
        {
        super(session, sName);
        m_holder = holder;
        }


    // ----- HttpSessionBindingEvent methods --------------------------------

    /**
    * Return the value of the attribute.
    *
    * @return the attribute value
    */
    public Object getValue()
        {
        return m_holder.getValue();
        }


    // ----- data members ---------------------------------------------------

    /**
    * The holder of the attribute.
    */
    private AbstractHttpSessionModel.AttributeHolder m_holder;
    }
