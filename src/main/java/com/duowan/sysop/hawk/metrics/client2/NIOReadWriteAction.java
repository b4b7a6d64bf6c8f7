/*
 * Callbacks a connection makes when it connects, reads data, fails or closes, or finishes writing
 * a buffer and needs the next one; a null next buffer means nothing more to send.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.nio.ByteBuffer;

interface NIOReadWriteAction{
    void onConnected(NIOConnection conn);
    
    void onRead(NIOConnection conn, ByteBuffer in, boolean timeout);

    ByteBuffer onWrite(NIOConnection conn, ByteBuffer out, boolean timeout);
    
    void onException(NIOConnection conn, ByteBuffer in, ByteBuffer out, Exception ex);
    
    void onClosed(NIOConnection conn, ByteBuffer in, ByteBuffer out);
}
