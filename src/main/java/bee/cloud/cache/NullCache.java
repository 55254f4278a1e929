/*
 * Implements each Cache method as a stub that logs "No cache server!" through none(). It returns
 * null for objects, collections and stacks, false for checks, and 0 for counts and counters.
 * Writes, deletes and expiries do nothing. Callers that hold a NullCache in place of a real cache
 * therefore keep running, but they must handle these empty results.
 */
package bee.cloud.cache;

import bee.tool.Tool;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 无缓存服务时的空实现，所有操作只记录错误日志
 */
public class NullCache implements Cache{

	/**
	 * This is the single point that logs on every call, so a busy caller writes one error line per
	 * operation.
	 */
	private void none(){
		Tool.Log.error("No cache server!");
	}
	
	@Override
	public String get(String key) {
		none();
		// Reads yield null rather than an empty value, so callers need a null check.
		return null;
	}

	@Override
	public Set<String> keys(String key) {
		none();
		return null;
	}
	
	@Override
	public Map<String, String> gets(Set<String> keys) {
		none();
		return null;
	}
	
	@Override
	public void set(String key, String value) {
		none();
	}

	@Override
	public void set(String key, String value, int seconds) {
		none();
	}
	
	@Override
	public void del(String...keys){
		none();
	}
	
	@Override
	public boolean exists(String key) {
		none();
		return false;
	}

	@Override
	public void expire(String key, int seconds) {
		none();
	}

	@Override
	public void expire(String key, Date date) {
		none();
	}
	
	@Override
	public void persist(String key){
		none();
	}
	
	@Override
	public long incr(String key) {
		none();
		// 0 is not a real counter value, because nothing was incremented.
		return 0;
	}

	@Override
	public long incr(String key, long increment) {
		none();
		return 0;
	}

	@Override
	public Set<String> hkeys(String key) {
		none();
		// This is null, not an empty set, so iterating it directly throws NullPointerException.
		return null;
	}

	@Override
	public boolean hexists(String key,String field) {
		none();
		return false;
	}

	@Override
	public Map<String,String> hgetAll(String key) {
		none();
		return null;
	}

	@Override
	public String hget(String key, String field) {
		none();
		return null;
	}

	@Override
	public Map<String, String> hgets(String key, String... field) {
		none();
		return null;
	}

	@Override
	public void hset(String key,Map<String,String> values) {
		none();
	}

	@Override
	public void hset(String key, String field, String value) {
		none();
	}

	@Override
	public void hdel(String key, String... fields) {
		none();
	}

	@Override
	public long hincrBy(String key, String field, long value) {
		none();
		return 0;
	}

	@Override
	public long hincrBy(String key, String field) {
		none();
		return 0;
	}

	@Override
	public long hlen(String key) {
		none();
		return 0;
	}

	@Override
	public Stack getStack(String key) {
		none();
		// No Stack object exists here, so a chained call such as getStack(key).lpop() throws
		// NullPointerException.
		return null;
	}

	@Override
	public long llen(String key) {
		none();
		return 0;
	}

	@Override
	public String lpop(String key) {
		none();
		return null;
	}

	@Override
	public long lpush(String key, String... val) {
		none();
		return 0;
	}

	@Override
	public String rpop(String key) {
		none();
		return null;
	}

	@Override
	public long rpush(String key, String... val) {
		none();
		return 0;
	}

	@Override
	public Map<String, Map<String, String>> hgets(Set<String> key, String... field) {
		none();
		return null;
	}

	@Override
	public Stack getStack() {
		none();
		return null;
	}

}
