package org.elroro.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uses concurrent cached thread pool, allowing for greater
 * system resource usage and scaling.  Idle pooled threads
 * are removed by the pool.  Ensure threads are
 * short running
 *
 */
public abstract class PooledThread extends Thread {
  /**
   * Shared by all subclasses. Threads are created on demand and idle ones are dropped by the pool.
   */
  private static ExecutorService threadPool = Executors.newCachedThreadPool();

  public void queue(int priority) {
    setPriority(priority);

    Log.debug("PooledThread.queue() : priority "+priority);

    // The pool runs this object's run method on one of its own threads, at this priority; start is
    // never called.
    threadPool.execute(() -> {
      Thread worker = Thread.currentThread();
      int old = worker.getPriority();
      worker.setPriority(priority);
      try {
        run();
      } finally {
        worker.setPriority(old);
      }
    });
  }

  public void queue() {
    queue(Thread.NORM_PRIORITY);
  }
}
