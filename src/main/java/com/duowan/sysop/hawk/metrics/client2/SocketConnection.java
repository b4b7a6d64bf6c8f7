package com.duowan.sysop.hawk.metrics.client2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

class SocketConnection extends NIOConnection implements NIOHandler, Timer {

    /**
     * Outgoing connection to ip:port; it is CONNECTING from open() and becomes CONNECTED in
     * setChannel().
     */
    SocketConnection(InetAddress ip, int port, int timeout) {
        super(ip, port, timeout);
    }

    /**
     * accepted channel
     */
    SocketConnection(SelectionKey key, SocketChannel chan, int timeout) {
        // Accepted side: the channel already exists and is connected, so no address is kept and
        // state starts at CONNECTED.
        super(null, 0, timeout);
        this.chan = chan;
        this.key = key;
        accepted = true;
        state = CONNECTED;
        stateChangedNano = System.nanoTime();
    }

    void setSocket(Socket sock) throws IOException {
        sock.setSoTimeout(this.timeout);
        // Send buffer of 2 << 10 = 2048 bytes; Nagle stays enabled because TCP_NODELAY is false.
        sock.setSendBufferSize(2 << 10);
        sock.setTcpNoDelay(false);
    }

    @Override
    SelectionKey open(Selector sel) throws IOException {
        SocketChannel sc = SocketChannel.open();
        sc.configureBlocking(false);
        this.setSocket(sc.socket());
        // Non-blocking connect usually returns before completion; finishConnect() in setChannel()
        // completes it on OP_CONNECT.
        sc.connect(new InetSocketAddress(this.addr, this.port));
        stateChangedNano = System.nanoTime();
        state = CONNECTING;
        return sc.register(sel, SelectionKey.OP_CONNECT);
    }

    SocketChannel chan = null;

    @Override
    SelectableChannel setChannel(SelectionKey key) throws IOException {
        this.chan = (SocketChannel)key.channel();
        if (key.isConnectable()){
            if (chan.finishConnect()){
                // Interest switches from OP_CONNECT to read/write only after the handshake
                // finished; if finishConnect() is false, state stays CONNECTING.
                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                state = CONNECTED;
                stateChangedNano = System.nanoTime();
                if (rwAction != null){
                    rwAction.onConnected(this);
                }
            }
        }
        return chan;
    }


    @Override
    void write(ByteBuffer bb) throws IOException {
        // Non-blocking write may send only part of bb; the rest stays in the buffer's remaining
        // bytes.
        this.chan.write(bb);
    }

    @Override
    int read(ByteBuffer bb) throws IOException {
        // Returns -1 at end of stream and 0 when nothing is available.
        return this.chan.read(bb);
    }

    @Override
    void close(SelectionKey key) {
        try {
            SocketChannel chan = (SocketChannel)key.channel();
            chan.socket().close();
        } catch(Exception ex){}
    }


}
