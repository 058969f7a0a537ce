package com.tangosol.coherence.servlet;

/**
* The HttpSessionModel is the state of one HttpSession as it is kept by an
* HttpSessionCollection. The HttpSession objects handed to the application
* delegate to the model of their session.
*
* @see HttpSessionCollection
*/
public interface HttpSessionModel
    {
    // ----- HttpSession interface ------------------------------------------

    /**
    * Return the value of the specified attribute.
    *
    * @param sName  the attribute name
    *
    * @return the attribute value, or null
    */
    public Object getAttribute(String sName);

    /**
    * Return the names of the attributes of the session.
    *
    * @return an array of attribute names
    */
    public String[] getAttributeNameArray();

    /**
    * Return the time when the session was created.
    *
    * @return the creation time in milliseconds
    */
    public long getCreationTime();

    /**
    * Return the session identifier.
    *
    * @return the session id
    */
    public String getId();

    /**
    * Return the last time that the session was accessed.
    *
    * @return the last accessed time in milliseconds
    */
    public long getLastAccessedTime();

    /**
    * Return the time in seconds that the session may stay idle.
    *
    * @return the maximum inactive interval in seconds; a negative value
    *         means that the session never expires
    */
    public int getMaxInactiveInterval();

    /**
    * Determine if the session has been idle for longer than its maximum
    * inactive interval.
    *
    * @return true if the session has expired
    */
    public boolean isExpired();

    /**
    * Determine if the client has not yet joined the session.
    *
    * @return true if the session is new
    */
    public boolean isNew();

    /**
    * Remove the specified attribute.
    *
    * @param sName  the attribute name
    */
    public void removeAttribute(String sName);

    /**
    * Indicate that the session has been returned to the client, so that it
    * is no longer new.
    */
    public void sessionReturned();

    /**
    * Bind the specified value to the session under the specified name.
    *
    * @param sName   the attribute name
    * @param oValue  the attribute value; not null
    */
    public void setAttribute(String sName, Object oValue);

    /**
    * Specify the time in seconds that the session may stay idle.
    *
    * @param cSeconds  the maximum inactive interval in seconds
    */
    public void setMaxInactiveInterval(int cSeconds);

    /**
    * Set the last accessed time of the session to the current time.
    */
    public void touch();
    }
