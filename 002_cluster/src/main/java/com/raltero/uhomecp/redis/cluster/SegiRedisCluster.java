/*
 * Extends JedisCluster with typed helpers for strings, byte arrays, hashes, lists, sorted sets and
 * counters. Each helper builds an anonymous SegiJedisClusterCommand over the inherited
 * connectionHandler; its execute issues the Redis calls on the single connection picked by the
 * key's slot, and the command's retry logic handles redirects and connection failures. Helpers
 * that also set a TTL, trim or replace a list send several commands on that connection through a
 * pipeline or a MULTI transaction, and since every command targets the same key they all land on
 * one node. main exercises a few helpers against nodes given on the command line.
 */
package com.raltero.uhomecp.redis.cluster;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;

/**
 * @file SegiRedisCluster.java
 * @Description Cluster模式下Jedis
 */
public class SegiRedisCluster extends JedisCluster {

    public SegiRedisCluster(Set<HostAndPort> jedisClusterNodes, int maxAttempts, GenericObjectPoolConfig poolConfig) {
        // Uses 2000 ms as the timeout.
        super(jedisClusterNodes, 2000, maxAttempts, poolConfig);
    }

    public SegiRedisCluster(Set<HostAndPort> jedisClusterNodes, int connectionTimeout, int soTimeout, int maxAttempts,
            GenericObjectPoolConfig poolConfig) {
        super(jedisClusterNodes, connectionTimeout, soTimeout, maxAttempts, poolConfig);
    }

    public SegiRedisCluster(Set<HostAndPort> jedisClusterNodes, int connectionTimeout, int soTimeout, int maxAttempts,
            String password, final GenericObjectPoolConfig poolConfig) {
        super(jedisClusterNodes, connectionTimeout, soTimeout, maxAttempts, password, poolConfig);
    }

    /**
     * @Description 执行jedis操作简单封装方法
     * @param redistCallBack
     * @param key
     */
    public <T> T exceutor(final RedistCallBack<T> redistCallBack, String key) {
        // Built with the five-attempt constructor rather than the cluster's maxAttempts; the
        // callback receives keys holding just this key.
        return new SegiJedisClusterCommand<T>(connectionHandler) {
            @Override
            public T execute(Jedis jedis, String... keys) {
                return redistCallBack.callBack(jedis, keys);
            }
        }.run(key);
    }

    /**
     * @Description 设置byte数组值
     * @param key
     * @param value
     */
    public String setByte(final byte[] key, final byte[] value) {
        return new SegiJedisClusterCommand<String>(connectionHandler, maxAttempts) {
            @Override
            public String execute(Jedis jedis, String... keys) {
                jedis.set(key, value);
                // Returns "1" whatever SET replies.
                return "1";
            }
        }.runBinary(key);
    }

    /**
     * @Description 获得byte数组值
     * @param key
     */
    public byte[] getByte(final byte[] key) {
        return new SegiJedisClusterCommand<byte[]>(connectionHandler, maxAttempts) {
            @Override
            public byte[] execute(Jedis jedis, String... keys) {
                return jedis.get(key);
            }
        }.runBinary(key);
    }

