/*
 * A manual check with a main method: it writes and reads back one key 10000 times through a
 * SignleCache built with a null group and null properties, printing 20 values per line;
 * testCluster does a single set and get through a local JedisCluster.
 */
package bee.cloud.cache;

import bee.cloud.cache.redis.signle.SignleCache;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

public class ClusterTest {

	public static void main(String[] args) {
		testJedis();
	}
	
	private static void testCluster(){
		Set<HostAndPort> nodes = new HashSet<HostAndPort>();
		nodes.add(new HostAndPort("127.0.0.1",6379));
		
		JedisCluster jc = new JedisCluster(nodes);
		
		jc.set("test", "aaaa");
		System.out.println(jc.get("test"));
	}
	
	private static void testJedis(){
		Cache cache = new SignleCache(null, null);
		for(int i=0;i<10000;i++){
			cache.set("test", "b"+i);
			System.out.print(cache.get("test")+";");
			
			if((i+1) % 20 ==0){
				System.out.println();
			}
		}
		
	}
	
}
