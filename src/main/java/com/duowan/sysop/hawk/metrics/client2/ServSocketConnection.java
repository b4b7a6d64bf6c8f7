/*
 * Listening side of the NIO connection layer, used for debug and tests. open() binds a
 * non-blocking server channel and registers it for OP_ACCEPT. accept() turns each pending client
 * into a SocketConnection that is registered for OP_READ and attached to its own key. read() and
 * write() do nothing on the listener itself. As a Timer polled every TimeDrive.GRAIN, watch()
 * moves a CLOSED listener back to state 0 once CLOSED has lasted over a second.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * for debug/test purpose.
 *
 */
class ServSocketConnection extends NIOConnection implements NIOHandler, Timer {

    ServSocketConnection(InetAddress ip, int port, int timeout) {
        super(ip, port, timeout);
    }

    @Override
    SelectionKey open(Selector sel) throws IOException {
        ServerSocketChannel sc = ServerSocketChannel.open();
        sc.socket().setSoTimeout(this.timeout);
        sc.configureBlocking(false);
        // The backlog of 100 caps how many finished handshakes can wait for accept().
        sc.socket().bind(new InetSocketAddress(this.addr, this.port), 100);
        sc.socket().setReuseAddress(true);
        sc.socket().setReceiveBufferSize(2 << 10);
        return sc.register(sel, SelectionKey.OP_ACCEPT);
    }

    @Override
    SelectableChannel setChannel(SelectionKey key) throws IOException {
        ServerSocketChannel sc = (ServerSocketChannel) key.channel();
        // A listener has no handshake to finish, so any non-null channel counts as CONNECTED.
        if (state != CONNECTED && sc!= null){
            state = CONNECTED;
        }
        return sc;
    }

    @Override
    NIOConnection accept(Selector sel, SelectableChannel chan) throws IOException {
        ServerSocketChannel ssc = (ServerSocketChannel)chan;
        SocketChannel sc = null;
        try {
            sc = ssc.accept();
            // A non-blocking accept() returns null when no client is pending; the caller then gets
            // null and nothing is registered.
            if (sc == null){
                return null;
            }
        } catch(Exception ex){
            if (acceptAction != null){
                acceptAction.onException(this, ex);
            }
            // The interrupt status is set again and the exception propagated, so the interrupt is
            // not lost; any other accept failure is reported to acceptAction and swallowed as
            // null.
            if (ex instanceof ClosedByInterruptException){
                Thread.currentThread().interrupt();
                throw (ClosedByInterruptException)ex;
            } else {
                return null;
            }
        }

        SocketConnection conn = null;
        SelectionKey key = null;
        try {
            sc.configureBlocking(false);
            key = sc.register(sel, SelectionKey.OP_READ);
            conn = new SocketConnection(key, sc, timeout);
            conn.setSocket(sc.socket());
            // Attaching the connection lets whoever handles this key's later events reach it
            // through key.attachment().
            key.attach(conn);
        } catch(Exception ex){
            // conn is still null if configureBlocking or register failed, and then the error goes
            // unreported; either way the caller gets null.
            if (conn != null){
                conn.onException(key, ex);
            }
            return null;
        }
        return conn;
    }

    @Override
    void write(ByteBuffer bb) throws IOException {
    }

    @Override
    int read(ByteBuffer bb) throws IOException {
        return 0;
    }

    @Override
    void close(SelectionKey key) {
        ServerSocketChannel sc = (ServerSocketChannel)key.channel();
        try {
            // Closing the ServerSocket closes the listening channel; any failure while closing is
            // ignored.
            sc.socket().close();
        } catch(Exception ex){}
    }

    @Override
    public void watch(long nano, long t) {
        // after waiting more than 1s, go back to the initial state
        if (state == CLOSED) {
            // 1000*1000*1000 ns is 1 s, so CLOSED is held for at least one second before retrying
            // from 0.
            if (nano - stateChangedNano > 1000*1000*1000) {
                state = 0;
                stateChangedNano = System.nanoTime();
            }
        }
    }

    @Override
    public long schedule() {
        // Asks to be polled again after GRAIN (1000 ms), so the one-second CLOSED hold is checked
        // about once a second.
        return TimeDrive.GRAIN;
    }


}
