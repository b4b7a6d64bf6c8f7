/*
 * Base for a TCP or UDP endpoint driven by a selector and a timer, with a small state machine.
 * State 0 means ready to open, and register moves it to CONNECTING. CONNECTED is the only state in
 * which handle serves I/O, and CLOSED follows any failure. handle serves accept, write and read
 * readiness for a bounded time, passing written buffers and received bytes to the
 * NIOReadWriteAction; out holds the one buffer waiting to be written. Failures go through
 * onException, which tears the channel down and marks the connection CLOSED. watch later returns
 * the state to 0 after the backoff delay so register can reopen it.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Random;

abstract class NIOConnection implements NIOHandler, Timer{
    protected static final InternalLog logger = TimerThread.log;
    static final int CLOSED = 3;
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
    
    /**
     * Set by drop; stops register and reconnect from reopening the connection.
     */
    boolean drop;
    /**
     * System.nanoTime() of the last state change, used for both the connect timeout and the
     * reconnect backoff.
     */
    long stateChangedNano; 
    /**
     * Reconnect delay in milliseconds, grown by reconnect on each retry.
     */
    int backoff = 500;
    int state;

    InetAddress addr;
    int port;
    int timeout;
    /**
     * When true, reconnect and watch do nothing, so this connection is never reopened.
     */
    boolean accepted;
    
    SelectionKey key;
    ByteBuffer readbuf;
    ByteBuffer out;
    
    NIOReadWriteAction rwAction;
    NIOAcceptAction acceptAction;
    
    /**
     * Resolves ip and builds a TCP or UDP connection; returns null when the address does not
     * resolve or the port is negative.
     */
    static NIOConnection open(boolean tcp, String ip, int port, int tmo){
        InetAddress addr = Utils.getAddress(ip);
        if(addr==null || port<0)
            return null;
        if(tcp){
            return new SocketConnection(addr, port, tmo);
        }else{
            return new DatagramConnection(addr, port, tmo);
        }
    }
    
    NIOConnection(InetAddress ip, int po, int tmo){
        addr = ip;
        port = po;
        // Timeouts outside 1..5000 ms become 5000, e.g. 0 or 8000 both give 5000.
        if(tmo<=0 || tmo>5000)
            tmo = 5000;
        timeout=tmo;
        
        logger.info1(new StringBuilder().append("create connection: ").append(toString()).toString());
    }
    
    boolean isUdp(){
        return false;
    }
    
    public String toString(){
        return String.format("%d/%s", port, isUdp()?"udp":"tcp");
    }
    
    /**
     * Default for non-listening connections: closes the offered channel and returns null, which
     * makes handle stop processing OP_ACCEPT.
     */
    NIOConnection accept(Selector sel, SelectableChannel chan) throws IOException{
        close(chan);
        return null;
    }
    
    abstract SelectionKey open(Selector sel) throws IOException;
    
    abstract SelectableChannel setChannel(SelectionKey key) throws IOException;
    
    abstract void write(ByteBuffer bb) throws IOException;
    
    abstract int read(ByteBuffer bb) throws IOException;
    
    abstract void close(SelectionKey key);
    
    /**
     * drop is set before closing so the reconnect triggered inside close returns early, and
     * register never reopens this connection.
     */
    void drop(){
        drop = true;
        close();
        rwAction = null;
        logger.info1(new StringBuilder().append("drop connection: ").append(toString()).toString());
    }
    
    /**
     * Tears down the key and channel through onException first, then lets the read-write action
     * clear its state before the key and pending output are forgotten.
     */
    void close(){
        logger.info1(new StringBuilder().append("close connection: ").append(toString()).toString());
        onException(key, null);
        if(rwAction!=null){
            rwAction.onClosed(this, readbuf, out);
        }
        key = null;
        out = null;
    }
    
    /**
     * Only a connection that is not accepted, not dropped and not already CLOSED schedules a
     * retry. onException calls this before setting CLOSED, so repeated failures while already
     * closed do not double the delay again.
     */
    void reconnect(){
        if (accepted)
            return;
        if (drop)
            return;
        if (CLOSED == state)
            return;
        backoff *= 2;
        // The delay doubles and wraps to 1000 once it goes above two minutes. It then gets 0-99 ms
        // of jitter, e.g. 500 becomes 1000 and then 1000 to 1099.
        if (backoff > 2 * 60 * 1000)
            backoff = 1000;
        backoff += new Random(stateChangedNano).nextInt(100);//[0,100)

        // reconnect
        TimerThread.worker.driver.add(this);
    }
    
    /**
     * Replaces the pending output buffer (null clears it). If the key is valid and not already
     * interested in writing, OP_WRITE interest is added; handle removes that interest again once
     * out is null.
     */
    void addOutput(ByteBuffer bb, int to){
        out = bb;
        if (key != null && key.isValid() && (key.interestOps() & SelectionKey.OP_WRITE) == 0) {
            try{
                key.interestOps(key.interestOps()
                        | SelectionKey.OP_WRITE);
            }catch(Exception ex){
                logger.error1(new StringBuilder().append(ex.getClass().getName()).append(':').append(ex.getMessage()).toString());
            }
        }
    }
    
    String getIp(){
        return addr.getHostAddress();
    }
    
    int getPort(){
        return port;
    }
    
    NIOReadWriteAction getReadWriteAction(){
        return rwAction;
    }
    
    void setReadWriteAction(NIOReadWriteAction act){
        rwAction = act;
    }
    
    void setAcception(NIOAcceptAction act){
        acceptAction = act;
    }
    
    void setReadBuffer(ByteBuffer bb){
        readbuf = bb;
    }
    
    boolean isConnected(){
        return CONNECTED==state?true:false;
    }

    /**
     * Opens the channel only from state 0. Returns true when the call was consumed (dropped,
     * opened, or failed and closed), and false when there is no selector or the state is not 0.
     */
    public boolean register(Selector sel) {
        if(drop)
            return true;
        if(sel!=null && state==0){
            try {
                key = open(sel);

                // Attaching this makes the key carry its connection, and the state moves to
                // CONNECTING with a fresh timestamp for the connect timeout.
                key.attach(this);
                state = CONNECTING;
                stateChangedNano = System.nanoTime();
                return true;
            } catch (Exception ex) {
                onException(key, ex);
                return true;
            }
        }
        return false;
    }

    /**
     * Until the connection is CONNECTED and has a channel, only the connect timeout is checked.
     * Once nano is more than timeout ms past the last state change, the connection is failed; e.g.
     * 5000 ms is compared as 5,000,000,000 ns.
     */
    boolean checkConnectState(SelectionKey key, SelectableChannel chan, long nano){
        if(chan==null || state!=CONNECTED){
            if(nano-stateChangedNano>timeout*1000000L)
                onException(key, null);
            return false;
        }
        return true;
    }
    
    public void handle(SelectionKey key, long firstime, long maxtime) throws IOException {
        // maxtime arrives in milliseconds and is converted to nanoseconds, to compare with
        // System.nanoTime() deltas from firstime.
        maxtime *= 1000000L;
        try {
            SelectableChannel chan = setChannel(key);
            if(!checkConnectState(key, chan, firstime))
                return;

            // Each pass clears a bit from ops when that operation cannot progress. The loop ends
            // when no bits remain or the time budget runs out.
            int ops = key.readyOps() & (SelectionKey.OP_READ | SelectionKey.OP_WRITE | SelectionKey.OP_ACCEPT);
            do {
                if (ops == 0)
                    break;

                if ((ops & SelectionKey.OP_ACCEPT) != 0)//accept
                {
                    NIOConnection conn = accept(key.selector(), chan);
                    if (conn != null) {
                        if(acceptAction!=null)
                            acceptAction.onAccept(conn);
                    } else {
                        ops &= ~SelectionKey.OP_ACCEPT;
                    }
                }
                
                if ((ops & SelectionKey.OP_WRITE) != 0) {
                    // With nothing to send, dropping OP_WRITE interest stops the selector from
                    // reporting writability again and again.
                    if (out == null) {
                        key.interestOps(key.interestOps()
                                & ~SelectionKey.OP_WRITE);
                        ops &= ~SelectionKey.OP_WRITE;
                    } else {
                        ByteBuffer bb = out;
                        write(bb);
                        // A fully written buffer asks the action for the next one, so several
                        // buffers can go out in one call. A partial write waits for the next
                        // readiness.
                        if (!bb.hasRemaining()) {
                            out=null;
                            if(rwAction!=null)
                                out = rwAction.onWrite(this, bb, false);
                        } else {
                            ops &= ~SelectionKey.OP_WRITE;
                        }
                    }
                }
                if ((ops & SelectionKey.OP_READ) != 0) {
                    // The read buffer is created lazily with 1024 bytes unless one was set through
                    // setReadBuffer.
                    if (readbuf == null)
                        readbuf = ByteBuffer.allocate(1024);
                    int rd = read(readbuf);
                    if (rd > 0) {
                        if(rwAction!=null)
                            rwAction.onRead(this, readbuf, false);
                    }else{
                        ops &= ~SelectionKey.OP_READ;
                        // A read of zero stops reading for this call; a negative read means end of
                        // stream and fails the connection.
                        if(rd<0)
                            onException(key, null);
                    }
                    // The buffer is cleared after every read, so onRead must consume the bytes
                    // during its call.
                    readbuf.clear();
                }

                if (ops == 0)
                    break;
            } while (System.nanoTime() - firstime < maxtime);
        } catch (Exception ex) {
            // The interrupt status is restored after cleanup so the caller's thread still sees it.
            boolean err = (ex instanceof InterruptedException);
            err |= Thread.currentThread().isInterrupted();
            if(rwAction!=null)
                rwAction.onException(this, readbuf, out, ex);
            onException(key, ex);
            if (err) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
    
    /**
     * Cancels the key and closes the channel, schedules a reconnect, then stamps the time and
     * marks CLOSED. reconnect runs before the state change so it sees the previous state.
     */
    public void onException(SelectionKey key, Exception ex){
        if(ex!=null){
            logger.error1(new StringBuilder().append(ex.getClass().getName()).append(":").append(ex.getMessage()).toString());
        }
        if(key != null){
            key.cancel();
            close(key.channel());
            close(key);
        }
        reconnect();
        
        stateChangedNano = System.nanoTime();
        state = CLOSED;
    }
    
    /**
     * Close errors are ignored so teardown always continues.
     */
    void close(Closeable cl) {
        try {
            if (cl != null)
                cl.close();
        } catch (Exception ignore) {
        }
    }
    
    /**
     * Timer callback. Once the connection has been CLOSED longer than backoff ms, the state
     * returns to 0 so the next register reopens it; base is a nanosecond time. For example, a
     * backoff of 1050 needs more than 1,050,000,000 ns.
     */
    public void watch(long base, long max) {
        if(accepted)
            return;
        if(state==CLOSED && base-stateChangedNano>backoff*1000000L){
            stateChangedNano = System.nanoTime();
            state = 0;
        }
    }
    
    public long schedule(){
        return TimeDrive.GRAIN;
    }
}
