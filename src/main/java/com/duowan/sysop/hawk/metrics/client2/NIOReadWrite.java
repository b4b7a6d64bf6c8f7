/*
 * Sends queued package collections over a connection one at a time. In ack mode over TCP, it waits
 * for a 28-byte response before moving on to the next collection. append2Write queues a collection
 * and starts sending if the connection is idle. onWrite pulls the next buffer from the current
 * collection, and onRead gathers the ack and then dequeues. pc_ is the collection getPack took
 * from the queue head. checkTimeout closes the connection on a stalled ack and discards
 * collections that are too old.
 */
package com.duowan.sysop.hawk.metrics.client2;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

    class NIOReadWrite implements NIOReadWriteAction{
        static final InternalLog logger = TimerThread.log;
        
        Queue<PackageCollection> packCollQueue = new LinkedList<PackageCollection>();
        PackageCollection pc_;
        
        /**
         * When true, TCP sends wait for a response header from the peer before the next collection
         * is dequeued.
         */
        boolean ack;
        /**
         * Count of ack bytes gathered so far into the 28-byte header buffer.
         */
        int rlen;
        byte[] worker_ant_header = new byte[28];
        /**
         * Start time of the current TCP collection in ack mode; -1 after an ack timeout closed the
         * connection.
         */
        long baseNano;

        NIOReadWrite(boolean ack){
            this.ack = ack;
        }
        
        void checkTimeout(NIOConnection conn, long curNano){
            if(ack){
                // Ack mode over TCP gives the peer 6 s (6,000,000,000 ns) from the start of the
                // current collection before the connection is closed. Setting baseNano to -1 stops
                // this from repeating until the next collection starts.
                if(conn!=null && pc_!=null && !conn.isUdp() && baseNano>0 && curNano-baseNano>6000000000L){
                    logger.info1(new StringBuilder().append("receiving ack timeout ").append(pc_.tmo.scheduled).toString());
                    conn.close();
                    baseNano=-1;
                }
            }

            if(pc_!=null){
                // Collections more than 900 s past their timeout base are abandoned, both as the
                // current one and in the queue.
                if(pc_.tmo==null || curNano-pc_.tmo.baseNano>900000000000L)
                    pc_ = null;
            }

            if(packCollQueue==null || packCollQueue.size()<=0)
                return;
            for(Iterator<PackageCollection> it=packCollQueue.iterator(); it.hasNext();){
                PackageCollection pc = it.next();
                if(curNano-pc.tmo.baseNano>900000000000L){
                    logger.warn1(new StringBuilder().append("discard package ").append(pc.tmo.scheduled).toString());
                    it.remove();
                    if(pc==pc_)
                        pc_=null;
                }
            }
        }
        
        /**
         * Always queues, even when disconnected, so onConnected can send later. Sending starts
         * here only when no output is pending and, for TCP, no collection is in progress. UDP has
         * no ack wait, so it may start whenever output is idle.
         */
        public void append2Write(NIOConnection conn, PackageCollection pc){
            packCollQueue.offer(pc);
            if(conn==null || !conn.isConnected()){
                logger.debug(new StringBuilder().append("connection not established, queue ").append(packCollQueue.size()).toString());
                return;
            }
            if (conn.out == null && (conn.isUdp() || pc_==null))
                conn.addOutput(getPack(false, conn.isUdp()), 5000);
            logger.debug(new StringBuilder().append("queue ").append(packCollQueue.size()).toString());
        }
        
        @Override
        public void onConnected(NIOConnection conn) {
            logger.debug(new StringBuilder().append("queue ").append(packCollQueue.size()).toString());
            // A new connection starts a fresh ack header and restarts sending from the head of the
            // queue.
            rlen = 0;
            conn.addOutput(getPack(false, conn.isUdp()), 5000);
        }

        /**
         * Only TCP in ack mode reads responses. The buffer is flipped to read what handle just
         * filled, and bytes accumulate across calls. For example, 10 then 18 bytes complete the
         * 28-byte header, while a total above 28 closes the connection.
         */
        @Override
        public void onRead(NIOConnection conn, ByteBuffer in, boolean timeout) {
            if(!conn.isUdp() && ack){
                in.flip();
                int len = in.remaining();
                if(len+rlen>worker_ant_header.length){
                    logger.error1(new StringBuilder().append("invalid ack length (").append(len+rlen).append(") ").append(pc_.tmo.scheduled).toString());
                    conn.close();
                    return;
                }
                in.get(worker_ant_header, rlen, len);
                rlen+=len;
                // A valid ack removes the acknowledged head and starts the next collection.
                if(checkTcpAck()){
                    logger.debug(new StringBuilder().append("get ack of ").append(pc_.tmo.scheduled).toString());
                    packCollQueue.poll();
                    conn.addOutput(getPack(false, conn.isUdp()), 5000);
                }
            }
        }

        /**
         * Called after a buffer is fully written; next=true continues the current collection
         * rather than restarting it.
         */
        @Override
        public ByteBuffer onWrite(NIOConnection conn, ByteBuffer out,
                boolean timeout) {
            return getPack(true, conn.isUdp());
        }

        /**
         * Any failure drops pending output; the queue is kept so sending can restart after
         * reconnecting.
         */
        @Override
        public void onException(NIOConnection conn, ByteBuffer in,
                ByteBuffer out, Exception ex) {
            conn.addOutput(null, 5000);
            logger.debug("clear output");
        }

        @Override
        public void onClosed(NIOConnection conn, ByteBuffer in, ByteBuffer out) {
            conn.addOutput(null, 5000);
            logger.debug("clear output");
        }
        
        /**
         * Succeeds only when all 28 bytes are in, pc_ is still the queue head, and
         * checkTcpResponse returns exactly 28; rlen then resets for the next ack. Other
         * non-negative results are logged as a bad response, negative ones as an unexpected path.
         */
        boolean checkTcpAck(){
            do{
                if(rlen!=worker_ant_header.length)
                    break;
                if(pc_!=packCollQueue.peek() || pc_==null){
                    logger.error1("unexcepted code path");
                    break;
                }
                int i=pc_.checkTcpResponse(worker_ant_header);
                if(i==rlen){
                    rlen=0;
                    return true;
                }
                if(i>=0){
                    logger.error1("illegal response pack");
                    break;
                }
                logger.error1("unexcepted code path");
            }while(false);
            return false;
        }
        
        /**
         * Returns the next buffer to send, or null when the queue is empty or TCP must wait for an
         * ack. next=false restarts the head collection from its first piece.
         */
        ByteBuffer getPack(boolean next, boolean udp){
            if(pc_==null)
                next=false;
            if(udp){
                // UDP sends each datagram of the head collection and dequeues it once exhausted,
                // then starts the following collection from its beginning.
                while(null!=(pc_ = packCollQueue.peek())){
                    ByteBuffer bb = pc_.getPackData2Send(next);
                    if(bb!=null)
                        return bb;
                    packCollQueue.poll();
                    next=false;
                }
            }else{
                while(null!=(pc_ = packCollQueue.peek())){
                    // Starting a TCP collection resets its send position and, in ack mode, starts
                    // the 6 s ack timer.
                    if(!next){
                        pc_.resetBigPackSend();
                        if(ack)
                            baseNano=System.nanoTime();
                    }
                    ByteBuffer bb = pc_.getBigPackData2Send(next);
                    if(bb!=null)
                        return bb;
                    // In ack mode, a fully sent collection stays at the head with pc_ set until
                    // its ack arrives. Returning null here leaves the connection idle until onRead
                    // dequeues it.
                    if(next && ack && !checkTcpAck())
                        break;
                    
                    packCollQueue.poll();
                    next=false;
                }
            }
            return null;
        }
    }
