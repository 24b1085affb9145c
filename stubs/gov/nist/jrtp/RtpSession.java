/*
 * STAND-IN for the gov.nist.jrtp RTP library, which no registry serves: the members that the
 * project calls, written for this project.
 */
package gov.nist.jrtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives RTP on a UDP port and hands each packet, or the error of a datagram that is not RTP, to
 * its listeners, on its own thread.
 */
public class RtpSession {
    private final DatagramSocket socket;
    private final List<RtpListener> listeners = new CopyOnWriteArrayList<>();
    private Thread thread;

    public RtpSession(InetAddress address, int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(address, port));
    }

    public void addRtpListener(RtpListener listener) {
        listeners.add(listener);
    }

    public void receiveRTPPackets() {
        thread = new Thread(this::receive, "RtpSession-" + socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                return;
            }
            RtpPacket packet;
            try {
                packet = new RtpPacket(datagram.getData(), datagram.getLength());
            } catch (IllegalArgumentException e) {
                for (RtpListener listener : listeners) {
                    listener.handleRtpErrorEvent(new RtpErrorEvent(this, e));
                }
                continue;
            }
            for (RtpListener listener : listeners) {
                listener.handleRtpPacketEvent(new RtpPacketEvent(this, packet));
            }
        }
    }

    /**
     * Closes the socket and waits for the receiving thread, so the port is free on return.
     */
    public void shutDown() {
        socket.close();
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
