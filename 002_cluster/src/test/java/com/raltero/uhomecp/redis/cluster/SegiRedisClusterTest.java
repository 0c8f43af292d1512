/*
 * Calls each command of SegiRedisCluster against the live cluster and checks results against Redis
 * semantics: ttl -1 for a key without expiry, 0 or 1 from the conditional writes, and list and
 * sorted set contents in order. JUnit makes a new instance per test, so every test gets its own
 * client and key prefix. Other tests cover the builder, a delete across slots, the id and sequence
 * counters under wrap and concurrency, and the main method's printed output.
 */
package com.raltero.uhomecp.redis.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.util.JedisClusterCRC16;

/**
 * Every command of SegiRedisCluster against the cluster of services/start.sh; keys are fresh per run.
 */
class SegiRedisClusterTest {

    private final SegiRedisCluster cluster = SegiJedisClusterCommandTest.cluster(5);

    /**
     * Prefix built from nanoTime, such as "t123:", so keys from earlier runs do not affect
     * results.
     */
    private final String run = "t" + System.nanoTime() + ":";

    @Test
    void builderSkipsNullEntriesAndRefusesNoHosts() {
        // The "null" entry is skipped, and the one real node is enough to reach the whole cluster.
        // The socket timeout, unset here, reads as "2000".
        SegiRedisClusterBuilder builder = new SegiRedisClusterBuilder(Arrays.asList("null", "127.0.0.1:7001"), new JedisPoolConfig(), 5);
        assertEquals("OK", builder.builder().setString(run + "b", "1"));
        assertEquals("2000", builder.getSoTimeout());
        // With no host at all, builder() throws.
        assertThrows(RuntimeException.class, () -> new SegiRedisClusterBuilder(Collections.emptyList(), new JedisPoolConfig(), 5).builder());

        SegiRedisClusterBuilder withPassword = new SegiRedisClusterBuilder(Arrays.asList("127.0.0.1:7000"), new JedisPoolConfig(), 5);
        withPassword.setPassword("secret");
        // the cluster has no password, so the AUTH that the builder sends is refused
        assertThrows(JedisDataException.class, withPassword::builder);
    }

    @Test
    void stringsAndBytes() {
        String key = run + "s";
        assertEquals("OK", cluster.setString(key, "a"));
        // -1 means the key exists without expiry. The three-argument setString then sets one, so
        // the ttl turns positive.
        assertEquals(-1L, cluster.ttl(key));
        assertEquals("OK", cluster.setString(key, "b", 100));
        assertEquals("b", cluster.getString(key));
        assertTrue(cluster.ttl(key) > 0);
        // Setting only if absent returns 0 while the key exists and 1 once it has been deleted.
        assertEquals(0L, cluster.setStringIfNotExists(key, "c").longValue());
        assertEquals(1L, cluster.delKey(key).longValue());
        assertEquals(1L, cluster.setStringIfNotExists(key, "c").longValue());
        assertEquals("c", cluster.getString(key));

        byte[] bytesKey = (run + "bytes").getBytes();
        assertEquals("1", cluster.setByte(bytesKey, new byte[] {0, 1, 2}));
        // Byte values round-trip unchanged, zero byte included.
        assertArrayEquals(new byte[] {0, 1, 2}, cluster.getByte(bytesKey));
    }

    @Test
    void delKeysDeletesKeysOfEverySlot() {
        // The hash tags put both {a} keys in one slot and {b} and {c} elsewhere, as the next line
        // checks. delKeys must therefore delete across slots rather than in one multi-key command,
        // which a cluster refuses across slots.
        String[] keys = {run + "{a}1", run + "{a}2", run + "{b}", run + "{c}"};
        assertTrue(JedisClusterCRC16.getSlot(keys[0]) != JedisClusterCRC16.getSlot(keys[2]));
        for (String key : keys) {
            cluster.setString(key, "x");
        }
        cluster.delKeys(keys);
        for (String key : keys) {
            assertNull(cluster.getString(key));
        }
    }

    @Test
    void countersStartAtOneAndMakeIdWrapsBeforeOverflow() {
        // A new key starts at 1, and each call adds one.
        assertEquals(1L, cluster.makeId(run + "id"));
        assertEquals(2L, cluster.makeId(run + "id"));
        // Preset near the top of the range: the next call gives Long.MAX_VALUE - 75807, and the
        // one after wraps to 1 instead of continuing.
        cluster.setString(run + "wrap", String.valueOf(Long.MAX_VALUE - 75808));
        assertEquals(Long.MAX_VALUE - 75807, cluster.makeId(run + "wrap"));
        assertEquals(1L, cluster.makeId(run + "wrap"));

        // getSequnces counts the same way but returns an Integer.
        assertEquals(1, cluster.getSequnces(run + "seq").intValue());
        assertEquals(2, cluster.getSequnces(run + "seq").intValue());
        assertEquals(3, cluster.getSequnces(run + "seq").intValue());
    }

    @Test
    void getSequncesGivesConcurrentCallersDistinctValues() throws Exception {
        // Makes 400 calls over 8 threads. A set of 400 distinct values shows that no value was
        // handed out twice.
        Set<Integer> values = ConcurrentHashMap.newKeySet();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (int i = 0; i < 400; i++) {
            pool.execute(() -> values.add(cluster.getSequnces(run + "race")));
        }
        pool.shutdown();
        assertTrue(pool.awaitTermination(60, TimeUnit.SECONDS));
        assertEquals(400, values.size());
    }

