/*
 * Runs tasks on one shared static thread pool. submitTask fans out a list of Callables and blocks
 * until every result has arrived, while executeTask hands off a Runnable and does not wait.
 */
package com.raltero.uhomecp.app.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************
 *
 * - Description :异步并行处理异步任务工具类
 * 
 ******************************************************/
public class AsyncProcessTaskUtil {
	private static final Logger logger = LoggerFactory.getLogger(AsyncProcessTaskUtil.class);
	/**
	 * Five core threads, and up to 15 only once the 2000-slot queue is full. Idle extra threads
	 * exit after 30 seconds, and when the pool is saturated AbortPolicy throws
	 * RejectedExecutionException.
	 */
	private static final ExecutorService threadPool = new ThreadPoolExecutor(5, 15, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(2000),
			new ThreadPoolExecutor.AbortPolicy());

	/**
	 * 多个异步线程一起并发执行
	 * 
	 * @param callableTaskList
	 * @return
	 */
	public static <E> List<E> submitTask(List<Callable<E>> callableTaskList) {
		List<E> resultList = new ArrayList<E>();
		try {
			// 使用带返回对象的CompletionService接口来异步获取所有结果
			CompletionService<E> pool = new ExecutorCompletionService<E>(threadPool);
			int size = callableTaskList.size();
			for (int i = 0; i < size; i++) {
				pool.submit(callableTaskList.get(i));
			}
			// 从completeService中去数据，若没有数据会一直阻塞,注意：如果想快速获取结果要早点把线程处理逻辑返回出来，在调用包含阻塞的逻辑业务
			for (int i = 0; i < size; i++) {
				// take hands back futures in completion order, so results follow finish time, not
				// list position. get rethrows a task's failure as an ExecutionException.
				resultList.add(pool.take().get());
			}
		} catch (Exception e) {
			// The first failure or an interrupt is thrown to the caller; tasks already submitted
			// keep running.
			logger.error("异步处理异常",e);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new RuntimeException(e);
		}
		// An empty task list returns an empty list without touching the pool.
		return resultList;
	}

	/**
	 * 执行单个异步任务
	 * 
	 * @param task
	 */
	public static void executeTask(Runnable task) {
		threadPool.execute(task);
	}
}
