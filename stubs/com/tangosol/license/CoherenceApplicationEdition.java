// Stand-in for the outside cache library's licence check
// com.tangosol.license.CoherenceApplicationEdition (that library cannot be
// had): constructing it checks for an Application Edition licence. No such
// licence is available here, so it always refuses.
package com.tangosol.license;

/**
* CoherenceApplicationEdition is a licence check that always fails.
*/
public final class CoherenceApplicationEdition
    {
    /**
    * Check for the licence; there is none, so this always throws.
    *
    * @throws IllegalStateException always
    */
    public CoherenceApplicationEdition()
        {
        throw new IllegalStateException("No Coherence Application Edition licence is available");
        }
    }
