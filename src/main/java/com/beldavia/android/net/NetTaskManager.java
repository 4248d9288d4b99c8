/*
 * Holds a thread-safe FIFO of pending network tasks shared by all screens; producers add from any
 * thread and a consumer polls. getInstance creates it lazily under the class lock.
 */
package com.beldavia.android.net;

import com.beldavia.android.net.NetTask.NetTask;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 网络任务队列 (单例): 界面线程 addNetTask 入队, NetTaskManagerThread 取出交给线程池执行.
 */
public class NetTaskManager {
	private static NetTaskManager mNetTaskManager;
	private final ConcurrentLinkedQueue<NetTask> mNetTasks = new ConcurrentLinkedQueue<NetTask>();

	private NetTaskManager() {
	}

	public synchronized static NetTaskManager getInstance() {
		if (mNetTaskManager == null) {
			mNetTaskManager = new NetTaskManager();
		}
		return mNetTaskManager;
	}

	public void addNetTask(NetTask mNetTask) {
		mNetTasks.add(mNetTask);
	}

	/**
	 * @return the oldest waiting task, or null when the queue is empty
	 */
	public NetTask getNetTask() {
		// poll never blocks, so the consumer waits or retries by itself.
		return mNetTasks.poll();
	}
}
