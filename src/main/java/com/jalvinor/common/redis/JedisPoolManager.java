package com.jalvinor.common.redis;

import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * description:JedisPool管理器
 */
public final class JedisPoolManager {

	// 实例
	private static JedisPoolManager resourceManager = null;

	// 锁
	private static final Object LOCK = new Object();

	// map
	private ConcurrentHashMap<String, JedisPool> poolMap = new ConcurrentHashMap<String, JedisPool>();

	private JedisPoolManager() {

	}

	/**
	 * description: 单例模式返回类
	 * 
	 * @return
	 */
	public static JedisPoolManager getInstance() {
		if (resourceManager == null) {
			synchronized (LOCK) {
				if (resourceManager == null) {
					resourceManager = new JedisPoolManager();
				}
			}
		}
		return resourceManager;
	}

	/**
	 * description: 初始化jedisPool
	 * 
	 * @param key
	 * @param ip
	 * @param port
	 * @param pass
	 */
	public void initJedisPool(String key, final String ip, final int port,
			String pass) {
		// The first registration of a key wins. Later calls with other settings leave that pool in
		// place. These defaults are minIdle 2, maxIdle 10, maxActive 20 and a 5000 ms wait.
		if (!poolMap.containsKey(key)) {
			synchronized (LOCK) {
				if (!poolMap.containsKey(key)) {
					JedisPool jedisPool = initJedisPool(ip, port, 2, 10, 20,
							5000, pass);
					if (jedisPool != null) {
						poolMap.putIfAbsent(key, jedisPool);
					}
				}
			}
		}
	}

	/**
	 * description: 初始化jedisPool
	 * 
	 * @param key
	 * @param ip
	 * @param port
	 * @param minIdle
	 * @param maxIdle
	 * @param maxActive
	 * @param maxWait
	 * @param pass
	 */
	public void initJedisPool(String key, final String ip, final int port,
			final int minIdle, final int maxIdle, final int maxActive,
			final int maxWait, String pass) {
		if (!poolMap.containsKey(key)) {
			synchronized (LOCK) {
				if (!poolMap.containsKey(key)) {
					JedisPool jedisPool = initJedisPool(ip, port, minIdle,
							maxIdle, maxActive, maxWait, pass);
					if (jedisPool != null) {
						poolMap.putIfAbsent(key, jedisPool);
					}
				}
			}
		}
	}

	/**
	 * description: 从jedispool中获取jedis对象
	 * 
	 * @param key
	 * @return
	 */
	public Jedis getResource(String key) {
		Jedis jedis = null;
		// Returns null for a key that was never registered.
		if (poolMap.containsKey(key)) {
			jedis = poolMap.get(key).getResource();
		}
		return jedis;
	}

	/**
	 * description: 返回jedis对象到jedispool中
	 * 
	 * @param jedis
	 * @param key
	 */
	public void returnResource(final Jedis jedis, final String key) {
		if (jedis == null) {
			return;
		}
		// A connection for an unknown key is only logged.
		if (!poolMap.containsKey(key)) {
			System.out.println("return resource error key :" + key);
			return;
		}
		poolMap.get(key).returnResource(jedis);
	}

	/**
	 * description: 根据指定的key名从hashmap中获取指定的JedisPool
	 * 
	 * @param key
	 * @return
	 */
	public JedisPool getJedisPool(String key) {
		// Null when no pool was registered under this key.
		return poolMap.get(key);
	}

	/**
	 * description: 初始化JedisPool
	 * 
	 * @param ip
	 * @param port
	 * @param minIdle
	 * @param maxIdle
	 * @param maxActive
	 * @param maxWait
	 * @param pass
	 * @return
	 */
	public JedisPool initJedisPool(final String ip, final int port,
			final int minIdle, final int maxIdle, final int maxActive,
			final int maxWait, String pass) {
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(maxActive);
		config.setMinIdle(minIdle);
		config.setMaxIdle(maxIdle);
		config.setMaxWaitMillis(maxWait);
		// Every borrowed connection is checked first, and one that fails the check is not handed
		// out.
		config.setTestOnBorrow(true);
		// A blank password becomes null, so the pool connects without authenticating.
		if (pass == null || pass.trim().length() == 0) {
			pass = null;
		}
		System.out.println("ip:" + ip + "\tport:" + port);
		// maxWait is both the borrow wait and the connection timeout in milliseconds. This method
		// does not put the pool in poolMap.
		return new JedisPool(config, ip, port, maxWait, pass);
	}
}
