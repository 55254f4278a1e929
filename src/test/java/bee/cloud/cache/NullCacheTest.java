/*
 * Checks that the none group accepts writes but keeps nothing: reads give null, false or 0, and
 * getStack gives null rather than a view.
 */
package bee.cloud.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NullCacheTest {

	@Test
	public void answersEmpty() {
		Cache c = CacheManage.getCache("none");
		c.set("k", "v");
		c.del("k");
		assertNull(c.get("k"));
		assertFalse(c.exists("k"));
		assertEquals(0, c.incr("k"));
		assertNull(c.hgetAll("k"));
		assertEquals(0, c.llen("k"));
		assertNull(c.getStack("k"));
	}
}
