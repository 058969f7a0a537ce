package com.tangosol.coherence.servlet.management;

/**
* The management interface of the HttpSessionManager: the statistics of the
* session collection of one web application.
*/
public interface HttpSessionManagerMBean
    {
    /**
    * Return the average lifetime, in seconds, of the destroyed sessions.
    *
    * @return the average session lifetime in seconds
    */
    public int getAverageModelLifetime();

    /**
    * Return the average size, in bytes, of the session updates.
    *
    * @return the average update size
    */
    public int getAverageModelSize();

    /**
    * Return the maximum size, in bytes, of the session updates.
    *
    * @return the maximum update size
    */
    public int getMaxModelSize();

    /**
    * Return the minimum size, in bytes, of the session updates.
    *
    * @return the minimum update size
    */
    public int getMinModelSize();

    /**
    * Return the number of destroyed sessions.
    *
    * @return the number of destroyed sessions
    */
    public int getModelDeaths();

    /**
    * Return the number of session updates.
    *
    * @return the number of session updates
    */
    public int getModelUpdates();

    /**
    * Reset the statistics.
    */
    public void resetStatistics();
    }
