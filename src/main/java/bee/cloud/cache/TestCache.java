/*
 * Runs a concurrent load test on the cache layer and logs timings. testUcache binds UCache to the
 * "login" group, then starts 100 threads that each make 100 per-token UCache handles, write one
 * hash field, and log existence, the read-back value and time elapsed since class load. threadTest
 * does string-key writes, expiries and a shared counter increment on the "kaoqin" group through
 * 100 Timers that repeat every 180000 ms. main runs only testUcache.
 */
package bee.cloud.cache;

import bee.tool.log.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TestCache {
	static final long start=System.currentTimeMillis();
	
	static class UcacheThread implements Runnable{

		@Override
		public void run() {
			for(int i=0;i<100;i++){
				String tk=System.currentTimeMillis()+":"+i;
				UCache cache=UCache.instence(tk);
				cache.set(tk ,tk);
				Log.info(tk+" is "+UCache.exists(tk));
				Log.info(tk+"="+cache.get(tk));
				Log.info("used:"+(System.currentTimeMillis()-start));			
			}
		}		
	}
	
	public static void testUcache(){
		Log.info("ok");
		// init must come before any handle is made, because the UCache constructor calls refresh
		// on the static cache.
		UCache.init("login");
		final long start=System.currentTimeMillis();
		for(int i=0;i<100;i++){	
			Thread t1=new Thread(new UcacheThread());
			t1.start();		
		}
		Log.info("ok:"+(System.currentTimeMillis()-start));
	}
	
	
	
	public static void threadTest(){
		Log.info("ok");
		
		Cache cache=CacheManage.getCache("kaoqin");
		cache.get("aa1");
		Log.info("sdf");
		Log.info(cache.get("incr"));
		
		final long start=System.currentTimeMillis();
		for(int i=0;i<100;i++){		
			Timer t=new Timer();			
			t.schedule(new TimerTask(){
				public void run() {
					for(int i=0;i<100;i++){
						Cache cache=CacheManage.getCache("kaoqin");
						cache.set("aa"+i ,""+i);
						cache.expire("aa"+i ,50000);
						Log.info("aa"+i+" is "+cache.exists("aa"+i));
						Log.info("aa"+i+"="+cache.get("aa"+i));
						Log.info(cache.incr("incr"));
						Log.info("used:"+(System.currentTimeMillis()-start));
					}
				}
				
			} , 0 ,180000);	
			
		}
		Log.info("ok:"+(System.currentTimeMillis()-start));
	}
	
	
	
	public static void main(String[] args) {
		testUcache();
	}
}
