/*
 * Checks how SegiRedisCluster routes and retries on a three-node cluster at ports 7000 to 7002.
 * Raw Jedis connections find which node owns a key's slot and change slot ownership with CLUSTER
 * SETSLOT, so the client is made to meet MOVED and ASK replies. exceutor is then driven with
 * callbacks that throw connection errors, to count retries. Each test returns the slots it touched
 * to their first state.
 */
package com.raltero.uhomecp.redis.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisClusterMaxRedirectionsException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisMovedDataException;
import redis.clients.util.JedisClusterCRC16;

/**
 * Slot routing, MOVED and ASK redirection and retries, against the cluster of services/start.sh.
 */
class SegiJedisClusterCommandTest {

    private static final String HOST = "127.0.0.1";

    /**
     * Package-private so that SegiRedisClusterTest builds its client the same way. maxAttempts
     * bounds both redirections and connection retries.
     */
    static SegiRedisCluster cluster(int maxAttempts) {
        return new SegiRedisClusterBuilder(Arrays.asList(HOST + ":7000", HOST + ":7001", HOST + ":7002"), new JedisPoolConfig(), maxAttempts).builder();
    }

    /**
     * Asks node 7000 for the key. A normal reply means 7000 owns the slot, while a MOVED error
     * carries the owner's port.
     */
    private static int owner(String key) {
        try (Jedis jedis = new Jedis(HOST, 7000)) {
            jedis.get(key);
            return 7000;
        } catch (JedisMovedDataException e) {
            return e.getTargetNode().getPort();
        }
    }

    /**
     * Returns any node other than the given one: 7001 for 7000, and 7000 for the others.
     */
    private static int otherThan(int port) {
        return port == 7000 ? 7001 : 7000;
    }

    /**
     * The CLUSTER NODES line flagged myself starts with this node's id.
     */
    private static String nodeId(Jedis jedis) {
        for (String line : jedis.clusterNodes().split("\n")) {
            if (line.contains("myself")) {
                return line.split(" ")[0];
            }
        }
        throw new IllegalStateException("no myself line");
    }

    /** Hands an empty slot to another node, as a reshard does. */
    private static void moveSlot(int slot, int fromPort, int toPort) {
        try (Jedis from = new Jedis(HOST, fromPort); Jedis to = new Jedis(HOST, toPort)) {
            to.clusterSetSlotImporting(slot, nodeId(from));
            from.clusterSetSlotMigrating(slot, nodeId(to));
            to.clusterSetSlotNode(slot, nodeId(to));
            from.clusterSetSlotNode(slot, nodeId(to));
        }
    }

    @Test
    void movedSlotIsFollowedUnlessAttemptsAreUsedUp() {
        String key = "moved:" + System.nanoTime();
        int slot = JedisClusterCRC16.getSlot(key);
        int from = owner(key);
        int to = otherThan(from);
        // Both clients exist before the move, so any slot maps they built still name the old owner
        // and their first command gets MOVED.
        SegiRedisCluster patient = cluster(5);
        SegiRedisCluster impatient = cluster(1);
        moveSlot(slot, from, to);
        try (Jedis target = new Jedis(HOST, to)) {
            // With one attempt, the MOVED reply uses it up. With five, the client follows the
            // redirect to the new owner.
            assertThrows(JedisClusterMaxRedirectionsException.class, () -> impatient.setString(key, "v"));
            assertEquals("OK", patient.setString(key, "v"));
            assertEquals("v", target.get(key));
            target.del(key);
        } finally {
            // Moves the slot back so other tests see the original layout.
            moveSlot(slot, to, from);
        }
    }

    @Test
    void askSendsTheCommandToTheImportingNode() {
        String key = "ask:" + System.nanoTime();
        int slot = JedisClusterCRC16.getSlot(key);
        SegiRedisCluster cluster = cluster(5);
        try (Jedis source = new Jedis(HOST, owner(key)); Jedis target = new Jedis(HOST, otherThan(owner(key)))) {
            // Leaving the slot half-migrated, with the key absent on the source, makes the source
            // answer ASK. The client must then send ASKING and the command to the target.
            target.clusterSetSlotImporting(slot, nodeId(source));
            source.clusterSetSlotMigrating(slot, nodeId(target));
            try {
                assertEquals("OK", cluster.setString(key, "v"));
                // A raw connection also needs ASKING to read an importing slot, or the target
                // would reply MOVED.
                target.asking();
                assertEquals("v", target.get(key));
            } finally {
                // ASKING only covers the next command, so it is sent again before the delete.
                target.asking();
                target.del(key);
                // STABLE clears the migrating and importing marks on both nodes.
                source.clusterSetSlotStable(slot);
                target.clusterSetSlotStable(slot);
            }
        }
    }

    @Test
    void connectionErrorsAreRetriedUntilAttemptsRunOut() {
        SegiRedisCluster cluster = cluster(5);
        AtomicInteger calls = new AtomicInteger();
        // The first two calls throw a connection error and the third echoes the key, so three
        // calls show that each error was retried.
        assertEquals("retried", cluster.exceutor((jedis, keys) -> {
            if (calls.incrementAndGet() < 3) {
                throw new JedisConnectionException("dropped");
            }
            return jedis.echo(keys[0]);
        }, "retried"));
        assertEquals(3, calls.get());

        calls.set(0);
        // A callback that always fails runs five times, the maxAttempts of this client, before the
        // last error reaches the caller.
        assertThrows(JedisConnectionException.class, () -> cluster.exceutor((jedis, keys) -> {
            calls.incrementAndGet();
            throw new JedisConnectionException("down");
        }, "down"));
        assertEquals(5, calls.get());
    }
}
