package kti.xml.servlet.cache;

import java.util.Hashtable;

/**
 * Keeps the output of the servlet in memory for a limited time.
 * Every entry remembers when it was put; an entry older than the
 * refresh time counts as absent, so the caller reads its source again.
 */
public class ServletCache {

   long maxTime; //refresh time in milliseconds

   Hashtable data = new Hashtable();  //key -> stored object
   Hashtable times = new Hashtable(); //key -> time it was put (Long)

   public ServletCache(long maxTime) {
      this.maxTime = maxTime;
   }

   //refresh time in seconds
   public long getMaxTime() {
      return maxTime / 1000;
   }

   public boolean isCacheActive() {
      return maxTime > 0;
   }

   public synchronized void subPut(String key, Object value) {
      data.put(key, value);
      times.put(key, Long.valueOf(System.currentTimeMillis()));
   }

   //true only while the entry is younger than the refresh time
   public synchronized boolean containsKey(String key) {
      Long put = (Long) times.get(key);
      return put != null && System.currentTimeMillis() - put.longValue() < maxTime;
   }

   public synchronized Object get(String key) {
      return data.get(key);
   }
}
