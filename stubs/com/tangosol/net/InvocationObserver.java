// Stand-in for the outside cache library's com.tangosol.net.InvocationObserver
// (that library cannot be had): receives the outcome of an
// InvocationService.execute call.
package com.tangosol.net;

/**
* InvocationObserver learns how an invocation went on each member.
*/
public interface InvocationObserver
    {
    /**
    * The task completed on a member.
    *
    * @param member   the member
    * @param oResult  the task's result
    */
    public void memberCompleted(Member member, Object oResult);

    /**
    * The task failed on a member.
    *
    * @param member  the member
    * @param e       the failure
    */
    public void memberFailed(Member member, Throwable e);

    /**
    * A member left before the task completed on it.
    *
    * @param member  the member
    */
    public void memberLeft(Member member);

    /**
    * The invocation is over on all members.
    */
    public void invocationCompleted();
    }
