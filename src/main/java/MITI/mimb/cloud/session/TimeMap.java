/*
 * A concurrent map that removes each entry whose last recorded access is older than a
 * time-to-live. Access times live in the parallel keyTtlMap and are refreshed by put and
 * updateLastAccess, but not by get. A daemon Timer runs MapCleaner at a fixed period, first at
 * construction.
 */
package MITI.mimb.cloud.session;

import MITI.messages.MimbCloudProvider.MCP;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class TimeMap<K, V> extends ConcurrentHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private Map<K, Instant> keyTtlMap = new ConcurrentHashMap<>();
	private int ttlAfterLastAccessMin = 30;
	private Timer cleanUpTimer = null;
	
	
	class MapCleaner extends TimerTask {
		
		private TimeMap<K, V> map;
		
		public MapCleaner(TimeMap<K, V> map) {
			this.map = map;
		}
		
		@Override
		public void run() {	
			Instant instant = Instant.now();
			var keysToExpire = new HashMap<K, Instant>();
			for (var entry: map.keyTtlMap.entrySet()) {
				// toMinutes truncates, so with the default of 30 an entry 30 minutes 59 seconds
				// old gives 30 and stays; it expires only at 31 full minutes.
				var ttl = Duration.between(entry.getValue(), instant).toMinutes();
				if (ttl > ttlAfterLastAccessMin) {
					keysToExpire.put(entry.getKey(), entry.getValue());
				}
			}
			
			if (keysToExpire.size() > 0) {
				MCP.DEBUG.log(String.format("Deleting keys: %s", keysToExpire.keySet()));
			}
			
			// An entry accessed since it was collected keeps its newer access time and stays.
			keysToExpire.forEach((key, accessed) -> {			
				// remove(k, accessed) succeeds only if the access time is still the one collected;
				// returning null from compute then deletes the value.
				map.compute(key, (k, v) -> map.keyTtlMap.remove(k, accessed) ? null : v);
			});		
		}	
	}
	
	
	
	public TimeMap(int periodMinutes) {
		cleanUpTimer = new Timer(true);
		// The period is converted to milliseconds, e.g. 5 minutes gives 300000.
		cleanUpTimer.scheduleAtFixedRate(new MapCleaner(this), 0, periodMinutes * 60 * 1000);
	}
	public TimeMap(int periodMinutes, int ttlAfterLastAccessMin) {
		this(periodMinutes);
		this.ttlAfterLastAccessMin = ttlAfterLastAccessMin;
	}
	
	public TimeMap() {
		this(30);
	}
	
	public void updateLastAccess(K key) {
		keyTtlMap.put(key, Instant.now());
	}
	
		
	@Override
	public V put(K key, V value) {
	    // Every put also refreshes the entry's access time, before the value is stored, so a
	    // clean-up running meanwhile keeps the new value.
	    updateLastAccess(key);	  
	    return super.put(key, value);
	}

}
