/*
 * Contract for selector-driven handlers: register a channel, handle its ready events within a time
 * budget, and clean up on failure.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

interface NIOHandler{
    boolean register(Selector sel);
    
    void handle(SelectionKey key, long firstime, long maxtime) throws InterruptedException, IOException;
    
    void onException(SelectionKey key, Exception ex);
}
