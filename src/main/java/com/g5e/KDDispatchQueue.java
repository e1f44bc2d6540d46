/*
 * Runs posted Runnables in batches on the Looper thread where the queue was created. post enqueues
 * the item and schedules the queue itself, and each run drains everything queued. NativeWorkItem
 * wraps a native context and function pair and returns itself to a pool of at most 64 items after
 * invoking.
 */
package com.g5e;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;

public class KDDispatchQueue extends ConcurrentLinkedQueue<Runnable> implements Runnable
{
	static class NativeWorkItem implements Runnable
	{
		long context;
		long function;

		private static NativeWorkItem mPool;
		private static int mPoolSize;

		private NativeWorkItem next;

		static native void invoke(long context, long function);

		/**
		 * Pops a pooled item under the class lock, or allocates a new one when the pool is empty.
		 */
		public static NativeWorkItem obtain()
		{
			synchronized(NativeWorkItem.class)
			{
				if(mPool != null)
				{
					NativeWorkItem workItem = mPool;
					mPool = workItem.next;
					workItem.next = null;
					mPoolSize--;
					return workItem;
				}
			}
			return new NativeWorkItem();
		}

		public static NativeWorkItem obtain(long context, long function)
		{
			NativeWorkItem workItem = obtain();
			workItem.context = context;
			workItem.function = function;
			return workItem;
		}

		public void recycle()
		{
			synchronized(NativeWorkItem.class)
			{
				if(mPoolSize < 64)
				{
					this.context = 0;
					this.function = 0;
					this.next = mPool;
					mPool = this;
					mPoolSize++;
				}
			}
		}

		@Override
		public void run()
		{
			// The item goes back to the pool right after invoking, so it must not be run twice or
			// kept after posting.
			invoke(context, function);
			recycle();
		}
	}

	/**
	 * The creating thread must have a Looper.
	 */
	private final Handler handler = new Handler(Looper.myLooper());

	public void post(Runnable runnable)
	{
		add(runnable);
		handler.post(this);
	}

	@Override
	public void run()
	{
		// Pending posts of this queue are dropped, since this pass drains everything they would
		// run.
		handler.removeMessages(0);
		Runnable runnable;
		while((runnable = poll()) != null)
		{
			runnable.run();
		}
	}
}
