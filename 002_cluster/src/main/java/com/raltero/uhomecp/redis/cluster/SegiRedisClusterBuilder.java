/*
 * Lazily builds one SegiRedisCluster from "host:port" strings, a pool config and a retry count,
 * then caches it so later calls return the same instance. Timeouts are kept as strings and default
 * to "2000" when unset. Timeout and password setters only take effect before the first builder()
 * call, because the cached cluster is never rebuilt.
 */
package com.raltero.uhomecp.redis.cluster;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;

/**
 * @desc Redis集群的builder模式构造类
 */
public class SegiRedisClusterBuilder {

    private SegiRedisCluster segiRedisCluster;

    private Integer maxAttempts;

    private String connectionTimeout;

    private String soTimeout;

    private String password;

    private List<String> redisHosts;

    private GenericObjectPoolConfig poolConfig;

    public SegiRedisClusterBuilder(List<String> redisHosts, GenericObjectPoolConfig poolConfig, Integer maxAttempts) {
        this.maxAttempts = maxAttempts;
        this.redisHosts = redisHosts;
        this.poolConfig = poolConfig;
    }

    /**
     * Throws RuntimeException on a null or empty host list. An entry equal to the literal "null"
     * is skipped, and every other entry is split on ":", e.g. "h1:7000" gives host h1 and port
     * 7000. An entry with no colon fails with ArrayIndexOutOfBoundsException, and a non-numeric
     * port fails with NumberFormatException.
     */
    public SegiRedisCluster builder() {
        if (this.segiRedisCluster == null) {
            if (this.redisHosts == null || this.redisHosts.isEmpty()) {
                throw new RuntimeException("未配置Redis Host List");
            }
            Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>(this.redisHosts.size());
            for (String host : this.redisHosts) {
                if ("null".equals(host)) {
                    continue;
                }
                String[] split = host.split(":");
                HostAndPort hostAndPort = new HostAndPort(split[0], Integer.parseInt(split[1]));
                jedisClusterNodes.add(hostAndPort);
            }
            // A null or empty password picks the constructor without a password argument.
            if (this.password == null || this.password.isEmpty()){
                this.segiRedisCluster = new SegiRedisCluster(jedisClusterNodes, Integer.parseInt(this.getConnectionTimeout()),
                    Integer.parseInt(this.getSoTimeout()), this.maxAttempts, this.poolConfig);
            }else{
                this.segiRedisCluster = new SegiRedisCluster(jedisClusterNodes, Integer.parseInt(this.getConnectionTimeout()),
                    Integer.parseInt(this.getSoTimeout()), this.maxAttempts,this.password,this.poolConfig);
            }

        }

    return this.segiRedisCluster;
	}

    /**
     * Delegates to builder(), so the first read creates the cluster.
     */
    public SegiRedisCluster getSegiRedisCluster() {
		return builder();
	}

	/**
	 * Writes the "2000" default back into the field, so later reads see it as set.
	 */
	public String getConnectionTimeout() {
		if (this.connectionTimeout == null || this.connectionTimeout.isEmpty()) {
			this.connectionTimeout = "2000";
		}
		return this.connectionTimeout;
	}

	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getSoTimeout() {
		if (this.soTimeout == null || this.soTimeout.isEmpty()) {
			this.soTimeout = "2000";
		}
		return this.soTimeout;
	}

	public void setSoTimeout(String soTimeout) {
		this.soTimeout = soTimeout;
	}

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
