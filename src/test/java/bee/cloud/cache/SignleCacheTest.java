/*
 * Runs the shared cases on the default group. Each TTL check opens a Jedis connection that
 * try-with-resources closes.
 */
package bee.cloud.cache;

import redis.clients.jedis.Jedis;

/** 默认段：单机Redis 127.0.0.1:6379 */
public class SignleCacheTest extends CacheCases {

	@Override
	protected Cache cache() {
		return CacheManage.getCache();
	}

	@Override
	protected long ttl(String key) {
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			return jedis.ttl(key);
		}
	}
}
