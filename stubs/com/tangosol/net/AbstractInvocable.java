// Stand-in for the outside cache library's com.tangosol.net.AbstractInvocable
// (that library cannot be had): a base for Invocable tasks that keeps the
// result.
package com.tangosol.net;

import com.tangosol.util.Base;

/**
* AbstractInvocable is a base for tasks run by an InvocationService.
*/
public abstract class AbstractInvocable
        extends Base
        implements Invocable
    {
    // ----- Invocable interface --------------------------------------------

    /**
    * Called by the service before the task runs; does nothing.
    *
    * @param service  the service running the task
    */
    public void init(InvocationService service)
        {
        }

    /**
    * Return the result set by setResult.
    *
    * @return the result (the same reference)
    */
    public Object getResult()
        {
        return m_oResult;
        }


    // ----- accessors ------------------------------------------------------

    /**
    * Set the result of the task.
    *
    * @param oResult  the result
    */
    protected void setResult(Object oResult)
        {
        m_oResult = oResult;
        }


    // ----- data members ---------------------------------------------------

    /**
    * The result of the task.
    */
    private Object m_oResult;
    }
