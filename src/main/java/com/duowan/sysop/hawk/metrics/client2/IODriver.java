/*
 * Drives non-blocking I/O for a set of NIOHandler objects on one Selector, acting as both time
 * driver and timer. schedule() opens the selector, retries registering pending handlers and
 * returns the smallest delay any pending Timer handler asks for. watch() stores the nanosecond
 * time base and passes it on to those handlers. forward() then waits in select() for at most the
 * given milliseconds, measured from that base, and hands ready keys to doIO(). When there is no
 * selector or no registered key, the sleeper does the waiting instead.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("resource")
class IODriver implements TimeDrive, Timer {

  final static InternalLog logger = TimerThread.log;

  /**
   * Consecutive zero results from select() within one forward() call after which the selector is
   * replaced by rebuildSelector().
   */
  final static int SELECTOR_AUTO_REBUILD_THRESHOLD = 256;

  /**
   * Fallback driver whose forward() does the waiting when nothing is registered with the selector.
   */
  TimeDrive sleeper;
  Selector sel;
  /**
   * Time base stored by watch(); forward() counts its remaining wait from it, and doIO() passes it
   * to each handler.
   */
  long nano;
  long nanoElapsed;

  /**
   * Handlers not yet registered with the selector; schedule() retries each one and drops those
   * whose register() succeeds.
   */
  List<NIOHandler> broken = new LinkedList<NIOHandler>();
  List<NIOHandler> accepted = new LinkedList<NIOHandler>();
  /**
   * Empty spare list swapped with broken during schedule() and watch(), so add() calls made while
   * broken is being walked land here and are merged back afterwards.
   */
  List<NIOHandler> bk = new LinkedList<NIOHandler>();

  IODriver(TimeDrive sleeper) {
    this.sleeper = sleeper;
  }

  void open() {
    try {
      if (sel == null) {
        sel = Selector.open();
      }
    } catch (Exception ex) {
      logger.debug(ex.getClass().getName() + ":" + ex.getMessage());
    }
  }

  /**
   * Compares by identity, so the same handler is never queued twice; null is ignored.
   */
  void add(NIOHandler handler) {
    for (Object o : broken)
      if (o == handler) { // 已在列表中则不重复添加
        return;
      }
    if (handler != null) {
      broken.add(handler);
    }
  }

  /**
   * Ready-key count kept across passes of the loop in forward(); non-zero means doIO() runs before
   * the next select().
   */
  int selected = 0;

  /**
   * Clamps the wait to 1 ms when non-positive and to 1000 ms when above 5000, so 8000 becomes 1000
   * while 5000 stays 5000.
   */
  @Override
  public void forward(long timeout) {
    if (timeout <= 0) {
      timeout = 1;
    }
    if (timeout > 5000) {
      timeout = 1000;
    }

    long tmo = timeout;
    int selectCnt = 0;
    if (sel == null || sel.keys().size() == 0) {
      sleeper.forward(timeout);
    } else {
      while (timeout > 0) {
        try {
          if (selected == 0) {
            selected = sel.select(timeout);
            if (selected == 0)
              selectCnt++;
          }

          // After a rebuild, selectNow() polls the new selector without blocking, so keys that are
          // already ready are handled in this pass.
          if (selectCnt >= SELECTOR_AUTO_REBUILD_THRESHOLD) {
            logger.warn1("Selector.select() returned prematurely " + selectCnt
                    + " times in a row; rebuilding selector.");
            rebuildSelector();
            // 可以减少一个iteration了
            selected = sel.selectNow();
          }

          if (selected > 0) {
            doIO(tmo);
            selected = 0;// zero selected keys
          }

          // Remaining wait is the request in nanoseconds minus the time since the last watch().
          // With 100 ms requested and 40.5 ms elapsed, 59.5 ms is left and truncated to 59;
          // anything up to 1 ms becomes 1, and zero or less ends the loop.
          nanoElapsed = System.nanoTime() - nano;
          timeout = tmo * 1000000 - nanoElapsed;
          if (timeout > 0) {
            timeout = (timeout > 1000000) ? (timeout / 1000000L) : 1;
          }
        } catch (Exception ex) {
          // The failed selector is dropped so that the next schedule() opens a fresh one through
          // open().
          logger.error1(ex.getClass().getName() + ":" + ex.getMessage());
          try {
            sel.close();
          } catch (Exception ignore) {}
          sel = null;
          selected = 0;
          if (ex instanceof InterruptedException) {
            Thread.currentThread().interrupt();
          }
          break;
        }
      }
    }
    if (selectCnt > 3) {
      logger.debug("Selector.select() returned prematurely " + (selectCnt - 1) + " times in a row.");
    }
  }

  /**
   * Removes each selected key before handling it so it is not seen again, skips cancelled keys and
   * passes the time base and timeout to the attached handler. An IOException goes to that
   * handler's onException; any other exception ends the walk for this call.
   */
  public void doIO(long timeout) throws InterruptedException {
    try {
      NIOHandler handler;
      for (Iterator<SelectionKey> it = sel.selectedKeys().iterator(); it.hasNext();) { // for each ready key
        SelectionKey key = it.next();
        it.remove();
        if (!key.isValid()) // key is cancelled
          continue;
        handler = (NIOHandler)key.attachment();
        try {
          handler.handle(key, nano, timeout);
        } catch (IOException ex) {
          handler.onException(key, ex);
        }
      }
    } catch (Exception ex) {
      logger.error1(ex.getClass().getName() + ":" + ex.getMessage());
      if (ex instanceof InterruptedException) {
        throw (InterruptedException)ex;
      }
    }
  }

  /**
   * Moves each valid key to a new selector with the same interest ops and attachment, cancelling
   * the old key and pointing NIOConnection.key at the new one. Keys already registered with the
   * new selector are skipped, so the retry after a ConcurrentModificationException moves only the
   * rest. If no new selector can be opened, sel is left unchanged.
   */
  public void rebuildSelector() {
    Selector oldSelector = sel;
    if (oldSelector == null) {
      return; // nothing to rebuild
    }
    Selector newSelector;

    int nChannels = 0;

    try {
      newSelector = Selector.open();
    } catch (Exception ex) {
      logger.warn1("Failed to create a new Selector " + ex.getClass().getName() + ":"
              + ex.getMessage());
      return;
    }

    // Register all channels to the new Selector.
    while (true) {
      try {
        for (SelectionKey key : oldSelector.keys()) {
          Object a = key.attachment();
          try {
            if (!key.isValid() || key.channel().keyFor(newSelector) != null) { // ignore registered
              continue;
            }
            int interestOps = key.interestOps();
            key.cancel();
            SelectionKey newKey = key.channel().register(newSelector, interestOps, a);
            if (a instanceof NIOConnection) {
              ((NIOConnection)a).key = newKey;
            }
            nChannels++;
          } catch (Exception e) {
            logger.warn1("Failed to re-register a Channel to the new Selector"
                    + e.getClass().getName() + ":" + e.getMessage());
            if (a instanceof NIOConnection) {
              ((NIOConnection)a).onException(key, e);
            }
          }
        }
      } catch (ConcurrentModificationException e) {
        // The key set changed while iterating; retry the migration.
        continue;
      }

      sel = newSelector;
      break;
    }

    // Close the old Selector.
    try {
      oldSelector.close();
    } catch (Throwable t) {
      logger.warn1("Failed to close the old Selector " + t.getMessage());
    }

    logger.info("Migrated " + nChannels + " channel(s) to the new Selector.");
  }

  /**
   * Returns Long.MAX_VALUE when no pending handler is a Timer. Handlers that fail to register are
   * merged after any added during the walk, and the emptied list becomes the spare.
   */
  @Override
  public long schedule() {
    open();
    List<NIOHandler> temp = broken;
    broken = bk;
    long t, tmo = Long.MAX_VALUE;
    NIOHandler h;
    for (Iterator<NIOHandler> it = temp.iterator(); it.hasNext();) {
      h = it.next();
      if (h instanceof Timer) {
        t = ((Timer)h).schedule();
        if (t < tmo) {
          tmo = t;
        }
      }
      if (h.register(sel)) {
        it.remove();
      }
    }
    broken.addAll(temp);
    temp.clear();
    bk = temp;
    return tmo;
  }

  /**
   * Resets the elapsed count to zero for the new base; handlers added while the pending list is
   * walked are appended after the existing ones.
   */
  @Override
  public void watch(long nano, long t) {
    this.nano = nano;
    nanoElapsed = 0;
    List<NIOHandler> temp = broken;
    broken = bk;
    for (NIOHandler h : temp) {
      if (h instanceof Timer) {
        ((Timer)h).watch(nano, t);
      }
    }
    temp.addAll(broken);
    broken.clear();
    bk = broken;
    broken = temp;
  }
}
