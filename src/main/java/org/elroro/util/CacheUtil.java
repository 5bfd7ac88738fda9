/*
 * Static helpers over one shared Ehcache CacheManager that store and fetch objects in named
 * caches; get, put and contains each create the named cache on first use.
 */
package org.elroro.util;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class CacheUtil {

    public static CacheManager cm = CacheManager.create();
    
    public static Object get(String cache, String key) {
        Cache c = getCache(cache);
        Element e = c.get(key);
        if (e != null) {
            Log.debug("CacheUtil.get() : cache hit [" + key + "]");
        }
        return e == null ? null : e.getObjectValue();
    }
    
    public static void put(String cache, String key, Object obj) {
        Log.debug("CacheUtil.put() : cache [" + cache + "] key [" + key + "]");
        Cache c = getCache(cache);
        c.put(new Element(key,obj));
    }
    
    public static boolean contains(String cache, String key) {
        Cache c = getCache(cache);
        return c.isKeyInCache(key);
    }
    
    /**
     * The unlocked check serves the common case, and the second check under the manager's lock
     * stops two threads adding the same cache. New caches hold 50 elements in memory, with no disk
     * overflow, and expire entries two hours after creation or last access.
     */
    private static Cache getCache(String key) {
        if (cm.cacheExists(key)) {
            return cm.getCache(key);
        } else {
            synchronized (cm) {
                if (cm.cacheExists(key)) {
                    return cm.getCache(key);
                }
                // 2 hours
                cm.addCache(new Cache(key, 50, false, false, 7200, 7200));
                return cm.getCache(key);
            }
        }
    }
    
}
