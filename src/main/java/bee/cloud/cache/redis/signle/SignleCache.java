/*
 * Wraps a single Redis server behind the Cache interface using a Jedis connection pool. The
 * constructor parses a string map into Config and then builds a Cedis. Config must exist first
 * because the Cedis constructor reads it for the host, pool limits, timeout and password. Each
 * cache method borrows a connection through Cedis.getJedis, which selects the configured database
 * index. It then runs one Redis command and closes the connection in a finally block, which hands
 * it back to the pool. Stack objects bind list commands to one key, and each of their operations
 * borrows its own connection.
 */
package bee.cloud.cache.redis.signle;

import bee.cloud.cache.Cache;
import bee.tool.log.Log;
import bee.tool.string.Format;
import bee.tool.string.MD5;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class SignleCache implements Cache {
	private Config config;
	/**
	 * Pool wrapper shared by every operation, including the inner StackList; it must be set before
	 * any cache method is called.
	 */
	private Cedis cedis;
	/**
	 * Holds the group name followed by a dot, or an empty string when none is given; for example
	 * "orders" becomes "orders.".
	 */
	private String group;

	public SignleCache(String group, Map<String, String> pros) {
		this.group = Format.isEmpty(group) ? "" : group + ".";
		onInstance(pros);
	}

	/**
	 * Replaces both config and pool wrapper; the order matters because the Cedis constructor reads
	 * the config field.
	 */
	public void onInstance(Map<String, String> params) {
		config = new Config(params);
		cedis = new Cedis();
	}

	public String get(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.get(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	/**
	 * Runs one GET per key over a single borrowed connection; empty keys are skipped, and keys
	 * absent in Redis are put in the map with a null value rather than left out.
	 */
	public Map<String, String> gets(Set<String> keys) {
		Jedis jedis = cedis.getJedis();
		try {
			Map<String, String> map = new HashMap<String, String>();
			for (String key : keys) {
				if (Format.isEmpty(key)) {
					continue;
				}
				map.put(key, jedis.get(key));
			}
			return map;
		} finally {
			cedis.returnResource(jedis);
		}
	}

	/**
	 * Runs KEYS with a glob pattern such as "user:*", which scans the whole selected database in
	 * one command.
	 */
	public Set<String> keys(String pattern) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.keys(pattern);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public void set(String key, String value) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.set(key, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	/**
	 * SETEX stores the value with a time to live; Jedis takes the arguments as key, seconds,
	 * value.
	 */
	public void set(String key, String value, int seconds) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.setex(key, seconds, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public void del(String... keys) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.del(keys);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public boolean exists(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.exists(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public void expire(String key, int seconds) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.expire(key, seconds);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	/**
	 * Integer division drops the milliseconds, so a Date whose getTime() is 12999 expires at
	 * second 12.
	 */
	public void expire(String key, Date date) {
		Jedis jedis = cedis.getJedis();
		try {
			// EXPIREAT expects a unix timestamp in seconds
			jedis.expireAt(key, date.getTime() / 1000);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public void persist(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.persist(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	/**
	 * INCR treats a missing key as 0, so the first call on a new key returns 1.
	 */
	public long incr(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.incr(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public long incr(String key, long increment) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.incrBy(key, increment);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public Set<String> hkeys(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hkeys(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public boolean hexists(String key, String field) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hexists(key, field);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public Map<String, String> hgetAll(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hgetAll(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public String hget(String key, String field) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hget(key, field);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	/**
	 * Fetches the fields with one HGET each over a single connection; empty field names are
	 * skipped and absent fields map to null.
	 */
	public Map<String, String> hgets(String key, String... field) {
		Jedis jedis = cedis.getJedis();
		try {
			Map<String, String> values = new HashMap<String, String>();
			for (String f : field) {
				if (!Format.isEmpty(f)) {
					values.put(f, jedis.hget(key, f));
				}
			}
			return values;
		} finally {
			cedis.returnResource(jedis);
		}
	}

	/**
	 * Returns null, not an empty map, for a null or empty key set; otherwise each key gets its own
	 * inner map from the method above, which borrows a fresh connection per key.
	 */
	public Map<String, Map<String, String>> hgets(Set<String> keys,
			String... field) {
		if (keys == null || keys.size() == 0) {
			return null;
		}
		Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();
		for (String key : keys) {
			values.put(key, this.hgets(key, field));
		}
		return values;
	}

	/**
	 * The connection is borrowed before the empty check, and the finally block still closes it on
	 * that early return; each entry is written with its own HSET.
	 */
	public void hset(String key, Map<String, String> values) {
		Jedis jedis = cedis.getJedis();
		try {
			if (values == null || values.isEmpty()) {
				return;
			}
			for (Map.Entry<String, String> entry : values.entrySet()) {
				jedis.hset(key, entry.getKey(), entry.getValue());
			}
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public void hset(String key, String field, String value) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.hset(key, field, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public void hdel(String key, String... fields) {
		Jedis jedis = cedis.getJedis();
		try {
			jedis.hdel(key, fields);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public long hincrBy(String key, String field, long value) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hincrBy(key, field, value);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	/**
	 * Adds one to the field; a missing field starts from 0, so the first call returns 1.
	 */
	public long hincrBy(String key, String field) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hincrBy(key, field, 1);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	public long hlen(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.hlen(key);
		} finally {
			cedis.returnResource(jedis);
		}
	}

	/**
	 * Closes the connection directly; for a pooled Jedis, close hands it back to the pool, which
	 * is what returnResource does after its null check.
	 */
	public long llen(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.llen(key);
		} finally {
			jedis.close();
		}
	}

	public String lpop(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.lpop(key);
		} finally {
			jedis.close();
		}
	}

	public long lpush(String key, String... val) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.lpush(key, val);
		} finally {
			jedis.close();
		}
	}

	public String rpop(String key) {
		Jedis jedis = cedis.getJedis();
		try {
			return jedis.rpop(key);
		} finally {
			jedis.close();
		}
	}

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
		config = null;
		cedis = null;
	}

	/**
	 * Caches one Stack per caller key for this instance; guarded by the synchronized getStack.
	 */
	private Map<String, Stack> stacks = new HashMap<String, Stack>();

	/**
	 * Index 3 is the caller of getStack only while getKey is called directly from getStack, as the
	 * inline note says. The key joins a resource location with the caller's class name written
	 * with slashes, e.g. a.b.C gives ".../a/b/C". It is then hashed with MD5. It depends on the
	 * class alone, so every method of one class shares one Stack.
	 */
	private String getKey() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StackTraceElement ste = stack[3];	// 0:getStackTrace 1:getKey 2:getStack 3:调用者
		String key = ste.getClass().getResource("/")
				+ ste.getClassName().replace(".", "/");
		Log.debug(key);
		return MD5.encode(key);
	}

	/**
	 * Synchronized so the lookup and the put happen together; repeated calls from the same caller
	 * class get the same StackList.
	 */
	public synchronized Stack getStack() {
		String visitor = getKey();
		if (stacks.containsKey(visitor) && stacks.get(visitor) != null) {
			return stacks.get(visitor);
		}

		Stack stack = new StackList(visitor);
		stacks.put(visitor, stack);
		return stack;
	}

	/**
	 * Unlike the no-argument version, this builds a new StackList on each call and caches nothing;
	 * the key is used directly as the Redis list name.
	 */
	public synchronized Stack getStack(String key) {
		return new StackList(key);
	}

	/**
	 * Static map from a string to Item records, each holding a timestamp, a connection and a
	 * stack.
	 */
	private static class ManageStack {
		private static Map<String, Item> stacks = new HashMap<String, Item>();

		private class Item {
			long time;
			Jedis jedis;
			Stack stack;
		}
	}

	/**
	 * Binds list commands to one Redis key. Each method borrows a connection through jedis() in
	 * try-with-resources, so the connection is closed even when the command throws.
	 */
	private class StackList implements Stack {
		private final String key;
		/**
		 * Milliseconds of the last connection borrow, updated by jedis().
		 */
		private long time = 0;

		private StackList(String key) {
			this.key = key;
		}

		private synchronized Jedis jedis() {	// 每次操作从池中借连接，用完即还
			time = System.currentTimeMillis();
			return cedis.getJedis();
		}

		@Override
		public void lpush(String... values) {
			try (Jedis jedis = jedis()) {
				jedis.lpush(key, values);
			}
		}

		@Override
		public void rpush(String... values) {
			try (Jedis jedis = jedis()) {
				jedis.rpush(key, values);
			}
		}

		@Override
		public String lpop() {
			try (Jedis jedis = jedis()) {
				return jedis.lpop(key);
			}
		}

		@Override
		public String rpop() {
			try (Jedis jedis = jedis()) {
				return jedis.rpop(key);
			}
		}

		@Override
		public long llen() {
			try (Jedis jedis = jedis()) {
				return jedis.llen(key);
			}
		}

		@Override
		public List<String> lrange(long start, long end) {
			try (Jedis jedis = jedis()) {
				return jedis.lrange(key, start, end);
			}
		}

		@Override
		public long lrem(long count, String value) {
			try (Jedis jedis = jedis()) {
				return jedis.lrem(key, count, value);
			}
		}

		/**
		 * Pops count times over one connection; once the list is empty LPOP yields null and that
		 * null is added. For example, list [a,b] with count 3 gives [a,b,null]; a count of 0 or
		 * less gives an empty list.
		 */
		@Override
		public List<String> lpop(int count) {
			List<String> list = new ArrayList<String>();
			try (Jedis jedis = jedis()) {
				for (int i = 0; i < count; i++) {
					list.add(jedis.lpop(key));
				}
			}
			return list;
		}

		@Override
		public List<String> rpop(int count) {
			List<String> list = new ArrayList<String>();
			try (Jedis jedis = jedis()) {
				for (int i = 0; i < count; i++) {
					list.add(jedis.rpop(key));
				}
			}
			return list;
		}

		/**
		 * An end of -1 means the last element, so this reads from start to the tail; lrange()
		 * reads the whole list from 0.
		 */
		@Override
		public List<String> lrange(long start) {
			return lrange(start, -1);
		}

		@Override
		public List<String> lrange() {
			return lrange(0);
		}

		@Override
		public void ltrim(long start, long end) {
			try (Jedis jedis = jedis()) {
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

		/**
		 * Moves this list's tail element to the head of dstkey in one command and returns it, or
		 * null when this list is empty.
		 */
		@Override
		public String rpoplpush(String dstkey) {
			try (Jedis jedis = jedis()) {
				return jedis.rpoplpush(key, dstkey);
			}
		}
	}

	class Cedis {
		private Host host = null;
		private JedisPool pool;
		private final JedisPoolConfig jpc = new JedisPoolConfig();

		private Cedis() {
			initHost();
			init();
		}

		private void initHost() {
			String[] hosts = config.host.split(",|;");
			String[] tmp = hosts[0].split(":");// 只有一个Host
			String host = tmp[0].trim();
			int port = tmp.length > 1 ? Format.strToInt(tmp[1].trim(), 6379)
					: 6379;
			this.host = new Host(host, port);
		}

		/**
		 * Returns early once a pool exists. The total pool size is fixed at 1000 here rather than
		 * taken from config, and connections are tested on borrow, on return and while idle.
		 */
		private synchronized void init() {
			if (pool != null) {
				return;
			}
			jpc.setMaxIdle(config.maxIdle);
			jpc.setMaxWaitMillis(config.maxWait);
			jpc.setMaxTotal(1000);
			jpc.setTestOnBorrow(true);
			jpc.setTestOnReturn(true);
			jpc.setTestWhileIdle(true);

			initPool();
		}

		private void initPool() {
			jpc.setTestOnReturn(true);
			jpc.setTestWhileIdle(true);
			pool = new JedisPool(jpc, host.host, host.port, config.timeout,
					config.password);
		}

		/**
		 * Runs SELECT on each borrowed connection so that commands go to the configured database
		 * index.
		 */
		protected synchronized Jedis getJedis() {
			Jedis jedis = pool.getResource();
			jedis.select(config.index);
			return jedis;
		}

		protected void returnResource(Jedis jedis) {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

	class Host {
		final String host;
		final int port;

		private Host(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

	/**
	 * Config takes two sets of defaults. A null map gives timeout 0, maxActive 3000 and maxIdle
	 * 3000. A map that lacks the keys gives timeout 5000, maxActive 1000 and maxIdle 500.
	 */
	class Config {
		final String host;
		final String password;
		final int timeout;
		final int maxActive;
		final int maxIdle;
		final int maxWait;
		final int index;

		private Config(Map<String, String> params) {
			if (params == null) {
				host = "127.0.0.1:6379";
				password = null;
				timeout = 0;
				maxActive = 3000;
				maxIdle = maxActive;
				maxWait = 5000;
				index = 0;
			} else {
				// Checks for the key rather than the value, so a "host" entry mapped to null stays
				// null.
				host = params.containsKey("host") ? params.get("host")
						: "127.0.0.1:6379";
				password = params.get("password");
				timeout = Format.strToInt(params.get("timeout"), 5000);
				maxActive = Format.strToInt(params.get("maxActive"), 1000);
				// Defaults to half of maxActive; for example, maxActive "200" with no maxIdle
				// gives 100.
				maxIdle = Format.strToInt(params.get("maxIdle"), maxActive / 2);
				maxWait = Format.strToInt(params.get("maxWait"), 5000);
				index = Format.strToInt(params.get("index"), 0);
			}
		}
	}

}
