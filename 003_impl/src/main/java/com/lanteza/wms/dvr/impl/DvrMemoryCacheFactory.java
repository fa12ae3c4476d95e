package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 *  Factory class for creating an instance of IDvrChunkMemoryCache.
 */
public class DvrMemoryCacheFactory
{
    private static final Class<DvrMemoryCacheFactory> LOG_CLASS = DvrMemoryCacheFactory.class;

    /**
     * Default constructor
     */
    public DvrMemoryCacheFactory()
    {
    }

    /**
     * Creates an instance of IDvrChunkMemoryCache and initializes it.
     * 
     * @param dvrStreamStore - The stream store for this cache
     * @param className - The class name which MUST implement IDvrChunkMemoryCache
     * @return An initialized IDvrChunkMemoryCache instance or <code>null</code> when the specified className does not implement IDvrChunkMemoryCache, or the class is not found, or other error
     */
    public static IDvrChunkMemoryCache createInstance(IDvrStreamStore dvrStreamStore, String className)
    {
        IDvrChunkMemoryCache chunkCache = null;
        try
        {
            Class< ? > c = Class.forName(className);
            Object o = c.newInstance();
            if (!(o instanceof IDvrChunkMemoryCache))
            {
                WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.indexOf(-54 - -17, "") + className + Base64.indexOf(-7 - -62, ""));
                o = null;
            }
            chunkCache = (IDvrChunkMemoryCache) o;

            if (chunkCache != null)
                chunkCache.init(dvrStreamStore);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.indexOf(-3 - 23, "") + e.toString());
            e.printStackTrace();
        }
        return chunkCache;
    }
}
