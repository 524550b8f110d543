package com.bravano.vvportal.viewer.push.search;

import android.content.Context;

import com.bravano.vvportal.logs.LogTool;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Queues SearchTasks and starts them one after another from a single worker thread.
 */
public class SearchTaskManager {

	private LinkedList<SearchTask> tasks;
	private boolean isRunning = false;
	ExecutorService mService;
	private SearchTask mLastTask;
	
	public SearchTaskManager() {
		tasks = new LinkedList<SearchTask>();
		// A single thread means at most one DoTask loop drains the queue at a time.
		mService = Executors.newFixedThreadPool(1);
		mLastTask = null;
	}
	
	public void deleteTasks()
	{
		tasks.clear();
	}
	
	public void destroy()
	{
		if(!mService.isShutdown())
			mService.shutdown();
	}
	
	public void addTask(SearchTask task) {
		try {
			tasks.offer(task);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
		// A running drain loop picks up the newly queued task. After destroy, the task stays
		// queued but nothing is submitted.
		if (isRunning || mService.isShutdown()) {
			return;
		}
		mService.submit(new DoTask());
	}

	public int size() {
		return tasks.size();
	}
	
	public SearchTask getmLastTask() {
		return mLastTask;
	}

	class DoTask implements Runnable {
		@Override
		public void run() {
			try {
				isRunning = true;

				while (tasks.isEmpty() == false) {
					// Spins until no SearchTask is counted as active, so tasks start strictly one
					// at a time.
					if (SearchTask.isAvailable()) {
						SearchTask task = tasks.poll();
						task.execute(new Context[0]);
						
						//记录最后一个任务
						if(tasks.peek() == null) {
							mLastTask = task;
						}
					} 
				}

				isRunning = false;
			} catch (Exception e) {
				LogTool.error(e);
			}
		}
	}
}
