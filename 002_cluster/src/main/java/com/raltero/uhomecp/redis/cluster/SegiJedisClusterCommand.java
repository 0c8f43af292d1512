/*
 * Runs a Redis command against a Redis Cluster, choosing the node from the key's hash slot and
 * retrying on redirections and connection failures. Subclasses supply execute, which receives a
 * pooled connection plus the keys. run, runBinary and runWithAnyNode pick a connection, call
 * execute and return its result. runWithRetries recurses with one fewer attempt on each failure:
 * MOVED refreshes the slot cache and retries by slot, ASK parks the target node's connection in a
 * per-thread holder and sends ASKING there, and connection errors release the connection and
 * retry. Multi-key run splits the keys into same-slot groups and runs each group in turn.
 */
package com.raltero.uhomecp.redis.cluster;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.JedisSlotBasedConnectionHandler;
import redis.clients.jedis.exceptions.JedisAskDataException;
import redis.clients.jedis.exceptions.JedisClusterException;
import redis.clients.jedis.exceptions.JedisClusterMaxRedirectionsException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisMovedDataException;
import redis.clients.jedis.exceptions.JedisNoReachableClusterNodeException;
import redis.clients.jedis.exceptions.JedisRedirectionException;
import redis.clients.util.JedisClusterCRC16;
import redis.clients.util.SafeEncoder;

/**
 * @file SegiJedisClusterCommand.java
 * @Description Cluster模式下执行redis命令抽象类
 */
public abstract class SegiJedisClusterCommand<T> {

    /**
     * Holds, for the current thread, the connection to the node named by an ASK redirect between
     * catching it and the next recursive attempt; each command instance has its own holder.
     */
    private ThreadLocal<Jedis> askConnection = new ThreadLocal<Jedis>();
    private JedisSlotBasedConnectionHandler connectionHandler;
    /**
     * Starting attempt budget handed to runWithRetries; each recursive retry lowers it by one.
     */
    private int maxAttempts = 1;

    /**
     * Uses a budget of five attempts.
     */
    public SegiJedisClusterCommand(JedisClusterConnectionHandler connectionHandler) {
        this(connectionHandler, 5);
    }

    public SegiJedisClusterCommand(JedisClusterConnectionHandler connectionHandler, int maxAttempts) {
        // The cast requires a slot-based handler; any other JedisClusterConnectionHandler subclass
        // fails here with ClassCastException.
        this.connectionHandler = (JedisSlotBasedConnectionHandler) connectionHandler;
        this.maxAttempts = maxAttempts;
    }

    /**
     * @Description 执行redis命令操作
     * @param key 单个key
     */
    public T run(String key) {
        if (key == null)
            throw new JedisClusterException("No way to dispatch this command to Redis Cluster.");
        // The key is encoded to bytes only to compute its slot; execute receives the original
        // string as its single key.
        return runWithRetries(SafeEncoder.encode(key), this.maxAttempts, false, false, key);
    }

    /**
     * @Description 执行redis命令操作
     * @param key 单个key
     */
    public T runBinary(byte[] key) {
        if (key == null)
            throw new JedisClusterException("No way to dispatch this command to Redis Cluster.");
        // No keys are forwarded, so execute gets an empty keys array and must capture the key
        // itself.
        return runWithRetries(key, this.maxAttempts, false, false);
    }

