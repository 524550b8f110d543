/*
 * Feeds queued SearchTasks to execution from a single background worker. addTask queues a task and
 * submits a DoTask worker unless one is running or the executor is shut down. The worker takes
 * tasks while the queue is non-empty and SearchTask.isAvailable allows, and records a task as
 * mLastTask when nothing is queued behind it. The queue is guarded by this object's lock.
 */
package com.bravano.vvportal.viewer.push.search;

import android.content.Context;

import com.bravano.vvportal.logs.LogTool;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SearchTaskManager {

	private LinkedList<SearchTask> tasks;
	private volatile boolean isRunning = false;
	ExecutorService mService;
	private volatile SearchTask mLastTask;
	
	public SearchTaskManager() {
		tasks = new LinkedList<SearchTask>();
		mService = Executors.newFixedThreadPool(1);
		mLastTask = null;
	}
	
	public synchronized void deleteTasks()
	{
		tasks.clear();
	}
	
	public void destroy()
	{
		if(!mService.isShutdown())
			mService.shutdown();
	}
	
	public synchronized void addTask(SearchTask task) {
		try {
			tasks.offer(task);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
		if (isRunning || mService.isShutdown()) {
			return;
		}
		mService.submit(new DoTask());
	}

	public synchronized int size() {
		return tasks.size();
	}
	
	public SearchTask getmLastTask() {
		return mLastTask;
	}

	/**
	 * isRunning is cleared under the same lock addTask holds, so a task added after the worker
	 * sees an empty queue finds isRunning false and starts a new worker.
	 */
	private synchronized boolean hasTasks() {
		if (tasks.isEmpty()) {
			isRunning = false;
			return false;
		}
		return true;
	}

	class DoTask implements Runnable {
		@Override
		public void run() {
			try {
				isRunning = true;

				while (hasTasks()) {
					if (SearchTask.isAvailable()) {
						SearchTask task;
						synchronized (SearchTaskManager.this) {
							task = tasks.poll();
						}
						if (task == null) {
							continue;
						}
						task.execute(new Context[0]);
						
						//记录最后一个任务
						synchronized (SearchTaskManager.this) {
							if(tasks.peek() == null) {
								mLastTask = task;
							}
						}
					} 
				}
			} catch (Exception e) {
				LogTool.error(e);
			} finally {
				isRunning = false;
			}
		}
	}
}
