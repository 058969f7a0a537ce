// Stand-in for the invocation service of the outside cache library (that
// library cannot be had): runs tasks on a service thread for the members
// given (here only the local member can be one).
package com.tangosol.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
* SimpleInvocationService is the InvocationService of invocation-scheme.
*/
class SimpleInvocationService
        extends SimpleService
        implements InvocationService
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct a running service.
    *
    * @param sName  the service name
    */
    SimpleInvocationService(String sName)
        {
        super(sName, TYPE);
        }


    // ----- InvocationService interface ------------------------------------

    /**
    * Run the task on the service thread, with the context class loader of
    * the service, once for every member of the set (only the local member
    * can be one): init, run, then memberCompleted (or memberFailed); finally
    * invocationCompleted, also for an empty set.
    *
    * @param task        the task
    * @param setMembers  the members to run it on
    * @param observer    the observer
    */
    public void execute(final Invocable task, Set setMembers, final InvocationObserver observer)
        {
        final List listMembers = new ArrayList(setMembers);
        m_executor.execute(new Runnable()
            {
            public void run()
                {
                Thread.currentThread().setContextClassLoader(getContextClassLoader());
                for (Iterator iter = listMembers.iterator(); iter.hasNext(); )
                    {
                    Member member = (Member) iter.next();
                    try
                        {
                        task.init(SimpleInvocationService.this);
                        task.run();
                        observer.memberCompleted(member, task.getResult());
                        }
                    catch (Throwable e)
                        {
                        observer.memberFailed(member, e);
                        }
                    }
                observer.invocationCompleted();
                }
            });
        }


    // ----- internal -------------------------------------------------------

    /**
    * {@inheritDoc}
    */
    void shutdown()
        {
        m_executor.shutdown();
        super.shutdown();
        }


    // ----- constants and data members -------------------------------------

    /**
    * The service type.
    */
    static final String TYPE = "Invocation";

    /**
    * The service thread.
    */
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
        public Thread newThread(Runnable task)
            {
            Thread thread = new Thread(task, "InvocationService:" + m_sName);
            thread.setDaemon(true);
            return thread;
            }
        });
    }
