/*
 * Shared JUnit cases that subclasses run against a concrete Cache, supplied through cache() and
 * ttl(). They cover strings with expiry, hashes, lists and the Stack view. Every key uses one
 * fixed prefix, and clean() deletes the fixed keys after each test. The caller-keyed Stack is not
 * among those keys, so its test empties it in a finally block.
 */
package bee.cloud.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Test;

/** 单机与集群缓存共用的用例；键带同一hash tag，集群中落在同一槽 */
public abstract class CacheCases {
	private static final String K = "{bee-test}:";

	protected abstract Cache cache();

	/** 键的剩余秒数，直接问Redis */
	protected abstract long ttl(String key);

	@After
	public void clean() {
		// Runs after every test, even a failed one, so leftover keys cannot leak into the next
		// test.
		cache().del(K + "a", K + "b", K + "n", K + "h", K + "l", K + "s");
	}

	@Test
	public void strings() {
		Cache c = cache();
		c.set(K + "a", "1");
		c.set(K + "b", "2", 100);
		assertEquals("1", c.get(K + "a"));
		Map<String, String> both = new HashMap<String, String>();
		both.put(K + "a", "1");
		both.put(K + "b", "2");
		// The blank key " " is requested but missing from the expected map, so gets must return
		// only the two stored entries.
		assertEquals(both, c.gets(new HashSet<String>(Arrays.asList(K + "a", K + "b", " "))));
		// The pattern can match only a and b because clean() removed every other prefixed key
		// after earlier tests.
		assertEquals(both.keySet(), c.keys(K + "*"));

		long left = ttl(K + "b");
		assertTrue(left > 0 && left <= 100);
		c.persist(K + "b");
		// Redis reports -1 for a key without expiry, so persist must have dropped the 100-second
		// timeout.
		assertEquals(-1, ttl(K + "b"));
		c.expire(K + "b", 50);
		left = ttl(K + "b");
		assertTrue(left > 0 && left <= 50);
		c.expire(K + "a", new Date(System.currentTimeMillis() + 60000));
		left = ttl(K + "a");
		// An expiry 60000 ms from now should leave at most 60 whole seconds. The lower bound 50
		// leaves room for the time that passes before TTL is read.
		assertTrue(left > 50 && left <= 60);

		assertTrue(c.exists(K + "a"));
		c.del(K + "a", K + "b");
		assertFalse(c.exists(K + "a"));
		assertNull(c.get(K + "b"));
		// Incrementing the missing key n starts from 0, giving 1; adding 10 then gives 11.
		assertEquals(1, c.incr(K + "n"));
		assertEquals(11, c.incr(K + "n", 10));
	}

	@Test
	public void hashes() {
		Cache c = cache();
		String h = K + "h";
		c.hset(h, "f1", "v1");
		Map<String, String> more = new HashMap<String, String>();
		more.put("f2", "v2");
		more.put("f3", "v3");
		c.hset(h, more);
		assertEquals("v1", c.hget(h, "f1"));
		Map<String, String> two = new HashMap<String, String>(more);
		two.remove("f3");
		two.put("f1", "v1");
		// The empty field name is requested but absent from the expected result, so only f1 and f2
		// come back.
		assertEquals(two, c.hgets(h, "f1", "f2", ""));
		// The overload taking a set of keys maps each hash key to its requested fields, here
		// {h={f3=v3}}.
		assertEquals(Collections.singletonMap(h, Collections.singletonMap("f3", "v3")),
				c.hgets(Collections.singleton(h), "f3"));
		assertEquals(3, c.hgetAll(h).size());
		assertEquals(new HashSet<String>(Arrays.asList("f1", "f2", "f3")), c.hkeys(h));
		assertTrue(c.hexists(h, "f1"));
		c.hdel(h, "f1");
		assertFalse(c.hexists(h, "f1"));
		assertEquals(1, c.hincrBy(h, "n"));
		assertEquals(6, c.hincrBy(h, "n", 5));
		// After f1 is deleted, the hash holds f2, f3 and counter n, so its length is 3. hincrBy
		// without a step adds 1.
		assertEquals(3, c.hlen(h));
	}

	@Test
	public void lists() {
		Cache c = cache();
		String l = K + "l";
		// lpush inserts each value at the head in turn, so b then a leaves [a, b] and returns 2.
		// rpush c makes [a, b, c].
		assertEquals(2, c.lpush(l, "b", "a"));
		assertEquals(3, c.rpush(l, "c"));
		assertEquals(3, c.llen(l));
		assertEquals("a", c.lpop(l));
		assertEquals("c", c.rpop(l));

		Cache.Stack s = c.getStack(K + "s");
		s.rpush("a", "b", "c", "d");
		s.lpush("z");
		// z went in front of a..d, and lrange() with no bounds returns the whole list.
		assertEquals(Arrays.asList("z", "a", "b", "c", "d"), s.lrange());
		assertEquals(Arrays.asList("z", "a"), s.lpop(2));
		assertEquals(1, s.lrem(1, "c"));
		s.rpush("e", "f");
		// Trace: after lpop(2) and lrem of c the list is [b, d]. rpush makes it [b, d, e, f], and
		// ltrim(1, -1) drops the head, leaving [d, e, f].
		s.ltrim(1, -1);
		assertEquals("d", s.lindex(0));
		s.lset(0, "x");
		// Moves the tail f of s onto the head of l, which held [b]. s becomes [x, e] and l becomes
		// [f, b].
		assertEquals("f", s.rpoplpush(l));
		assertEquals(Arrays.asList("f", "b"), c.getStack(l).lrange());
		// lrange(1) is expected to return index 1 through the end, here [e].
		assertEquals(Arrays.asList("e"), s.lrange(1));
		assertEquals(2, s.llen());
		// rpop(2) takes from the tail first, giving e then x, and leaves s empty.
		assertEquals(Arrays.asList("e", "x"), s.rpop(2));
		// Asks for a fresh Stack view of l 1001 times, and each view must still report two
		// elements.
		for (int i = 0; i < 1001; i++) {
			assertEquals(2, c.getStack(l).llen());
		}
	}

	/** getStack()按调用类取队列：别的类、别的分组各用各的；多线程共用一个 */
	@Test
	public void callerStacks() throws Exception {
		final Cache c = cache();
		final Cache.Stack s = c.getStack();
		s.rpush("a");
		try {
			// The anonymous Callable is a different calling class, so its getStack() must see an
			// empty stack even though s holds a.
			assertEquals(0, new Callable<Long>() {
				public Long call() {
					return c.getStack().llen();
				}
			}.call().longValue());
			// The same calling class on group db1 must also get its own, empty stack.
			assertEquals(0, CacheManage.getCache("db1").getStack().llen());
			ExecutorService threads = Executors.newFixedThreadPool(8);
			Callable<Void> push = new Callable<Void>() {
				public Void call() {
					for (int i = 0; i < 100; i++) {
						s.rpush("b");
						assertTrue(s.llen() > 1);
					}
					return null;
				}
			};
			// Eight tasks push 100 values each into the one shared s. Each task checks that the
			// length exceeds 1, since a was pushed first.
			for (Future<Void> f : threads.invokeAll(Collections.nCopies(8, push))) {
				f.get();
			}
			threads.shutdown();
			// One initial a plus 8 × 100 pushes gives 801; any lower count means pushes were lost.
			assertEquals(801, s.llen());
		} finally {
			// A start of 1 after a stop of 0 is an empty range, which Redis applies by deleting
			// the list. clean() does not cover this caller-keyed stack.
			s.ltrim(1, 0);
		}
	}
}