    /**
     * @Description 执行非key或hash的redis命令操作
     */
    public T runWithAnyNode() {
        Jedis connection = null;
        try {
            // Takes a connection from whatever node the handler returns, with no slot lookup and
            // no retry; execute gets no keys.
            connection = connectionHandler.getConnection();
            return execute(connection);
        } catch (JedisConnectionException e) {
            throw e;
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * @Description 执行多个key的redis命令操作，按slot分组依次执行，返回最后一组的结果
     * @param keyCount
     * @param keys
     */
    public T run(int keyCount, String... keys) {
        if (keys == null || keys.length == 0) {
            throw new JedisClusterException("No way to dispatch this command to Redis Cluster.");
        }
        if (keys.length > 1) {
            // Keys are split by whether their slot equals that of keys[0]. The loop reads keyCount
            // entries, so keyCount must not exceed keys.length, and keys past it are never sent;
            // the HashSets drop duplicate keys and do not keep order.
            Set<String> sameSlotKeys = new HashSet<String>(keyCount);
            Set<String> diffs = new HashSet<String>(keyCount);

            int first = JedisClusterCRC16.getSlot(keys[0]);
            sameSlotKeys.add(keys[0]);
            for (int i = 1; i < keyCount; i++) {
                int second = JedisClusterCRC16.getSlot(keys[i]);
                if (first == second) {
                    sameSlotKeys.add(keys[i]);
                } else {
                    diffs.add(keys[i]);
                }
            }
            // The first group is routed by keys[0], which it contains. Example: keys A, B, C in
            // slots 5, 9, 5 run as {A, C}, then recursively as {B}, and only the result for {B} is
            // returned.
            T result = runWithRetries(SafeEncoder.encode(keys[0]), this.maxAttempts, false, false,
                    sameSlotKeys.toArray(new String[sameSlotKeys.size()]));
            if (!diffs.isEmpty()) {
                return run(diffs.size(), diffs.toArray(new String[diffs.size()]));
            }
            return result;
        }
        return runWithRetries(SafeEncoder.encode(keys[0]), this.maxAttempts, false, false, keys);
    }

    /**
     * @Description 执行命令操作
     * @param key
     * @param attempts
     * @param tryRandomNode
     * @param asking
     * @param keys
     */
    private T runWithRetries(byte[] key, int attempts, boolean tryRandomNode, boolean asking, String... keys) {
        // Only redirect retries get here, since a connection error with one attempt left throws on
        // its own.
        if (attempts <= 0) { 
            throw new JedisClusterMaxRedirectionsException("Too many Cluster redirections?");
        }
        Jedis connection = null;
        try {
            if (asking) {
                connection = askConnection.get();
                // Cleared before ASKING is sent, so a failed retry goes back to slot-based lookup.
                asking = false;
                // ASKING makes the target node accept the next command for a slot it is importing;
                // execute then runs on this connection.
                connection.asking();
            } else {
                if (tryRandomNode) {
                    connection = connectionHandler.getConnection();
                } else {
                    // The slot is the CRC16 of the key, and the handler maps it to a node through
                    // its cached slot table.
                    connection = connectionHandler.getConnectionFromSlot(JedisClusterCRC16.getSlot(key));
                }
            }
            return execute(connection, keys);
        } catch (JedisNoReachableClusterNodeException jnrcne) {
            // No node can be reached, so this fails at once without spending retries.
            throw jnrcne;
        } catch (JedisConnectionException jce) {
            // 释放客户端连接
            releaseConnection(connection);
            // Nulled so the finally block does not close the connection a second time.
            connection = null;
            // 尝试次数用尽时刷新slot缓存并抛出异常
            if (attempts <= 1) {
                connectionHandler.renewSlotCache();
                throw jce;
            }
            // With five attempts, four connection-error retries can follow; the fifth failure
            // renews the slot cache and rethrows.
            return runWithRetries(key, attempts - 1, tryRandomNode, asking, keys);
        } catch (JedisRedirectionException jre) {
            // 捕获重定向异常
            // 当请求的槽所在的节点没有请求命令的属性，搜索client的slot缓存并且重新定向好节点
            if (jre instanceof JedisMovedDataException) {
                // MOVED means the slot has a new owner; refreshing the slot table through this
                // connection lets the retry's slot lookup reach it.
                connectionHandler.renewSlotCache(connection);
            }
            // 释放客户端连接
            releaseConnection(connection);
            connection = null;

            if (jre instanceof JedisAskDataException) {
                asking = true;
                // The next attempt reads this connection back because asking is now true.
                askConnection.set(this.connectionHandler.getConnectionFromNode(jre.getTargetNode()));
            } else if (!(jre instanceof JedisMovedDataException)) {
                // Any other redirection is wrapped and not retried.
                throw new JedisClusterException(jre);
            }
            // Redirect retries never use a random node.
            return runWithRetries(key, attempts - 1, false, asking, keys);
        } finally {
            // Closes the connection after success or after an exception not caught above; the
            // catch blocks null it first so it is closed once.
            releaseConnection(connection);
        }
    }

    /**
     * @Description 释放链接
     * @param connection
     */
    private void releaseConnection(Jedis connection) {
        if (connection != null) {
            // Closing a pooled Jedis returns it to its pool.
            connection.close();
        }
    }

    /**
     * 执行命令抽象方法
     * 
     * @param jedis
     * @param keys
     * @return
     */
    public abstract T execute(Jedis jedis, String... keys);
}
