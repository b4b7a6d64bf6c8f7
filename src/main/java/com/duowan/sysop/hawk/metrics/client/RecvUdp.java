package com.duowan.sysop.hawk.metrics.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class RecvUdp {
    public static void main(String[] args) throws IOException {
        try {
            DatagramSocket clientSocket =  new DatagramSocket(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 10031));
            // Large enough for any UDP datagram, so each length printed is the real one.
            byte[] receiveData = new byte[64*1024];
            while (true) {
                // A new packet each time resets the length to the full buffer; receive shrinks a
                // packet's length to the datagram it got.
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);  //待接收数据的包

                clientSocket.receive(receivePacket);  //接收
                System.out.println("data len=" + receivePacket.getLength());
                System.out.println("send address=" + receivePacket.getSocketAddress());

            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

}
