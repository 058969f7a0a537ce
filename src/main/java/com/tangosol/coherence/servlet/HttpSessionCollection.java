package com.tangosol.coherence.servlet;

import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionListener;

/**
* The HttpSessionCollection manages the HttpSessionModels of a web
* application: their creation, ownership by threads and members, storage and
* destruction.
* <p>
* A thread must <tt>enter</tt> a session before it uses the session's model,
* and <tt>exit</tt> it once for every successful enter.
*
* @see HttpSessionModel
*/
public interface HttpSessionCollection
    {
    // ----- HttpSessionCollection operations -------------------------------

    /**
    * Add a javax.servlet.http.HttpSessionListener to this collection.
    *
    * @param listener  the HttpSessionListener to add
    */
    public void addHttpSessionListener(HttpSessionListener listener);

    /**
    * Add a javax.servlet.http.HttpSessionAttributeListener to this
    * collection.
    *
    * @param listener  the HttpSessionAttributeListener to add
    */
    public void addHttpSessionAttributeListener(HttpSessionAttributeListener listener);

    /**
    * Create a new session model for the specified HttpSession; the new model
    * is entered once by the calling thread.
    *
    * @param session  the HttpSession
    *
    * @return the new HttpSessionModel
    */
    public HttpSessionModel create(HttpSession session);

    /**
    * Perform post-creation processing for the new HttpSession. This must be
    * done without holding a lock.
    *
    * @param session  the new HttpSession
    */
    public void postCreate(HttpSession session);

    /**
    * Obtain invocation ownership of a session.
    *
    * @param sId    the session id to enter
    * @param fWait  true if waiting is allowed to obtain ownership
    *
    * @return true if exclusive access to the session was obtained
    */
    public boolean enter(String sId, boolean fWait);

    /**
    * Drop the current thread's invocation ownership of a session.
    *
    * @param sId     the session id to exit
    * @param fFlush  if true, flush the model when the last reference is
    *                being released
    */
    public void exit(String sId, boolean fFlush);

    /**
    * Get the model of a session that is owned by the calling thread.
    *
    * @param sId  the session id
    *
    * @return the model, or null
    */
    public HttpSessionModel get(String sId);

    /**
    * Determine if a session by the specified id exists.
    *
    * @param sId  the session id
    *
    * @return true if the specified session exists
    */
    public boolean isExistent(String sId);

    /**
    * Determine if the model of the specified session is owned by the calling
    * thread.
    *
    * @param sId  the session id
    *
    * @return true if the model is owned by this thread
    */
    public boolean isOwned(String sId);

    /**
    * Destroy an existing session that is owned by the calling thread.
    *
    * @param sId  the id of the session to destroy
    */
    public void destroy(String sId);

    /**
    * Activate the owned model of the specified session.
    *
    * @param sId      the session id
    * @param session  the HttpSession for the model
    */
    public void activate(String sId, HttpSession session);

    /**
    * Determine if the owned model of the specified session is active.
    *
    * @param sId  the session id
    *
    * @return true if the specified session is active
    */
    public boolean isActive(String sId);

    /**
    * Enumerate the ids of the sessions held in this collection.
    *
    * @return an iterator of session ids
    */
    public Iterator iterateIds();

    /**
    * Iterate the ids of the sessions which may have expired.
    *
    * @return an iterator of session ids
    */
    public Iterator iteratePotentiallyExpiredIds();

    /**
    * Shut down this collection.
    */
    public void shutdown();


    // ----- inner interface: SessionDistributionController -----------------

    /**
    * A SessionDistributionController decides whether a session, and each of
    * its attributes, is kept local to this member or distributed.
    */
    public interface SessionDistributionController
        {
        /**
        * Initialize the controller.
        *
        * @param collection  the collection that uses the controller
        */
        public void init(HttpSessionCollection collection);

        /**
        * Determine if the specified (local) session should be distributed.
        *
        * @param model  the session model
        *
        * @return true if the session should be distributed
        */
        public boolean isSessionDistributed(HttpSessionModel model);

        /**
        * Determine if the specified (local) session attribute should be
        * distributed.
        *
        * @param model  the session model
        * @param sName  the attribute name
        *
        * @return true if the attribute should be distributed
        */
        public boolean isSessionAttributeDistributed(HttpSessionModel model, String sName);
        }


    // ----- inner interface: AttributeScopeController ----------------------

    /**
    * An AttributeScopeController maps logical attribute names to the names
    * under which they are stored, so that applications sharing sessions can
    * keep their attributes apart.
    */
    public interface AttributeScopeController
        {
        /**
        * Initialize the controller.
        *
        * @param sApplication  the application name
        */
        public void init(String sApplication);

        /**
        * Qualify the specified logical attribute name.
        *
        * @param sName  the logical attribute name
        *
        * @return the stored attribute name
        */
        public String qualifyAttributeName(String sName);

        /**
        * Extract the logical attribute name from a stored name.
        *
        * @param sName  the stored attribute name
        *
        * @return the logical attribute name, or null if the attribute is not
        *         visible
        */
        public String extractAttributeName(String sName);
        }
    }
