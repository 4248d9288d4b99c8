/*
 * Runs a loop that takes queued NetTask objects from the NetTaskManager singleton and hands each
 * one to a fixed pool of four threads. When the queue is empty it sleeps one second before polling
 * again. Calling setStop(true) from another thread ends the loop, and isStop is volatile so that
 * change is seen.
 */
package com.beldavia.android.net;

import com.beldavia.android.net.NetTask.NetTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetTaskManagerThread implements Runnable {
	private NetTaskManager mNetTaskManager = NetTaskManager.getInstance();
	// 线程数
	private final int POOL_SIZE = 4;
	// 无任务时的休眠时间(毫秒)
	private final int SLEEP_TIME = 1000;
	private ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE);

	private volatile boolean isStop = false;

	@Override
	public void run() {
		// After setStop(true), the loop can run one more dispatch or one more sleep of up to a
		// second before it exits.
		while (!isStop) {
			NetTask mNetTask = mNetTaskManager.getNetTask();
			if (mNetTask != null) {
				pool.execute(mNetTask);
			} else {
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (isStop) {
			// The loop only exits once isStop is true, so shutdown always runs. shutdown lets
			// tasks already handed to the pool finish but takes no new ones.
			pool.shutdown();
		}
	}

	/**
	 * set stop status
	 */
	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
}
