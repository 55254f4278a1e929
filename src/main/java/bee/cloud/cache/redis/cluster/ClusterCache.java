/*
 * Implements the Cache interface on a Redis cluster through a JedisCluster client. The constructor
 * parses settings into Config and then builds Cedis, which tunes a pool config and opens the
 * cluster client; almost every method forwards one command to that client. Multi-key reads and
 * multi-field hash writes loop, sending one command per key or field. StackList presents one Redis
 * list as a Stack, and the no-argument getStack caches one per calling class.
 */
package bee.cloud.cache.redis.cluster;

import bee.cloud.cache.Cache;
import bee.tool.log.Log;
import bee.tool.string.Format;
import bee.tool.string.MD5;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

public class ClusterCache implements Cache {
	private Config config;
	private Cedis cedis;
	private String group;

	public ClusterCache(String group, Map<String, String> pros) {	
		// An empty group becomes "", and any other gains a trailing dot, so "kaoqin" becomes
		// "kaoqin.".
		this.group = Format.isEmpty(group) ? "" : group+".";
		onInstance(pros);
	}


	/**
	 * Config must be assigned first, because the Cedis constructor reads its fields while
	 * connecting.
	 */
	public void onInstance(Map<String, String> params) {
		config = new Config(params);
		cedis = new Cedis();
	}

	@Override
	public String get(String key) {
		return cedis.cluster.get(key);
	}
	
	
	@Override
	public Map<String,String> gets(Set<String> keys) {
		Map<String,String> map=new HashMap<>();
		for(String key:keys){
			if(Format.isEmpty(key)){
				continue;
			}
			map.put(key, cedis.cluster.get(key));
		}
		
		return map;
	}

	@Override
	public Set<String> keys(String pattern) {
		return cedis.cluster.keys(pattern);
	}

	@Override
	public void set(String key, String value) {
		cedis.cluster.set(key, value);
	}

	@Override
	public void set(String key, String value, int seconds) {
		// SETEX takes the seconds before the value, hence the reordered arguments.
		cedis.cluster.setex(key, seconds, value);
	}

	@Override
	public void del(String... keys) {
		cedis.cluster.del(keys);
	}

	@Override
	public boolean exists(String key) {
		return cedis.cluster.exists(key);
	}

	@Override
	public void expire(String key, int seconds) {
		cedis.cluster.expire(key, seconds);
	}

	@Override
	public void expire(String key, Date date) {
		// expireAt takes a Unix timestamp in seconds
		cedis.cluster.expireAt(key, date.getTime() / 1000);
	}

	@Override
	public void persist(String key) {
		cedis.cluster.persist(key);
	}

	@Override
	public long incr(String key) {
		return cedis.cluster.incr(key);
	}

	@Override
	public long incr(String key, long increment) {
		return cedis.cluster.incrBy(key, increment);
	}

	@Override
	public Set<String> hkeys(String key) {
		return cedis.cluster.hkeys(key);
	}

	@Override
	public boolean hexists(String key, String field) {
		return cedis.cluster.hexists(key, field);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return cedis.cluster.hgetAll(key);
	}

	@Override
	public String hget(String key, String field) {
		return cedis.cluster.hget(key, field);
	}
	@Override
	public Map<String, String> hgets(String key,String... field) {
		Map<String,String> values = new HashMap<>();
		for(String f:field){
			if(!Format.isEmpty(f)){
				values.put(f,cedis.cluster.hget(key, f));
			}
		}
		return values;
	}
	@Override
	public  Map<String,Map<String, String>> hgets(Set<String> keys,String... field) {
		// Returns null, not an empty map, for a null or empty key set; each key's map comes from
		// hgets, so blank field names are dropped and absent fields map to null.
		if(keys == null || keys.size() == 0){
			return null;
		}
		Map<String,Map<String, String>> values = new HashMap<>();
		for(String key:keys){
			values.put(key,hgets(key,field));
		}
		return values;
	}

	@Override
	public void hset(String key,Map<String, String> values) {
		// Null or empty input does nothing; otherwise one HSET runs per entry, so the fields land
		// one by one rather than together.
		if(values == null || values.isEmpty()){
			return;
		}
		for(Map.Entry<String, String>  entry:values.entrySet()){
			cedis.cluster.hset(key ,entry.getKey(), entry.getValue());
		}
	}
	
	@Override
	public void hset(String key, String field, String value) {
		cedis.cluster.hset(key, field, value);
	}

	@Override
	public void hdel(String key, String... fields) {
		cedis.cluster.hdel(key, fields);
	}

	@Override
	public long hincrBy(String key, String field, long value) {
		return cedis.cluster.hincrBy(key, field, value);
	}

	@Override
	public long hincrBy(String key, String field) {
		return cedis.cluster.hincrBy(key, field, 1);
	}

	@Override
	public long hlen(String key) {
		return cedis.cluster.hlen(key);
	}

	@Override
	public long llen(String key) {
		return cedis.cluster.llen(key);
	}

	@Override
	public String lpop(String key) {
		return cedis.cluster.lpop(key);
	}

	@Override
	public long lpush(String key, String... val) {
		return cedis.cluster.lpush(key, val);
	}

	@Override
	public String rpop(String key) {
		return cedis.cluster.rpop(key);
	}

	@Override
	public long rpush(String key, String... val) {
		return cedis.cluster.rpush(key, val);
	}
	
	class Cedis {
		private final JedisPoolConfig jpc = new JedisPoolConfig();
		private JedisCluster cluster;

		private Cedis() {
			init();
			initHost();
		}

