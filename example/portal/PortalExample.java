import com.bea.p13n.cache.Cache;
import com.bea.p13n.cache.CacheFactory;

import com.tangosol.coherence.weblogic.PortalCacheProvider;

/**
* PortalExample plays WebLogic Portal: it loads the PortalCacheProvider for a
* scope, starts it, and uses one of its caches, printing what comes back.
*/
public class PortalExample
    {
    /**
    * Run the example.
    *
    * @param asArg  not used
    */
    public static void main(String[] asArg)
        {
        PortalCacheProvider provider = new PortalCacheProvider();
        provider.setScopeIdentifier("portal-example");
        CacheFactory.setCacheProvider(provider);
        try
            {
            provider.init();

            Cache cache = CacheFactory.getCache("greetings");
            System.out.println("put    -> " + cache.put("hello", "world"));
            System.out.println("get    -> " + cache.get("hello"));
            System.out.println("remove -> " + cache.remove("hello"));
            System.out.println("get    -> " + cache.get("hello"));
            }
        catch (RuntimeException e)
            {
            System.out.println(e.getMessage());
            }
        }
    }
