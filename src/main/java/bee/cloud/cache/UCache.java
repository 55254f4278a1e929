/*
 * Keeps per-token session data as one cache hash per token, on top of a single shared Cache chosen
 * once by init, which must run before any other method. Handles are memoized in ucaches by token;
 * reads and getToken() push the hash's expiry back to timeout seconds, while the set methods do
 * not. init also schedules the Clear task every timeout seconds, which drops handles whose token
 * key no longer exists in the cache. The static methods give plain key/value access to the same
 * cache, and getToken(account) renews that key's expiry before reading it.
 */
package bee.cloud.cache;

import bee.tool.timer.Control;
import bee.tool.timer.Task;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UCache {
	private static Cache cache=null;
	private static Map<String, UCache> ucaches=new ConcurrentHashMap<>();
	/**
	 * Seconds, used both as the sliding expiry and as the Clear interval; setTimeout after init
	 * changes later expiries but not the interval already handed to Control.
	 */
	private static int timeout=45*60;//45分钟
	private final String token;
	
	private static boolean isInit=false;
	private UCache(String token) {
		this.token=token;
		refresh();
		
	}
	
	public  synchronized static void init(String cacheGroup){
		if(cache==null){
			cache=CacheManage.getCache(cacheGroup);	
			isInit=true;
			Control.Config config=new Control.Config(Clear.class);
			config.interval=timeout;
			Control.start(config);
		}		
	}
	
	public static boolean isInit(){
		return isInit;
	}
	
	public static boolean exists(String token){
		return cache.exists(token);
	}
	
	public static void setTimeout(int time){
		timeout=time;
	}
	/**
	 * 把token放到缓存
	 * @param account
	 * @param token
	 */
	public static void setToken(String account,String token){
		cache.set(account ,token ,timeout);		
	}
	
	public static void setV(String key,String value,int seconds){
		cache.set(key, value, seconds);
	}
	
	public static String getV(String key){
		return cache.get(key);
	}
	/**
	 * 返回缓存的token
	 * @param account
	 * @return
	 */
	public static String getToken(String account){
		if(cache.exists(account)){
			cache.expire(account ,timeout);
		}		
		return cache.get(account);
	}
	/**
	 * 删除token
	 * @param token
	 */
	public static void remove(String token){
		cache.del(token);
	}
	
	
	public static  UCache instence(String token){
		if(!ucaches.containsKey(token)){
			UCache uCache=new UCache(token);
			ucaches.put(token ,uCache);
		}
		return ucaches.get(token);
	}
	
	public void refresh(){
		if(cache.exists(token)){
			cache.expire(token ,timeout);
		}
	}
	
	public String getToken(){
		refresh();		
		return token;
	}
	
	public UCache set(String key,String value){
		cache.hset(token,key,value);
		return this;
	}
	
	public UCache set(Map<String, String> values){
		cache.hset(token, values);
		return this;
	}
	
	public String get(String key){
		refresh();		
		return cache.hget(token,key);
	}
	
	public Map<String,String> get(){
		refresh();
		return cache.hgetAll(token);
	}
	
	public static class Clear extends Task {
		private static boolean isGo=false;
		@Override
		protected void go() {
			if(isGo){
				return;
			}
			isGo=true;
			try{
				Iterator<String> keys=ucaches.keySet().iterator();
				while(keys.hasNext()){
					if(!cache.exists(keys.next())){
						keys.remove();
					}
				}
			}finally{
				isGo=false;
			}
		}
			
	};
}
