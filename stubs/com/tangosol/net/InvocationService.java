// Stand-in for the outside cache library's com.tangosol.net.InvocationService
// (that library cannot be had): a service that runs tasks on members.
package com.tangosol.net;

import java.util.Set;

/**
* InvocationService runs Invocable tasks on members of the service.
*/
public interface InvocationService
        extends Service
    {
    /**
    * Run the task on every member of the set, asynchronously, reporting each
    * member and then the completion to the observer.
    *
    * @param task        the task
    * @param setMembers  the members to run it on
    * @param observer    the observer, or null
    */
    public void execute(Invocable task, Set setMembers, InvocationObserver observer);
    }
