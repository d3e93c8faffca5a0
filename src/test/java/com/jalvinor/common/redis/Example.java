/*
 * Pushes each command-line word onto one Redis list through a pool named example, then takes them
 * back and prints them in push order, and finally destroys the pool.
 */
package com.jalvinor.common.redis;

/**
 * description: 示例：把参数逐个放入队列，再逐个取出并打印
 * 
 * 参数: host port word...
 */
public class Example {

	public static void main(String[] args) throws Exception {
		JedisPoolManager manager = JedisPoolManager.getInstance();
		manager.initJedisPool("example", args[0], Integer.parseInt(args[1]),
				null);
		JedisClient client = new JedisClient();
		client.setJedisPool(manager.getJedisPool("example"));
		byte[] queueKey = "example:queue".getBytes("UTF-8");
		for (int i = 2; i < args.length; i++) {
			client.pushMessage(queueKey, args[i]);
		}
		Object message;
		// The loop stops at the first null, so a run with only host and port prints nothing.
		while ((message = client.getMessage(queueKey, String.class)) != null) {
			System.out.println(message);
		}
		manager.getJedisPool("example").destroy();
	}
}
