/*
 * Implements the NIO connection hooks for UDP. open creates a non-blocking datagram channel
 * connected to the target and registers it for reads and writes. setChannel takes the channel from
 * a selection key and marks the connection connected, and read, write and close act on that
 * channel. State, timeout, address and the rwAction listener come from NIOConnection.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

class DatagramConnection extends NIOConnection implements NIOHandler, Timer {
	DatagramChannel chan;

	DatagramConnection(InetAddress ip, int port, int timeout) {
		super(ip, port, timeout);
	}

	@Override
	boolean isUdp() {
		return true;
	}

	@Override
	SelectionKey open(Selector sel) throws IOException {
		DatagramChannel dc = DatagramChannel.open();
		dc.socket().setSoTimeout(timeout);
		// Asks the OS for a 64 KiB send buffer.
		dc.socket().setSendBufferSize(65536);
		dc.configureBlocking(false);
		// Connecting fixes the peer, so read and write need no address and only datagrams from
		// that peer are received.
		dc = dc.connect(new InetSocketAddress(addr, port));
		return dc.register(sel, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}

	@Override
	SelectableChannel setChannel(SelectionKey key) throws IOException {
		chan = (DatagramChannel) key.channel();
		// onConnected fires only once per transition to CONNECTED.
		if (state != CONNECTED)
			if (chan != null && chan.isConnected()) {
				state = CONNECTED;
				key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				if (rwAction != null)
					rwAction.onConnected(this);
			}
		return chan;
	}

	@Override
	void write(ByteBuffer bb) throws IOException {
		// A datagram channel sends the remaining buffer as one datagram or sends nothing; the
		// count is not passed back.
		chan.write(bb);
	}

	@Override
	int read(ByteBuffer bb) throws IOException {
		return chan.read(bb);
	}

	@Override
	void close(SelectionKey key) {
		// Closes the socket of the key's channel rather than the chan field.
		DatagramChannel chan = (DatagramChannel) key.channel();
		chan.socket().close();
	}

}
