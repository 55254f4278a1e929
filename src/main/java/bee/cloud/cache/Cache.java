package bee.cloud.cache;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 缓存
 * 【首先：该缓存只提供了最基本的功能，其他功能不要使用】
 */
public interface Cache{
	/**
	 * Also the name of the system property CacheManage reads to find the cache configuration file.
	 */
	public final static String CACHE = "cache";									// 默认缓存
	public final static String USERCACHE = "user";									// 用户缓存
	/**
	 * CacheManage.getPubCache looks up the section with this name.
	 */
	public final static String PUBLICCACHE = "public";									// 公共缓存
	public static final String KEY_SPLIT = ":";
	
	// -------------String------------------
	/**
	 * 取值
	 * @param key
	 * @return
	 */
	public String get(String key);
	
	/** 取多个值 */
	public Map<String,String> gets(Set<String> keys);
	
	/**
	 * 按模糊匹配获取缓存键值
	 * @param key
	 * @return
	 */
	public Set<String> keys(String key);
	
	/**
	 * 设值
	 * @param key
	 * @param value
	 */
	public void set(String key,String value);
	/**
	 * 设值，有效期
	 * @param key
	 * @param value
	 * @param seconds
	 */
	public void set(String key,String value,int seconds);
	
	/**
	 * 删除键值，可多个
	 * @param keys
	 */
	public void del(String...keys);
	
	/**
	 * 判断key是否存在
	 * @param key
	 * @return
	 */
	public boolean exists(String key);

	/**
	 * 设置过期时间
	 * @param key
	 * @param seconds
	 */
	public void expire(String key,int seconds);
	/**
	 * 设置过期时间
	 * @param key
	 * @param date
	 */
	public void expire(String key,Date date);
	/**
	 * 移除过期时间
	 * @param key
	 */
	public void persist(String key);
	
	/**
	 * 自增、减
	 * @param key
	 * @return
	 */
	public long incr(String key);
	/**
	 * A negative increment decrements; the result is the value after the change.
	 */
	public long incr(String key,long increment);
	
	/**
	 * 取Hash的所有字段名集合
	 * @param key
	 * @return
	 */
	public Set<String> hkeys(String key);
	/**
	 * 判断Hash的field是否存在
	 * @param key
	 * @param field
	 * @return
	 */
	public boolean hexists(String key,String field);
	/**
	 * 取hash的所有值
	 * @param key
	 * @return
	 */
	public Map<String,String> hgetAll(String key);
	/**
	 * 获取hash[key]的field域值
	 * @param key
	 * @param field
	 * @return
	 */
	public String hget(String key,String field);
	// 取hash[key]的多个field域值
	public Map<String, String> hgets(String key,String... field);
	// 取多个hash[key]的多个field域值
	public Map<String, Map<String,String>> hgets(Set<String> key,String... field);
	/**
	 * 设置hash[key]的field域值
	 * @param key
	 * @param field 
	 * @param value
	 */
	public void hset(String key,Map<String,String> values);
	public void hset(String key,String field,String value);
	/**
	 * 删除hash[key]的field域
	 * @param key
	 * @param fields
	 */
	public void hdel(String key,String... fields);
	/**
	 * 自增field
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public long hincrBy(String key,String field,long value);
	/**
	 * With no amount given, RedisCache adds 1.
	 */
	public long hincrBy(String key,String field);
	/**
	 * 取hash[key]的field域个数
	 * @param key
	 * @return
	 */
	public long hlen(String key);
	
	// 方式1
	public Stack getStack(String key);
	// 方式2
	public long llen(String key);
	public String lpop(String key);
	public long lpush(String key,String... val);
	public String rpop(String key);
	public long rpush(String key,String... val);
	// 方式3
	public Stack getStack();
	/**
	 * One Redis list bound to one key: the l methods work on the head and the r methods on the
	 * tail.
	 */
	public static interface Stack{
		public void lpush(String...values);
		public void rpush(String...values);
		public String lpop();
		public String rpop();

		/**
		 * Always pops count times; in RedisCache, pops past the end add null entries.
		 */
		public List<String> lpop(int count);
		public List<String> rpop(int count);
		
		public long llen();
		/**
		 * Both indices are inclusive and negative ones count from the end, so lrange(0,-1) returns
		 * the whole list.
		 */
		public List<String> lrange(long start,long end);
		public List<String> lrange(long start);
		public List<String> lrange();
		/**
		 * count above 0 removes from the head, below 0 from the tail, and 0 removes every match.
		 */
		public long lrem(long count,String value);
		public void ltrim(long start,long end);
		public String lindex(long index);
		public void lset(long index,String value);
		public String rpoplpush(String dstkey);
	}
	
}
