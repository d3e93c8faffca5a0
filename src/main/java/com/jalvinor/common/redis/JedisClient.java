/*
 * Wraps a JedisPool so that each public method runs one Redis command (setBytesInExpired runs two)
 * on a borrowed connection. The connection comes from getJedis and goes back through
 * returnResource in a finally block, flagged as broken when the command threw. setJedisPool must
 * be called before any command. The dbIndex fixed at construction is selected on every borrow. The
 * queue methods store Java-serialized objects in Redis lists through toByteArray and toObject,
 * pushing at the tail and popping at the head, so messages come out in the order they were pushed.
 */
package com.jalvinor.common.redis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * description: redis
 */
public class JedisClient {

	/**
	 * Shared by getJedis and returnResource. Until setJedisPool runs it is null, so getJedis hits
	 * a NullPointerException on each attempt and, after the five retries with their sleeps, throws
	 * JedisConnectionException after roughly ten seconds.
	 */
	private JedisPool jedisPool;

	/**
	 * A value of 0 skips SELECT, so connections stay on the database the pool opened them with;
	 * any positive value is selected on every borrow.
	 */
	private int dbIndex = 0;

	public JedisClient() {

	}

	public JedisClient(int dbIndex) {
		this.dbIndex = dbIndex;
	}

	public void setJedisPool(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	public JedisPool getJedisPool() {
		return this.jedisPool;
	}

	/**
	 * description: 从连接池中获取一个连接
	 * 
	 * @return
	 */
	public Jedis getJedis() {
		Jedis jedis = null;
		try {
			jedis = getJedisPool().getResource();
			// The SELECT is repeated on each borrow because a pooled connection keeps whatever
			// database its last user left it on.
			if (dbIndex > 0) {
				jedis.select(dbIndex);
			}
			return jedis;
		} catch (Exception e) { // 出现异常，再尝试五次从连接池取对象
			// A connection that was borrowed but whose SELECT failed is handed back as broken, so
			// the pool discards it instead of reusing it. When getResource itself threw, jedis is
			// still null and nothing is returned.
			returnResource(jedis, true);
			jedis = null;
			// The first failure counts as one attempt, and up to five more follow. A 2000 ms sleep
			// comes after each failed retry, so a pool that stays unavailable holds the caller for
			// about ten seconds.
			for (int i = 0; i < 5; i++) {
				try {
					jedis = getJedisPool().getResource();
					if (dbIndex > 0) {
						jedis.select(dbIndex);
					}
					return jedis;
				} catch (Exception e1) {
					returnResource(jedis, true);
					jedis = null;
					try {
						Thread.sleep(2000);
					} catch (Exception e2) {

					}
				}
			}

			// Wraps the exception from the first attempt, not the one from the last retry.
			throw new JedisConnectionException(e);
		}
	}

	/**
	 * description: 从队列中获取消息
	 * 
	 * @param queueKey
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public <T> Object getMessage(byte[] queueKey, Class<T> t) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			// Removes from the head while pushMessage appends at the tail. An empty or missing
			// list gives null, and the method then returns null without deserializing.
			byte[] obj = jedis.lpop(queueKey);
			Object result = null;
			if (obj != null) {
				result = JedisClient.toObject(obj);
			}
			return result;
		} catch (Exception e) {
			// Deserialization errors also land here, so they mark the connection broken even
			// though Redis answered.
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	/**
	 * description: 获取队列中的消息，并转换为配置的对象
	 * 
	 * @param queueKey
	 * @param classz
	 * @param count
	 * @return
	 * @throws Exception
	 */
	public <T> Object[] getMessageArray(byte[] queueKey, Class<T> classz,
			int count) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			// The array always has length count and is filled from index 0. With count 5 and two
			// queued messages the result is [a, b, null, null, null]. A count of 0 pops nothing
			// and returns an empty array.
			Object[] messageArray = new Object[count];
			byte[] obj = null;
			for (int i = 0; i < count; i++) {
				obj = jedis.lpop(queueKey);
				if (obj == null) {
					return messageArray;
				}
				messageArray[i] = JedisClient.toObject(obj);
			}
			return messageArray;
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public long pushMessage(byte[] queueKey, Object t) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			// Returns the list length after the push; the object must be Serializable or
			// toByteArray throws before anything is sent.
			return jedis.rpush(queueKey, toByteArray(t));
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	/**
	 * description: 对象转换
	 * 
	 * @param bytes
	 * @return
	 * @throws IOException
	 */
	public static Object toObject(byte[] bytes) throws IOException {
		// The bytes must have been written by toByteArray or another ObjectOutputStream, otherwise
		// the stream header check throws IOException.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
				bytes));
		Object ser = null;
		try {
			ser = in.readObject();
		} catch (ClassNotFoundException e) {
			// When the class is unknown, the stack trace is printed and null is returned, which
			// callers see the same way as an empty pop.
			e.printStackTrace();
		}
		return ser;
	}

	/**
	 * description: 对象转换
	 * 
	 * @param object
	 * @return
	 * @throws IOException
	 */
	public static byte[] toByteArray(Object object) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(buf);
		o.writeObject(object);
		return buf.toByteArray();
	}

	public List<String> getMessageArray(String name) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			// The range is inclusive on both ends, so it reads up to 3001 elements from the head
			// without removing them.
			return jedis.lrange(name, 0, 3000);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public boolean lpush(String key, String value) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			Long size = jedis.lpush(key, value);
			// LPUSH returns the new list length, which is at least 1 after any successful push, so
			// this is true whenever the command succeeds.
			return size > 0;
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public boolean rpush(String key, String value) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			Long size = jedis.rpush(key, value);
			return size > 0;
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public String lpop(String key) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			return jedis.lpop(key);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public String rpop(String key) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			return jedis.rpop(key);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public boolean set(String key, String value) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			String res = jedis.set(key, value);
			// SET replies "OK" on success; the comparison ignores case.
			return "OK".equalsIgnoreCase(res);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public String get(String key) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			return jedis.get(key);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public void delete(String key, String value) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			// A count of 1 removes only the first matching element counting from the head, so
			// later duplicates of the same value stay in the list.
			jedis.lrem(key, 1L, value);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	/**
	 * del
	 * 
	 * @param key
	 * @throws Exception
	 */
	public void delKey(String key) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			jedis.del(key);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public void setBytes(byte[] key, byte[] buf) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			jedis.set(key, buf);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public void setBytesInExpired(byte[] key, byte[] buf) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			jedis.set(key, buf);
			// The key expires 120 seconds after this call. Because SET clears any earlier expiry,
			// each call restarts the countdown.
			jedis.expire(key, 120);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public byte[] getBytes(byte[] key) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			return jedis.get(key);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public boolean hSetMessage(String key, String field, String value)
			throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			jedis.hset(key, field, value);
			return true;
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public boolean hmset(byte[] key, Map<byte[], byte[]> hash) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			jedis.hmset(key, hash);
			return true;
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public List<byte[]> hmget(byte[] key, byte[] fields) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			// Fetches a single field and returns a one-element list holding null when the field is
			// absent.
			return jedis.hmget(key, fields);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public String hGetMessage(String key, String field) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			return jedis.hget(key, field);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public long cardSet(String key) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			// Returns 0 for a missing key.
			return jedis.scard(key);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public boolean addSetMessage(String key, String member) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			jedis.sadd(key, member);
			return true;
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public String popSetMessage(String key) throws Exception {
		Jedis jedis = null;
		boolean isBroken = false;
		try {
			jedis = getJedis();
			// Removes and returns a random member, or null when the set is empty or missing.
			return jedis.spop(key);
		} catch (Exception e) {
			isBroken = true;
			throw e;
		} finally {
			returnResource(jedis, isBroken);
		}
	}

	public void returnResource(Jedis jedis, boolean isBroken) {
		if (jedis == null) {
			return;
		}
		// A broken connection is handed to the pool to be discarded; a healthy one goes back for
		// reuse.
		if (isBroken) {
			jedisPool.returnBrokenResource(jedis);
		} else {
			jedisPool.returnResource(jedis);
		}
	}

}
