/*
 * Checks which Cache implementation CacheManage builds for each group in the settings. It also
 * checks that a group with no settings gives null.
 */
package bee.cloud.cache;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bee.cloud.cache.redis.cluster.ClusterCache;
import bee.cloud.cache.redis.signle.SignleCache;

import org.junit.Test;

public class CacheManageTest {

	@Test
	public void groupsFromSettings() {
		assertTrue(CacheManage.getCache() instanceof SignleCache);
		assertTrue(CacheManage.getCache("login") instanceof SignleCache);
		assertTrue(CacheManage.getCache("cluster") instanceof ClusterCache);
		assertTrue(CacheManage.getCache("none") instanceof NullCache);
		assertNull(CacheManage.getCache("absent"));
	}
}