    @Test
    void hashes() {
        String key = run + "h";
        // Returns 1 for a new field and 0 when an existing field is overwritten.
        assertEquals(1L, cluster.hashSet(key, "f1", "v1").longValue());
        assertEquals("v1", cluster.hashGet(key, "f1"));
        assertEquals(-1L, cluster.ttl(key));
        assertEquals(0L, cluster.hashSet(key, "f1", "v2", 100).longValue());
        assertTrue(cluster.ttl(key) > 0);
        // Reading with 200 also resets the expiry, so the ttl rises from at most 100 to above 100.
        assertEquals("v2", cluster.hashGet(key, "f1", 200));
        assertTrue(cluster.ttl(key) > 100);

        Map<String, String> hash = new HashMap<String, String>();
        hash.put("f2", "v3");
        hash.put("f3", "v4");
        assertEquals("OK", cluster.hashMultipleSet(key, hash));
        // Values come back in field order, with null for a missing field.
        assertEquals(Arrays.asList("v2", "v4", null), cluster.hashMultipleGet(key, "f1", "f3", "none"));
        assertEquals(1L, cluster.hashDel(key, "f1").longValue());
        // After f1 is removed, the hash holds exactly the two fields set by hashMultipleSet.
        assertEquals(hash, cluster.hashGetAll(key));
    }

    @Test
    void lists() {
        String key = run + "l";
        assertEquals(2L, cluster.listPushTail(key, "b", "c").longValue());
        assertEquals(3L, cluster.listPushHead(key, "a").longValue());
        // Over a, b, c, the arguments 0 and 2 give two elements, not the three an inclusive LRANGE
        // 0 2 would give.
        assertEquals(Arrays.asList("a", "b"), cluster.listRange(key, 0, 2));
        // boxed counts call SegiRedisCluster's lrem and zrevrange, not the ones JedisCluster has for long
        assertEquals(1L, cluster.lrem(key, Long.valueOf(1), "b").longValue());
        // Pushing z makes z, a, c and returns 3, the length before trimming. The trim to 2 then
        // leaves z, a.
        assertEquals(3L, cluster.listPushHeadAndTrim(key, "z", 2).longValue());
        assertEquals(Arrays.asList("z", "a"), cluster.listGetAll(key));

        // false appends the batch, and true replaces the list with it.
        cluster.batchListPushTail(key, new String[] {"x", "y"}, false);
        assertEquals(Arrays.asList("z", "a", "x", "y"), cluster.listGetAll(key));
        cluster.batchListPushTail(key, new String[] {"x", "y"}, true);
        assertEquals(Arrays.asList("x", "y"), cluster.listGetAll(key));
        // Replaces the whole list with the given values.
        cluster.updateListInTransaction(key, Arrays.asList("n1", "n2"));
        assertEquals(Arrays.asList("n1", "n2"), cluster.listGetAll(key));

        // Inserts nothing and returns 0 when the key exists; otherwise creates the key and returns
        // 1.
        assertEquals(0L, cluster.insertListIfNotExists(key, new String[] {"q"}).longValue());
        assertEquals(1L, cluster.insertListIfNotExists(run + "l2", new String[] {"q"}).longValue());
    }

    @Test
    void sortedSets() {
        String key = run + "z";
        assertEquals(1L, cluster.addWithSortedSet(key, 1, "one").longValue());
        Map<String, Double> members = new HashMap<String, Double>();
        members.put("two", 2.0);
        members.put("three", 3.0);
        members.put("four", 4.0);
        // Adding the map returns 3, the number of new members.
        assertEquals(3L, cluster.addWithSortedSet(key, members).longValue());

        // Returns scores from 3 down to 2, highest first.
        assertEquals(new LinkedHashSet<String>(Arrays.asList("three", "two")), cluster.revrangeByScoreWithSortedSet(key, 3, 2));
        // Offset 1 and count 1 over three, two, one pick two.
        assertEquals(Collections.singleton("two"), cluster.revrangeByScoreWithSortedSet(key, 3, 1, 1, 1));
        // As with listRange, 0 and 2 give two members: four and three.
        assertEquals(new LinkedHashSet<String>(Arrays.asList("four", "three")), cluster.zrevrange(key, Long.valueOf(0), Long.valueOf(2)));
        assertEquals(new LinkedHashSet<String>(Arrays.asList("one", "two")), cluster.rangeByScoreWithSortedSet(key, 1, 2));

        // Removes the members scored 2 and 3, leaving one and four.
        assertEquals(2L, cluster.remrangeByScoreWithSortedSet(key, 3, 2).longValue());
        assertEquals(1L, cluster.zrem(key, "one").longValue());
        assertEquals(Collections.singleton("four"), cluster.rangeByScoreWithSortedSet(key, 0, 10));
    }

    @Test
    void exceutorRunsTheCallbackOnTheKeysNode() {
        String key = run + "x";
        cluster.setString(key, "v");
        // The callback gets a connection to the node that owns the key's slot, along with the keys
        // as passed.
        assertEquals("v", cluster.exceutor((jedis, keys) -> jedis.get(keys[0]), key));
    }

    @Test
    void mainRunsAgainstTheClusterNamedOnItsCommandLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // Output is captured in a buffer and System.out is restored in finally. The checks
            // look for a GET line for T_001 and a listGetAll line.
            SegiRedisCluster.main(new String[] {"127.0.0.1:7000", "127.0.0.1:7001", "127.0.0.1:7002"});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("GET:T_001"), printed.toString());
        assertTrue(printed.toString().contains("listGetAll:["), printed.toString());
    }
}
