/*
 * Checks JedisPoolManager's named pools on a live server: a name keeps its first pool, a borrowed
 * connection counts as active until it is returned, and unknown names give null.
 */
package com.jalvinor.common.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * description: JedisPoolManager 测试，需要 127.0.0.1:6379 上的 Redis
 */
public class JedisPoolManagerTest {

	@Test
	public void namedPools() {
		JedisPoolManager manager = JedisPoolManager.getInstance();
		manager.initJedisPool("manager-test", "127.0.0.1", 6379, "");
		JedisPool first = manager.getJedisPool("manager-test");
		assertNotNull(first);
		// Initialising an existing name again with another port changes nothing, and the same pool
		// object comes back.
		manager.initJedisPool("manager-test", "127.0.0.1", 6380, null);
		assertSame(first, manager.getJedisPool("manager-test"));

		Jedis jedis = manager.getResource("manager-test");
		assertEquals("PONG", jedis.ping());
		assertEquals(1, first.getNumActive());
		manager.returnResource(jedis, "manager-test");
		assertEquals(0, first.getNumActive());

		// Neither lookup throws for a name that was never initialised.
		assertNull(manager.getResource("unknown"));
		assertNull(manager.getJedisPool("unknown"));
	}
}
