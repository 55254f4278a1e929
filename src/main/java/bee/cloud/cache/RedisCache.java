/*
 * Implements Cache over Redis through Jedis. The constructor builds a Config from the property
 * map, then a Cedis that parses the host list and creates the connection pool. Each operation
 * borrows a Jedis from cedis.getJedis(), which also selects the configured database index, and
 * closes it in finally so the connection returns to the pool even when Redis throws. Lists can
 * also be reached through StackList objects bound to one key. getStack() with no argument keeps
 * one StackList per calling class in the stacks map.
 */
package bee.cloud.cache;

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
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Cache驱动
 */
public class RedisCache implements Cache{

	private Config config;
	private Cedis cedis;
	/**
	 * Holds "" when no group is given, otherwise group plus a dot, so "user" becomes "user.".
	 */
	private String group;
	
	protected RedisCache(String group,Map<String,String> pros){
		this.group = Format.isEmpty(group)?"":group+".";
		onInstance(pros);
	}
	
	/**
	 * Config must be assigned before Cedis is created, because the Cedis constructor reads
	 * config.host, the pool settings and the index. Calling this again replaces both objects.
	 */
	public void onInstance(Map<String,String> params) {
		config = new Config(params);
		cedis = new Cedis();
	}

	@Override
	public String get(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.get(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Map<String, String> gets(Set<String> keys) {
		Jedis jedis = cedis.getJedis();
		try {
			Map<String,String> map = new HashMap<String,String>();
			// Issues one GET per key over a single borrowed connection. Keys that Format.isEmpty
			// rejects are skipped, and keys missing in Redis map to null.
			for(String key : keys){
				if(Format.isEmpty(key))continue;
				map.put(key, jedis.get(key));
			}
			return map;
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public Set<String> keys(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.keys(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void set(String key, String value) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.set(key, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void set(String key, String value, int seconds) {
		Jedis jedis = cedis.getJedis();
		try {
			// SETEX takes the seconds before the value, which is the reverse of this method's
			// parameter order.
			jedis.setex(key, seconds, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void del(String...keys) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.del(keys);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public boolean exists(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.exists(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void expire(String key, int seconds) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.expire(key, seconds);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void expire(String key, Date date) {
		Jedis jedis = cedis.getJedis();
		try {
			// EXPIREAT 以秒为单位的时间戳
			jedis.expireAt(key, date.getTime() / 1000);
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public void persist(String key){
		Jedis jedis = cedis.getJedis();
		try {
			jedis.persist(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long incr(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.incr(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long incr(String key, long increment) {
		Jedis jedis = cedis.getJedis();
		try {
			// A negative increment decrements, so incr("n", -2) on 5 yields 3.
			return jedis.incrBy(key, increment);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Set<String> hkeys(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hkeys(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public boolean hexists(String key,String field) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hexists(key,field);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public Map<String,String> hgetAll(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hgetAll(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public String hget(String key,String field) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hget(key,field);
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public Map<String,String> hgets(String key,String...field) {
		Jedis jedis = cedis.getJedis();
		try {
			Map<String,String> values = new HashMap<String,String>();
			// Issues one HGET per field over the same connection and skips empty field names. A
			// field missing in Redis maps to null.
			for(String f : field){
				if(Format.isEmpty(f))continue;
				values.put(f, jedis.hget(key,f));
			}
			return values;
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public Map<String,Map<String,String>> hgets(Set<String> keys,String...field) {
		// An empty or null key set yields null, not an empty map. Each key borrows its own
		// connection through hgets(key, field).
		if(keys==null || keys.size()==0)return null;
		Map<String,Map<String,String>> values = new HashMap<String,Map<String,String>>();
		for(String key:keys){
			values.put(key, hgets(key,field));
		}
		return values;
	}

	@Override
	public void hset(String key,Map<String,String> values) {
		Jedis jedis = cedis.getJedis();
		try {
			// Returning inside try still runs finally, so the borrowed connection is closed even
			// for empty input.
			if(values == null || values.isEmpty())return;
			for(Map.Entry<String,String> entry : values.entrySet()){
				jedis.hset(key, entry.getKey(), entry.getValue());
			}
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public void hset(String key, String field, String value) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.hset(key, field, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public void hdel(String key, String... fields) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.hdel(key, fields);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long hincrBy(String key, String field, long value) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hincrBy(key, field, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long hincrBy(String key, String field) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hincrBy(key, field,1);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	@Override
	public long hlen(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hlen(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	public long llen(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.llen(key);
		} finally {
			// Closing directly has the same effect as returnResource for a non-null connection: it
			// goes back to the pool.
			jedis.close();
		}
	}

	@Override
	public String lpop(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.lpop(key);
		} finally {
			jedis.close();
		}
	}

	@Override
	public long lpush(String key, String... val) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.lpush(key, val);
		} finally {
			jedis.close();
		}
	}

	@Override
	public String rpop(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.rpop(key);
		} finally {
			jedis.close();
		}
	}

	@Override
	public long rpush(String key, String... val) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.rpush(key, val);
		} finally {
			cedis.returnResource(jedis);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.config = null;
		this.cedis = null;
	}
	
	// ---------------流水队列 -----------------/
	private static class ManageStack{
		private class Item{
			long time;
			Jedis jedis;
			Stack stack;
		}
		private static Map<String,Item> stacks = new HashMap<String,Item>();
	}
	/**
	 * Stacks handed out by getStack(), keyed by the digest of the calling class; the map is
	 * guarded by getStack's lock.
	 */
	private Map<String,Stack> stacks = new HashMap<String,Stack>();
	/**
	 * The key depends on the depth of the call stack. It assumes getStack() calls getKey()
	 * directly, so that frame 3 is the caller, and adding any wrapper method would shift the
	 * frame. Only the caller's class name varies between callers, so every method of one class
	 * shares one key.
	 */
	private String getKey(){
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StackTraceElement ste = stack[3];	// 0:getStackTrace 1:getKey 2:getStack 3:调用者
		
		String key = ste.getClass().getResource("/")+ste.getClassName().replace(".", "/");
		Log.debug(key);
		return MD5.encode(key);
	}
	
	/**
	 * The returned StackList is named by the MD5 digest, so that digest is also the Redis list key
	 * it works on.
	 */
	public synchronized Stack getStack(){
		String visitor = getKey();
		if(stacks.containsKey(visitor) && stacks.get(visitor)!=null){
			return stacks.get(visitor);
		}else{
			Stack stack = new StackList(visitor);
			stacks.put(visitor, stack);
			return stack;
		}
	}
	
	@Override
	public synchronized Stack getStack(String key){
		// Each call creates a new StackList, but two calls with the same key still operate on the
		// same Redis list.
		return new StackList(key);
	}
	
	private class StackList implements Stack{

		private final String key;
		/**
		 * Last time a connection was borrowed, in milliseconds, updated by jedis().
		 */
		private long time = 0;
		
		private StackList(String key){
			this.key = key;
		}
		
		/**
		 * Callers open the result in try-with-resources, so closing it returns the connection to
		 * the pool.
		 */
		private synchronized Jedis jedis(){	// 每次操作从池中借连接，用完即还
			this.time = System.currentTimeMillis();
			return cedis.getJedis();
		}

		/**
		 * redis:从左边进
		 */
		@Override
		public void lpush(String...values){
			try (Jedis jedis = jedis()) {
				jedis.lpush(key, values);
			}
		}
		
		/**
		 * redis:从右边进
		 */
		@Override
		public void rpush(String...values){
			try (Jedis jedis = jedis()) {
				jedis.rpush(key, values);
			}
		}
		
		@Override
		public String lpop(){
			try (Jedis jedis = jedis()) {
				return jedis.lpop(key);
			}
		}
		@Override
		public String rpop(){
			try (Jedis jedis = jedis()) {
				return jedis.rpop(key);
			}
		}
		
		@Override
		public long llen(){
			try (Jedis jedis = jedis()) {
				return jedis.llen(key);
			}
		}
		@Override
		public List<String> lrange(long start,long end){
			try (Jedis jedis = jedis()) {
				return jedis.lrange(key, start, end);
			}
		}
		@Override
		public long lrem(long count,String value){
			try (Jedis jedis = jedis()) {
				return jedis.lrem(key, count, value);
			}
		}
		
		/**
		 * 以下为扩展集合方法+Redis方法
		 */
		//1.从左边取count个
		public List<String> lpop(int count) {
			List<String> list = new ArrayList<String>();
			try (Jedis jedis = jedis()) {
				// Runs count separate pops on one connection, so the batch is not atomic. Once the
				// list is empty each pop adds null, so count 3 on the list [a,b] yields
				// [a,b,null].
				for (int i = 0; i < count; i++) {
					list.add(jedis.lpop(key));
				}
			}
			return list;
		}
		//1.从右边取count个
		public List<String> rpop(int count) {
			List<String> list = new ArrayList<String>();
			try (Jedis jedis = jedis()) {
				for (int i = 0; i < count; i++) {
					list.add(jedis.rpop(key));
				}
			}
			return list;
		}
		
		//2.从start取到末尾
		public List<String> lrange(long start){
			// An end of -1 means the last element, so lrange() equals lrange(0,-1), the whole
			// list.
			return lrange(start,-1);
		}
		
		@Override
		public List<String> lrange(){
			return lrange(0);
		}

		//3.修剪多余数据，并保留有用数组
		@Override
		public void ltrim(long start,long end) {
			try (Jedis jedis = jedis()) {
				// Keeps only the elements from start to end, both inclusive, and removes the rest.
				jedis.ltrim(key, start, end);
			}
		}

		@Override
		public String lindex(long index) {
			try (Jedis jedis = jedis()) {
				return jedis.lindex(key, index);
			}
		}

		@Override
		public void lset(long index, String value) {
			try (Jedis jedis = jedis()) {
				jedis.lset(key, index, value);
			}
		}

		@Override
		public String rpoplpush(String dstkey) {
			try (Jedis jedis = jedis()) {
				// Atomically moves the tail of this list to the head of dstkey and returns that
				// element.
				return jedis.rpoplpush(key, dstkey);
			}
		}
		
	}
	
	/**
	 * Holds the connection state for one RedisCache. A single host gets a Host and a JedisPool,
	 * while several hosts also get a JedisCluster.
	 */
	class Cedis{
		private Host host = null;
		private JedisPool pool;
		private boolean signle = true;
		private boolean poolRisError;
		private final JedisPoolConfig jpc = new JedisPoolConfig();
		private JedisCluster cluster;
		
		private Cedis(){
			initHost();
			init();
		}
		
		private void initHost(){
			// Hosts are split on comma or semicolon, and exactly one entry means single-server
			// mode.
			String[] hosts = config.host.split(",|;");
			signle = hosts.length==1;
			if(!signle){
				Set<HostAndPort> nodes = new HashSet<HostAndPort>();
				for(int i=0;i<hosts.length;i++){
					String[] tmp = hosts[i].split(":");
					String host = tmp[0].trim();
					// A port after ":" is parsed with 6379 as the fallback, so "h2:7000" gives
					// port 7000 and a bare "h1" gives 6379.
					int port = tmp.length > 1 ? Format.strToInt(tmp[1].trim(), 6379) : 6379; 
					nodes.add(new HostAndPort(host,port));
				}
				this.cluster = new JedisCluster(nodes);
				
			}else{
				String[] tmp = hosts[0].split(":");
				String host = tmp[0].trim();
				int port = tmp.length > 1 ? Format.strToInt(tmp[1].trim(), 6379) : 6379; 
				this.host = new Host(host, port);
			}
		}
		
		private synchronized void init() {
			// The pool is built only once, even if init is called again.
			if (this.pool != null)
				return;
			jpc.setMaxIdle(config.maxIdle);
			jpc.setMaxWaitMillis(config.maxWait);
			// The total is fixed at 1000 here; config.maxActive is not applied to the pool.
			jpc.setMaxTotal(1000);
			// Validating connections when they are borrowed, returned and idle keeps dropped
			// connections from being handed out.
			jpc.setTestOnBorrow(true);
			jpc.setTestOnReturn(true);
			jpc.setTestWhileIdle(true);
			initPool();
		}
		
		private void initPool() {
			jpc.setTestOnReturn(true);
			jpc.setTestWhileIdle(true);
			this.pool = new JedisPool(jpc, host.host, host.port, config.timeout, config.password);
		}
		
		protected synchronized Jedis getJedis(){
			Jedis jedis = pool.getResource();
			// Database selection is repeated on every borrow, so each caller works on config.index
			// whatever the pooled connection was last used for.
			jedis.select(config.index);
			return jedis;
		}
		
		protected void returnResource(Jedis jedis){
			// A null connection is ignored, so a failed borrow does not cause a second exception
			// here.
			if(jedis!=null)jedis.close();
	    }
	}
	
	class Host {
		final String host;
		final int port;
		private Host(String host,int port) {
			this.host = host;
			this.port = port;
		}
	}
	
	/** 缓存设置 */
	class Config{
		final String host,password;
	    final int timeout,maxActive,maxIdle,maxWait,index;
		
	    /**
	     * With no map at all, the defaults are timeout 0, maxActive 3000 and maxIdle 3000. With a
	     * map, the second argument given to strToInt is the fallback. The maxIdle fallback is half
	     * of maxActive, so maxActive "800" gives maxIdle 400.
	     */
	    private Config(Map<String,String> params){
	    	if(params==null){
	    		host = "127.0.0.1:6379";
	    		password=null;
	    		timeout = 0;
	    		maxActive = 3000;
	    		maxIdle = maxActive;
	    		maxWait = 5000;
	    		index = 0;
	    	}else{
	    		host = params.containsKey("host")?params.get("host"):"127.0.0.1:6379";
	    		password=params.get("password");
	    		timeout = Format.strToInt(params.get("timeout"), 5000);
	    		maxActive = Format.strToInt(params.get("maxActive"), 1000);
	    		maxIdle = Format.strToInt(params.get("maxIdle"), maxActive/2);
	    		maxWait = Format.strToInt(params.get("maxWait"), 5000);
	    		index = Format.strToInt(params.get("index"), 0);
	    	}
	    }
	}
}
