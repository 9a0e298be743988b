/*
 * Runs a test action, then keeps draining the main looper and joining every thread the action
 * started whose name begins with Thread-, until a pass joins none. The list taken before the
 * action tells new threads from those already running, so the test sees all the work those threads
 * post back.
 */
package com.daltetix.ccc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs an action, then the app's background threads it started and what they post back. */
final class AppThreads {
  private AppThreads() {}

  /** The live threads of this thread's group, a thread counted from its start on. */
  private static List<Thread> threads() {
    // The 16 spare slots leave room for threads started after activeCount, because enumerate
    // silently drops any that do not fit.
    Thread[] all = new Thread[Thread.activeCount() + 16];
    return Arrays.asList(all).subList(0, Thread.enumerate(all));
  }

  static <T> T run(Callable<T> action) throws Exception {
    List<Thread> before = threads();
    T result = action.call();
    boolean waited = true;
    // Loops because work that idle runs may start more threads; a joined thread is dead and drops
    // out of the next enumerate.
    while (waited) {
      shadowOf(Looper.getMainLooper()).idle();
      waited = false;
      for (Thread t : threads()) {
        // The app's threads are unnamed; the HTTP client's keep-alive timer is not one of them.
        if (!before.contains(t) && t.getName().startsWith("Thread-")) {
          t.join();
          waited = true;
        }
      }
    }
    return result;
  }
}