    /**
     * 删除key
     * 
     * @param key
     * @return
     */
    public Long delKey(final String key) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                return jedis.del(key);
            }
        }.run(key);
    }

    public Long delKeys(final String[] keys) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                // This keys parameter shadows the method's, so each DEL gets only the current
                // same-slot group; the count returned is the last group's deletions alone.
                return jedis.del(keys);
            }
        }.run(keys.length, keys);
    }

    /**
     * Returns the next value of the counter at key, starting at 1 when the key is missing.
     */
    public long makeId(String key) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                // 溢出前预留的余量
                long num = 75807L;
                // 生成编号
                long id = jedis.incr(key);
                // 重新设置起始序列号
                if (id + num >= Long.MAX_VALUE) {
                    // Once the id comes within the margin of Long.MAX_VALUE the key is reset to
                    // "0", so the next call returns 1; this call still returns the large id. The
                    // reset is a separate command from the INCR.
                    jedis.getSet(key, "0");
                }
                return id;
            }
        }.run(key);
    }

    public String setString(final String key, final String value) {
        return new SegiJedisClusterCommand<String>(connectionHandler, maxAttempts) {
            @Override
            public String execute(Jedis jedis, String... keys) {
                return jedis.set(key, value);
            }
        }.run(key);
    }

    public String setString(final String key, final String value, int expire) {
        return new SegiJedisClusterCommand<String>(connectionHandler, maxAttempts) {
            @Override
            public String execute(Jedis jedis, String... keys) {
                // An expire of zero or less stores the value with no TTL; otherwise SETEX sets it
                // with that many seconds.
                if (expire > 0)
                    return jedis.setex(key, expire, value);
                else
                    return jedis.set(key, value);
            }
        }.run(key);
    }

    public Long setStringIfNotExists(final String key, final String value) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                // Redis replies 1 when the value was stored and 0 when the key already existed.
                return jedis.setnx(key, value);
            }
        }.run(key);
    }

    public String getString(final String key) {
        return new SegiJedisClusterCommand<String>(connectionHandler, maxAttempts) {
            @Override
            public String execute(Jedis jedis, String... keys) {
                return jedis.get(key);
            }
        }.run(key);
    }

    /**
     * @param key
     * @param field
     * @param value
     * @return
     */
    public Long hashSet(final String key, final String field, final String value) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                return jedis.hset(key, field, value);
            }
        }.run(key);
    }

    public Long hashSet(final String key, final String field, final String value, final int expire) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                // HSET and EXPIRE go out in one round trip, so every call resets the TTL; the
                // EXPIRE reply is discarded, and result.get() may be read only after sync().
                Pipeline pipeline = jedis.pipelined();
                Response<Long> result = pipeline.hset(key, field, value);
                pipeline.expire(key, expire);
                pipeline.sync();
                // HSET replies 1 for a new field and 0 when an existing field was overwritten.
                return result.get();
            }
        }.run(key);
    }

    public String hashGet(final String key, final String field) {
        return new SegiJedisClusterCommand<String>(connectionHandler, maxAttempts) {
            @Override
            public String execute(Jedis jedis, String... keys) {
                return jedis.hget(key, field);
            }
        }.run(key);
    }

    public String hashGet(final String key, final String field, final int expire) {
        return new SegiJedisClusterCommand<String>(connectionHandler, maxAttempts) {
            @Override
            public String execute(Jedis jedis, String... keys) {
                // Reading also pushes the key's expiry out to expire seconds from now, so a hash
                // read often enough never expires.
                Pipeline pipeline = jedis.pipelined();
                Response<String> result = pipeline.hget(key, field);
                pipeline.expire(key, expire);
                pipeline.sync();
                return result.get();
            }
        }.run(key);
    }

    public String hashMultipleSet(final String key, final Map<String, String> hash) {
        return new SegiJedisClusterCommand<String>(connectionHandler, maxAttempts) {
            @Override
            public String execute(Jedis jedis, String... keys) {
                return jedis.hmset(key, hash);
            }
        }.run(key);
    }

    public String hashMultipleSet(final String key, final Map<String, String> hash, final int expire) {
        return new SegiJedisClusterCommand<String>(connectionHandler, maxAttempts) {
            @Override
            public String execute(Jedis jedis, String... keys) {
                // Same pipeline pattern: the HMSET reply is returned and the TTL is reset to
                // expire seconds.
                Pipeline pipeline = jedis.pipelined();
                Response<String> result = pipeline.hmset(key, hash);
                pipeline.expire(key, expire);
                pipeline.sync();
                return result.get();
            }
        }.run(key);
    }

    public List<String> hashMultipleGet(final String key, final String... fields) {
        return new SegiJedisClusterCommand<List<String>>(connectionHandler, maxAttempts) {
            @Override
            public List<String> execute(Jedis jedis, String... keys) {
                return jedis.hmget(key, fields);
            }
        }.run(key);
    }

    public List<String> hashMultipleGet(final String key, final int expire, final String... fields) {
        return new SegiJedisClusterCommand<List<String>>(connectionHandler, maxAttempts) {
            @Override
            public List<String> execute(Jedis jedis, String... keys) {
                // Returns values in the order of fields, with null for missing fields, and resets
                // the TTL.
                Pipeline pipeline = jedis.pipelined();
                Response<List<String>> result = pipeline.hmget(key, fields);
                pipeline.expire(key, expire);
                pipeline.sync();
                return result.get();
            }
        }.run(key);
    }

    public Map<String, String> hashGetAll(final String key) {
        return new SegiJedisClusterCommand<Map<String, String>>(connectionHandler, maxAttempts) {
            @Override
            public Map<String, String> execute(Jedis jedis, String... keys) {
                return jedis.hgetAll(key);
            }
        }.run(key);
    }

    public Map<String, String> hashGetAll(final String key, final int expire) {
        return new SegiJedisClusterCommand<Map<String, String>>(connectionHandler, maxAttempts) {
            @Override
            public Map<String, String> execute(Jedis jedis, String... keys) {
                // Returns an empty map for a missing key; the TTL is still reset.
                Pipeline pipeline = jedis.pipelined();
                Response<Map<String, String>> result = pipeline.hgetAll(key);
                pipeline.expire(key, expire);
                pipeline.sync();
                return result.get();
            }
        }.run(key);
    }

    /**
     * @param key
     * @param values
     * @return
     */
    public Long listPushTail(final String key, final String... values) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                // Values are appended in the given order; the reply is the list length afterwards.
                return jedis.rpush(key, values);
            }
        }.run(key);
    }

    /**
     * @param key
     * @param value
     * @return
     */
    public Long listPushHead(final String key, final String value) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                return jedis.lpush(key, value);
            }
        }.run(key);
    }

    /**
     * 删除count个数的value值
     * 
     * @param key
     * @param count
     * @param value
     * @return
     */
    public Long lrem(final String key, final Long count, final String value) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                // Under LREM, a positive count removes from the head, a negative count from the
                // tail, and zero removes every match.
                return jedis.lrem(key, count, value);
            }
        }.run(key);
    }

    /**
     * @param key
     * @param value
     * @param size
     * @return
     */
    public Long listPushHeadAndTrim(final String key, final String value, final long size) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                Pipeline pipeline = jedis.pipelined();
                Response<Long> result = pipeline.lpush(key, value);
                // Keeps the size newest head entries: size 3 gives LTRIM 0 2, while size 0 gives
                // LTRIM 0 -1 and keeps the whole list. The returned length is LPUSH's, counted
                // before the trim, so it can exceed size.
                pipeline.ltrim(key, 0, size - 1);
                pipeline.sync();
                return result.get();
            }
        }.run(key);
    }

    /**
     * @param key
     * @param values
     * @param delOld 是否替换列表
     */
    public void batchListPushTail(final String key, final String[] values, final boolean delOld) {
        new SegiJedisClusterCommand<Integer>(connectionHandler, maxAttempts) {
            @Override
            public Integer execute(Jedis jedis, String... keys) {
                if (delOld) {
                    // Replacing sends DEL then one RPUSH per value in one round trip; a pipeline
                    // is not a transaction, so other clients can see the list empty or part-filled
                    // meanwhile.
                    Pipeline pipeline = jedis.pipelined();
                    pipeline.del(key);
                    for (String value : values) {
                        pipeline.rpush(key, value);
                    }
                    pipeline.sync();
                } else {
                    // Appends to any existing list in a single RPUSH.
                    jedis.rpush(key, values);
                }
                // The caller discards this return value.
                return 1;
            }
        }.run(key);
    }

    /**
     * @param key
     * @param values
     * @return
     */
    @SuppressWarnings("deprecation")
    public Object updateListInTransaction(final String key, final List<String> values) {
        return new SegiJedisClusterCommand<Object>(connectionHandler, maxAttempts) {
            @Override
            public Object execute(Jedis jedis, String... keys) {
                // MULTI queues the DEL and every RPUSH, and EXEC applies them together, so readers
                // see either the old list or the new one.
                Transaction transaction = jedis.multi();
                transaction.del(key);
                for (String value : values) {
                    transaction.rpush(key, value);
                }
                transaction.exec();
                // The EXEC replies are discarded and the caller always gets null.
                return null;
            }
        }.run(key);
    }

    /**
     * @param key
     * @param values
     * @return
     */
    public Long insertListIfNotExists(final String key, final String[] values) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                // Returns 0 when the key exists; otherwise the list length after the push. EXISTS
                // and RPUSH are two separate commands.
                if (!jedis.exists(key)) {
                    return jedis.rpush(key, values);
                }
                return 0L;
            }
        }.run(key);
    }

    /**
     * @param key
     * @return
     */
    public List<String> listGetAll(final String key) {
        return new SegiJedisClusterCommand<List<String>>(connectionHandler, maxAttempts) {
            @Override
            public List<String> execute(Jedis jedis, String... keys) {
                // Range 0 to -1 covers the whole list; a missing key gives an empty list.
                return jedis.lrange(key, 0, -1);
            }
        }.run(key);
    }

    /**
     * @param key
     * @param beginIndex
     * @param endIndex 
     * @return
     */
    public List<String> listRange(final String key, final long beginIndex, final long endIndex) {
        return new SegiJedisClusterCommand<List<String>>(connectionHandler, maxAttempts) {
            @Override
            public List<String> execute(Jedis jedis, String... keys) {
                // endIndex is exclusive: beginIndex 0 and endIndex 10 read positions 0 to 9.
                return jedis.lrange(key, beginIndex, endIndex - 1);
            }
        }.run(key);
    }

    /**
     * @param key
     * @param score
     * @param member
     * @return
     */
    public Long addWithSortedSet(final String key, final double score, final String member) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                // ZADD replies 1 for a new member and 0 when only the score of an existing member
                // changed.
                return jedis.zadd(key, score, member);
            }
        }.run(key);
    }

    public Long addWithSortedSet(final String key, final Map<String, Double> scoreMembers) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                return jedis.zadd(key, scoreMembers);
            }
        }.run(key);
    }

    public Set<String> revrangeByScoreWithSortedSet(final String key, final double max, final double min) {
        return new SegiJedisClusterCommand<Set<String>>(connectionHandler, maxAttempts) {
            @Override
            public Set<String> execute(Jedis jedis, String... keys) {
                // Bounds are inclusive, and members come back from highest to lowest score.
                return jedis.zrevrangeByScore(key, max, min);
            }
        }.run(key);
    }

    public Set<String> revrangeByScoreWithSortedSet(final String key, final double max, final double min, final int offset,
            final int count) {
        return new SegiJedisClusterCommand<Set<String>>(connectionHandler, maxAttempts) {
            @Override
            public Set<String> execute(Jedis jedis, String... keys) {
                // Skips offset matching members and returns at most count of the rest.
                return jedis.zrevrangeByScore(key, max, min, offset, count);
            }
        }.run(key);
    }

    /**
     * @param key
     * @param start
     * @param stop
     * @return
     */
    public Set<String> zrevrange(final String key, final Long start, final Long stop) {
        return new SegiJedisClusterCommand<Set<String>>(connectionHandler, maxAttempts) {
            @Override
            public Set<String> execute(Jedis jedis, String... keys) {
                // stop is exclusive: start 0 and stop 5 return the five highest-ranked members.
                return jedis.zrevrange(key, start, stop - 1);
            }
        }.run(key);
    }

    public Set<String> rangeByScoreWithSortedSet(final String key, final double min, final double max) {
        return new SegiJedisClusterCommand<Set<String>>(connectionHandler, maxAttempts) {
            @Override
            public Set<String> execute(Jedis jedis, String... keys) {
                // Returns members with scores in [min, max], lowest score first.
                return jedis.zrangeByScore(key, min, max);
            }
        }.run(key);
    }

    public Long remrangeByScoreWithSortedSet(final String key, final double max, final double min) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                // Callers pass the upper bound first; the call reorders them to ZREMRANGEBYSCORE's
                // min-then-max order.
                return jedis.zremrangeByScore(key, min, max);
            }
        }.run(key);
    }

    public Long zrem(final String key, final String member) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                return jedis.zrem(key, member);
            }
        }.run(key);
    }

    public Long hashDel(final String key, final String field) {
        return new SegiJedisClusterCommand<Long>(connectionHandler, maxAttempts) {
            @Override
            public Long execute(Jedis jedis, String... keys) {
                return jedis.hdel(key, field);
            }
        }.run(key);
    }

    public Integer getSequnces(final String key) {
        return new SegiJedisClusterCommand<Integer>(connectionHandler, maxAttempts) {
            @Override
            public Integer execute(Jedis jedis, String... keys) {
                Integer currentSeq = null;
                // SETNX and INCR each run in one step, so concurrent callers never share a value.
                if (jedis.setnx(key, "2") == 1) {
                    // On a missing key the first caller gets 1 and leaves "2"; the next caller's
                    // INCR makes 3 and returns 2.
                    currentSeq = 1;
                } else {
                    // Returns the stored value and leaves value + 1. The stored string must parse
                    // as an int.
                    currentSeq = jedis.incr(key).intValue() - 1;
                }
                return currentSeq;
            }
        }.run(key);
    }

    public static void main(String[] args) {

        // args are the cluster's "host:port" entries, e.g. 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(100);
        jedisPoolConfig.setMinIdle(10);

        // The builder makes the cluster from the host:port list and the pool config.
        SegiRedisCluster segiRedisCluster = new SegiRedisClusterBuilder(Arrays.asList(args), jedisPoolConfig, 1).builder();
        String[] keys = new String[]{"T_001","T_002","T_003"};
        // Clears keys left from an earlier run; the keys are grouped by slot, and the printed
        // count covers only the last group.
        System.out.println("del:" + segiRedisCluster.delKeys(keys));
        // set and get are JedisCluster's own methods, not this class's command wrapper.
        System.out.println("SET:" + segiRedisCluster.set("T_001", "T_001"));
        System.out.println("GET:" + segiRedisCluster.get("T_001"));

        System.out.println("hashSet:" + segiRedisCluster.hashSet("T_002", "name", "张三"));
        System.out.println("hashGet:" + segiRedisCluster.hashGet("T_002", "name"));

        System.out.println("listPushHead:" + segiRedisCluster.listPushHead("T_003", "李四"));
        System.out.println("listGetAll:" + segiRedisCluster.listGetAll("T_003"));

    }

}
