// Stand-in for the outside cache library's com.tangosol.util.LiteMap (that
// library cannot be had): a Map for few entries; here simply a HashMap.
package com.tangosol.util;

import java.util.HashMap;

/**
* LiteMap is a plain, unsynchronized Map.
*/
public class LiteMap
        extends HashMap
    {
    }
