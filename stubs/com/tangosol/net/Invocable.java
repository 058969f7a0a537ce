// Stand-in for the outside cache library's com.tangosol.net.Invocable (that
// library cannot be had): a task that an InvocationService runs.
package com.tangosol.net;

/**
* Invocable is a task run by an InvocationService.
*/
public interface Invocable
        extends Runnable
    {
    /**
    * Called by the service before the task runs.
    *
    * @param service  the service running the task
    */
    public void init(InvocationService service);

    /**
    * Return the result of the task once it has run.
    *
    * @return the result
    */
    public Object getResult();
    }
