/*
 * Exercises the task pool helper. submitTask runs a list of Callables and returns their results,
 * passing a task failure or an interrupted wait to the caller as RuntimeException. executeTask
 * runs a Runnable on the pool without waiting for it.
 */
package com.raltero.uhomecp.app.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsyncProcessTaskUtilTest {

    @Test
    void submitTaskReturnsEveryResult() {
        List<Callable<Integer>> tasks = new ArrayList<Callable<Integer>>();
        List<Integer> expected = new ArrayList<Integer>();
        for (int i = 0; i < 20; i++) {
            final int n = i;
            tasks.add(() -> {
                // Task n sleeps 20 - n ms (task 0 for 20 ms, task 19 for 1 ms), so later tasks
                // tend to finish first.
                Thread.sleep(20 - n);
                return n;
            });
            expected.add(n);
        }
        List<Integer> results = AsyncProcessTaskUtil.submitTask(tasks);
        // Sorted because only the set of results is checked, not the order in which they come
        // back.
        Collections.sort(results);
        assertEquals(expected, results);
    }

    @Test
    void aFailedTaskOrAnInterruptedWaitReachesTheCaller() {
        Callable<Integer> slow = () -> {
            Thread.sleep(500);
            return 1;
        };
        assertThrows(RuntimeException.class, () -> AsyncProcessTaskUtil.submitTask(Arrays.<Callable<Integer>>asList(() -> {
            throw new IllegalStateException("fails");
        }, slow)));

        // Setting the interrupt flag first makes submitTask's wait for the 500 ms task fail at
        // once.
        Thread.currentThread().interrupt();
        assertThrows(RuntimeException.class, () -> AsyncProcessTaskUtil.submitTask(Collections.singletonList(slow)));
        // Checks that submitTask leaves the flag set. Because Thread.interrupted also clears it,
        // the flag does not leak into later tests.
        assertTrue(Thread.interrupted());
    }

    @Test
    void executeTaskRunsOnThePool() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        AsyncProcessTaskUtil.executeTask(ran::countDown);
        // Waits at most five seconds for the pool thread to count the latch down.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
