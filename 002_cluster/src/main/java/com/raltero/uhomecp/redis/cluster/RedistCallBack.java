/*
 * Callback contract letting callers run their own Jedis calls on the cluster connection chosen for
 * their key, receiving the keys that were routed.
 */
package com.raltero.uhomecp.redis.cluster;

import redis.clients.jedis.Jedis;

/**
 * @file RedistCallBack.java
 * @Description redis执行回调接口
 */
public interface RedistCallBack<T> {
    public T callBack(Jedis jedis, String... keys);
}