		private void initHost() {
			// Nodes are split on comma or semicolon, each as host[:port], with port 6379 when it
			// is absent or unparsable by Format.strToInt; "a:7000;b" yields a:7000 and b:6379.
			String[] hosts = config.host.split(",|;");
			Set<HostAndPort> nodes = new HashSet<>();
			for (int i = 0; i < hosts.length; i++) {
				String[] tmp = hosts[i].split(":");
				String host = tmp[0].trim();
				int port = tmp.length > 1 ? Format.strToInt(tmp[1].trim(),6379):6379 ;
				nodes.add(new HostAndPort(host, port));
			}
			// Argument order is connection timeout, socket timeout, attempts, password and pool
			// config, all taken from Config.
			cluster = new JedisCluster(nodes,config.connectionTimeout,config.timeout,config.maxAttempts, config.password,jpc);
		}

		private synchronized void init() {
			jpc.setMaxIdle(config.maxIdle);
			jpc.setMaxWaitMillis(config.maxWait);
			jpc.setMaxTotal(1000);
			// Connections are validated on borrow, on return and while idle.
			jpc.setTestOnBorrow(true);
			jpc.setTestOnReturn(true);
			jpc.setTestWhileIdle(true);
		}

		protected synchronized JedisCluster getJedisCluster() {
			return cluster;
		}
	}

	class Config {
		final String host;
		final String password;
		final int timeout;
		final int maxActive;
		final int maxIdle;
		final int maxWait;
		final int maxAttempts;
		final int connectionTimeout;

		private Config(Map<String, String> params) {
			// Without params every field takes a fixed default; timeout is 0 here, whereas a map
			// lacking "timeout" gives 5000.
			if (params == null) {
				host = "127.0.0.1:6379";
				password = null;
				timeout = 0;
				maxActive = 3000;
				maxIdle = maxActive;
				maxWait = 5000;
				maxAttempts = 3;
				connectionTimeout = 10000;
			} else {
				this.host = params.containsKey("host")?params.get("host"):"127.0.0.1:6379";
				this.password = params.get("password");
				this.timeout = Format.strToInt(params.get("timeout"), 5000);
				this.maxActive =Format.strToInt(params.get("maxActive"),1000);
				// Reads maxActive, which is already assigned above: maxActive "800" gives a
				// default maxIdle of 400, and no maxActive gives 500.
				this.maxIdle = Format.strToInt(params.get("maxIdle"),maxActive/2);
				this.maxWait = Format.strToInt(params.get("maxWait"),5000);
				this.maxAttempts = Format.strToInt(params.get("maxAttempts"),3);
				this.connectionTimeout = Format.strToInt(params.get("connectionTimeout"),10000);
				
			}
		}
	}


	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		config = null;
		cedis = null;
	}
	
	/**
	 * StackLists made by the no-argument getStack, keyed by the MD5 of the caller's key string;
	 * access is guarded by getStack's lock.
	 */
	private Map<String,Stack> stacks=new HashMap<>();
	
	
	
	private String getKey(){
		StackTraceElement[] stack=Thread.currentThread().getStackTrace();
		// The index depends on this exact call depth, so calling getKey from anywhere but getStack
		// picks the wrong frame.
		StackTraceElement ste=stack[3];	// 0:getStackTrace 1:getKey 2:getStack 3:调用者
		// getResource runs on StackTraceElement's own class, not the caller's, so only the
		// caller's class name varies the key and every caller in one class shares a StackList.
		String key=ste.getClass().getResource("/")+ste.getClassName().replace(".", "/");
		Log.debug(key);
		return MD5.encode(key);	
	}
	@Override
	public synchronized Stack getStack() {
		String visitor=getKey();
		if(stacks.containsKey(visitor) && stacks.get(visitor)!=null){
			return stacks.get(visitor);
		}
		Stack stack=new StackList(visitor);
		stacks.put(visitor ,stack);
		return stack;
	}
	
	@Override
	public synchronized Stack getStack(String key) {
		return new StackList(key);
	}
	
	private class StackList implements Stack{
		private final String key;
		private StackList(String key){
			this.key=key;
		}

		@Override
		public void lpush(String... values) {
			cedis.cluster.lpush(key, values);
		}

		@Override
		public void rpush(String... values) {
			cedis.cluster.rpush(key, values);
		}

		@Override
		public String lpop() {
			return cedis.cluster.lpop(key);
		}

		@Override
		public String rpop() {
			return cedis.cluster.rpop(key);
		}

		@Override
		public long llen() {
			return cedis.cluster.llen(key);
		}

		@Override
		public List<String> lrange(long start, long end) {
			return cedis.cluster.lrange(key, start, end);
		}


		@Override
		public long lrem(long count, String value) {
			return cedis.cluster.lrem(key, count, value);
		}


		@Override
		public List<String> lpop(int count) {
			List<String> list=new ArrayList<>();
			for(int i=0;i<count;i++){
				list.add(cedis.cluster.lpop(key));
			}
			return list;
		}


		@Override
		public List<String> rpop(int count) {
			List<String> list=new ArrayList<>();
			for(int i=0;i<count;i++){
				list.add(cedis.cluster.rpop(key));
			}
			return list;
		}


		@Override
		public List<String> lrange(long start) {
			// -1 is Redis's last index, so lrange(2) returns from the third element to the end and
			// lrange() returns the whole list.
			return lrange(start, -1);
		}


		@Override
		public List<String> lrange() {
			return lrange(0);	
		}


		@Override
		public void ltrim(long start, long end) {
			cedis.cluster.ltrim(key, start, end);
		}


		@Override
		public String lindex(long index) {
			return cedis.cluster.lindex(key, index);
		}


		@Override
		public void lset(long index, String value) {
			cedis.cluster.lset(key, index, value);
		}


		@Override
		public String rpoplpush(String dstkey) {
			return cedis.cluster.rpoplpush(key, dstkey);
		}		
	}
}
