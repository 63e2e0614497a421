package com.pellavan.mosaic.execute;

import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.LinkedList;

public class ExecuteQueue implements Serializable {

  private LinkedList<Execute> mQueue = new LinkedList<Execute>();

  /**
   * Each post schedules one runner that works on the queue head, not necessarily the task it just
   * added.
   */
  public void post(final Execute execute) {

    // Tasks always run on the main thread, whatever thread posts them.
    final Handler uiHandler = new Handler(Looper.getMainLooper());

    synchronized (mQueue) {
      // queue up our execution function
      mQueue.add(execute);
    }

    uiHandler.post(new Runnable() {

      @Override
       public void run() {

        final Execute executeTask;
        synchronized (mQueue) {
          // look at the first in the queue
          executeTask = mQueue.peek();
        }
        // The head can be null once earlier runners have drained the queue.
        if (executeTask != null) {
          // run it and check whether it's complete
          if (executeTask.execute()) {
            // if we're done, remove this from the queue
            synchronized (mQueue) {
              mQueue.remove();
            }
          } else {
            // schedule again, the execution isn't complete
            uiHandler.post(this);
          }
        }
      }
    });
  }
}
