/*
 * Runs JedisClient against a live Redis server. Before each test, setUp creates or reuses the pool
 * named client-test, borrows one connection to flush its database and hands it back, so every test
 * starts with no keys. The tests cover queues of serialized objects, string lists, string and byte
 * values with expiry, hashes, sets, database selection, refused commands and an unreachable
 * server.
 */
package com.jalvinor.common.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * description: JedisClient 测试，需要 127.0.0.1:6379 上的 Redis，每个测试前清空 0 号库
 */
public class JedisClientTest {

	/**
	 * This is the shared singleton, so the client-test pool built by the first setUp is reused by
	 * every later one.
	 */
	private JedisPoolManager manager = JedisPoolManager.getInstance();

	private JedisClient client;

	@Before
	public void setUp() {
		manager.initJedisPool("client-test", "127.0.0.1", 6379, null);
		client = new JedisClient();
		client.setJedisPool(manager.getJedisPool("client-test"));
		Jedis jedis = client.getJedis();
		jedis.flushDB();
		// Returning the flushing connection keeps the pool's active count at zero, which later
		// tests assert.
		client.returnResource(jedis, false);
	}

	@Test
	public void objectQueue() throws Exception {
		byte[] queue = "queue".getBytes("UTF-8");
		Date date = new Date(1000L);
		// pushMessage returns the queue length after the push: 1 here, then 3 once the Integer and
		// the Date follow.
		assertEquals(1, client.pushMessage(queue, "first"));
		client.pushMessage(queue, 2);
		assertEquals(3, client.pushMessage(queue, date));

		assertEquals("first", client.getMessage(queue, String.class));
		// Three items are asked for but only two remain, so they come back in push order and null
		// fills the third slot.
		assertArrayEquals(new Object[] { 2, date, null },
				client.getMessageArray(queue, Object.class, 3));
		assertNull(client.getMessage(queue, String.class));
	}

	@Test
	public void stringLists() throws Exception {
		assertTrue(client.rpush("list", "b"));
		client.rpush("list", "c");
		client.rpush("list", "b");
		assertTrue(client.lpush("list", "a"));
		// lpush put a in front of b, c, b, giving a, b, c, b.
		assertEquals(Arrays.asList("a", "b", "c", "b"),
				client.getMessageArray("list"));

		// Only the b nearest the head is removed, leaving a, c, b.
		client.delete("list", "b");
		assertEquals(Arrays.asList("a", "c", "b"),
				client.getMessageArray("list"));
		assertEquals("a", client.lpop("list"));
		assertEquals("b", client.rpop("list"));
		assertEquals(Collections.singletonList("c"),
				client.getMessageArray("list"));
	}

	@Test
	public void stringValues() throws Exception {
		assertTrue(client.set("key", "value"));
		assertEquals("value", client.get("key"));
		client.delKey("key");
		assertNull(client.get("key"));
	}

	@Test
	public void byteValues() throws Exception {
		byte[] key = "bytes".getBytes("UTF-8");
		client.setBytes(key, new byte[] { 0, 1, (byte) 255 });
		assertArrayEquals(new byte[] { 0, 1, (byte) 255 },
				client.getBytes(key));

		// This overwrites the value and also sets an expiry, so the ttl checked below must lie
		// between 1 and 120 seconds.
		client.setBytesInExpired(key, new byte[] { 7 });
		assertArrayEquals(new byte[] { 7 }, client.getBytes(key));
		Jedis jedis = client.getJedis();
		long ttl = jedis.ttl(key);
		client.returnResource(jedis, false);
		assertTrue(ttl > 0 && ttl <= 120);
	}

	@Test
	public void hashes() throws Exception {
		assertTrue(client.hSetMessage("hash", "field", "value"));
		assertEquals("value", client.hGetMessage("hash", "field"));

		byte[] key = "bytehash".getBytes("UTF-8");
		// Arrays compare by identity as HashMap keys, so this map only carries one pair to hmset
		// and is never searched.
		Map<byte[], byte[]> hash = new HashMap<byte[], byte[]>();
		hash.put("f".getBytes("UTF-8"), "v".getBytes("UTF-8"));
		assertTrue(client.hmset(key, hash));
		assertArrayEquals("v".getBytes("UTF-8"),
				client.hmget(key, "f".getBytes("UTF-8")).get(0));
	}

	@Test
	public void sets() throws Exception {
		client.addSetMessage("set", "x");
		// A repeated member is not added twice, so the set's size is 2, not 3.
		client.addSetMessage("set", "x");
		client.addSetMessage("set", "y");
		assertEquals(2, client.cardSet("set"));
		String popped = client.popSetMessage("set");
		// Either member may be popped, so both are accepted.
		assertTrue("x".equals(popped) || "y".equals(popped));
		assertEquals(1, client.cardSet("set"));
	}

	@Test
	public void dbIndexKeepsItsOwnDatabase() throws Exception {
		// This uses database 1 on the same pool, so the default client cannot see its key.
		JedisClient dbClient = new JedisClient(1);
		dbClient.setJedisPool(manager.getJedisPool("client-test"));
		dbClient.delKey("db");
		dbClient.set("db", "one");
		assertNull(client.get("db"));
		assertEquals("one", dbClient.get("db"));
		dbClient.delKey("db");

		// Selecting an index the server lacks fails, and the data error comes back wrapped in a
		// connection exception.
		JedisClient noSuchDb = new JedisClient(Integer.MAX_VALUE);
		noSuchDb.setJedisPool(manager.getJedisPool("client-test"));
		try {
			noSuchDb.get("db");
			fail("select of a database the server lacks must fail");
		} catch (JedisConnectionException e) {
			assertTrue(e.getCause() instanceof JedisDataException);
		}
		// Even after the failed select, the connection is not left borrowed.
		assertEquals(0, client.getJedisPool().getNumActive());
	}

	@Test
	public void refusedCommandReachesCallerAndClientGoesOn() throws Exception {
		client.rpush("list", "a");
		int idle = client.getJedisPool().getNumIdle();
		try {
			client.get("list");
			fail("get on a list key must fail");
		} catch (JedisDataException e) {
			assertTrue(e.getMessage().startsWith("WRONGTYPE"));
		}
		assertEquals(0, client.getJedisPool().getNumActive());
		// The connection that got the WRONGTYPE reply does not go back to idle, yet active stays
		// zero and the next calls still work.
		assertEquals(idle - 1, client.getJedisPool().getNumIdle());
		assertTrue(client.set("key", "value"));
		assertEquals("value", client.get("key"));
	}

	@Test(expected = JedisConnectionException.class)
	public void unreachableServerThrowsAfterRetries() throws Exception {
		// Binding port 0 gets a free port, and closing it leaves that port with no listener.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		manager.initJedisPool("client-dead", "127.0.0.1", port, null);
		JedisClient dead = new JedisClient();
		dead.setJedisPool(manager.getJedisPool("client-dead"));
		dead.get("key");
	}
}
