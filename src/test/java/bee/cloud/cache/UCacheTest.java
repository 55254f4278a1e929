/*
 * Tests UCache on the login group: token and value storage, per-token hash instances cached by
 * name, and the Clear task that drops instances. setTimeout and init run once, in that order,
 * before any test. The timer test uses its own Failing task.
 */
package bee.cloud.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import bee.tool.timer.Control;
import bee.tool.timer.Task;
import redis.clients.jedis.Jedis;

/** [login]段，超时1秒，清理任务每秒一次 */
public class UCacheTest {
	private static final String K = "bee-test:ucache:";

	@BeforeClass
	public static void init() {
		UCache.setTimeout(1);
		UCache.init("login");
	}

	@Test
	public void tokens() {
		UCache.setToken(K + "acct", "tk");
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// Redis loses the key's expiry, then getToken reads it. The TTL check after the read
			// expects the 1-second timeout to be back.
			jedis.persist(K + "acct");
			assertEquals("tk", UCache.getToken(K + "acct"));
			assertEquals(1, jedis.ttl(K + "acct").longValue());
		}
		UCache.setV(K + "v", "x", 100);
		assertEquals("x", UCache.getV(K + "v"));
		assertTrue(UCache.exists(K + "acct"));
		UCache.remove(K + "acct");
		UCache.remove(K + "v");
		assertFalse(UCache.exists(K + "acct"));
	}

	@Test
	public void tokenHash() {
		UCache u = UCache.instence(K + "tk");
		// instence returns the same object for a token while that token's instance is still held.
		assertSame(u, UCache.instence(K + "tk"));
		Map<String, String> more = new HashMap<String, String>();
		more.put("g", "w");
		// set returns the instance, so calls chain. get() with no field returns every field, here
		// f and g.
		u.set("f", "v").set(more);
		assertEquals("v", u.get("f"));
		more.put("f", "v");
		assertEquals(more, u.get());
		UCache.remove(K + "tk");
	}

	@Test
	public void clearDropsGoneTokens() throws InterruptedException {
		UCache live = UCache.instence(K + "live").set(Collections.singletonMap("f", "v"));
		UCache gone = UCache.instence(K + "gone").set("f", "v");
		UCache.remove(K + "gone");
		// Gives the one-second clearing task time to run. live must stay the held instance, while
		// gone, whose Redis data was removed, must be rebuilt.
		Thread.sleep(2500);
		assertSame(live, UCache.instence(K + "live"));
		assertNotSame(gone, UCache.instence(K + "gone"));
		UCache.remove(K + "live");
	}

	@Test
	public void clearWhileTokensAreAdded() throws InterruptedException {
		UCache first = UCache.instence(K + "first");
		Thread adder = new Thread() {
			public void run() {
				for (int i = 0; i < 2000; i++) {
					UCache.instence(K + i);
				}
			}
		};
		adder.start();
		// Clear.go runs over and over on this thread while another thread adds 2000 instances. Any
		// exception from clearing a changing collection fails the test.
		while (adder.isAlive()) {
			new UCache.Clear().go();
		}
		Thread.sleep(2500);
		// first never stored anything in Redis, so after clearing, instence is expected to build a
		// new object.
		assertNotSame(first, UCache.instence(K + "first"));
	}

	/** 清理任务某次出错，之后仍按间隔运行 */
	@Test
	public void timerOutlivesFailedRun() throws InterruptedException {
		Control.Config config = new Control.Config(Failing.class);
		config.interval = 1;
		// The timer is a daemon, so it ends with the test JVM. With a 1-second interval, runs fall
		// near 1, 2 and 3 seconds, and the first one throws.
		Control.start(config);
		Thread.sleep(3500);
		// Two or more runs show the timer kept scheduling after the failed run.
		assertTrue(Failing.runs.get() >= 2);
	}

	public static class Failing extends Task {
		static final AtomicInteger runs = new AtomicInteger();

		@Override
		protected void go() {
			// runs is static because Control builds the instance itself, out of the test's reach.
			// Only the first run throws.
			if (runs.incrementAndGet() == 1) {
				throw new IllegalStateException("run failed");
			}
		}
	}
}
