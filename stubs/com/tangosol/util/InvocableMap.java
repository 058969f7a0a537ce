// Stand-in for the outside cache library's com.tangosol.util.InvocableMap
// (that library cannot be had): a map that runs processors and aggregators
// against its entries where they are stored.
package com.tangosol.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
* InvocableMap runs agents against its entries.
*/
public interface InvocableMap
        extends Map
    {
    /**
    * Run the processor atomically against the entry of the key.
    *
    * @param oKey   the key
    * @param agent  the processor
    *
    * @return the result of the processor
    */
    public Object invoke(Object oKey, InvocableMap.EntryProcessor agent);

    /**
    * Run the aggregator against the entries of the keys.
    *
    * @param collKeys  the keys
    * @param agent     the aggregator
    *
    * @return the result of the aggregator
    */
    public Object aggregate(Collection collKeys, InvocableMap.EntryAggregator agent);


    // ----- inner interface: Entry -----------------------------------------

    /**
    * An entry given to an agent.
    */
    public interface Entry
            extends Map.Entry
        {
        /**
        * Return whether the entry exists in the map.
        *
        * @return true if the entry exists
        */
        public boolean isPresent();

        /**
        * Remove the entry from the map.
        *
        * @param fSynthetic  true if the removal is not a client action
        */
        public void remove(boolean fSynthetic);
        }


    // ----- inner interface: EntryProcessor --------------------------------

    /**
    * An agent that processes one entry.
    */
    public interface EntryProcessor
        {
        /**
        * Process the entry.
        *
        * @param entry  the entry
        *
        * @return the result
        */
        public Object process(InvocableMap.Entry entry);
        }


    // ----- inner interface: EntryAggregator -------------------------------

    /**
    * An agent that aggregates a set of entries.
    */
    public interface EntryAggregator
        {
        /**
        * Aggregate the entries.
        *
        * @param setEntries  a set of InvocableMap.Entry
        *
        * @return the result
        */
        public Object aggregate(Set setEntries);
        }
    }
