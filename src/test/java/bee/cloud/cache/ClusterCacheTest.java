/*
 * Runs the shared cases on the cluster group. TTLs are read through a separate JedisCluster
 * client, which starts from the node on port 7000.
 */
package bee.cloud.cache;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/** [cluster]段：Redis Cluster 127.0.0.1:7000-7002 */
public class ClusterCacheTest extends CacheCases {
	private static final JedisCluster redis = new JedisCluster(new HostAndPort("127.0.0.1", 7000));

	@Override
	protected Cache cache() {
		return CacheManage.getCache("cluster");
	}

	@Override
	protected long ttl(String key) {
		return redis.ttl(key);
	}
}
