/*
 * Listens on a fixed UDP port for broadcast packets from a camera, parses each packet with
 * RecordInfoParser, and sends each valid packet with a new status as a local broadcast.
 * getInstance keeps one shared CameraSniffer built on the application context. startSniffing
 * starts a single SnifferThread, and release stops it and closes the socket. The worker thread
 * opens the socket, reads with a short timeout so it can notice a stop request, and after an open
 * or receive failure sleeps 30 seconds before trying again.
 */
package com.mibetro.dashcam.ui.filter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mibetro.midrive.base.util.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class CameraSniffer extends Thread {
    private static CameraSniffer instance;
    /**
     * Binding to the wildcard address accepts packets on every local interface.
     */
    private final String bindAddress = "0.0.0.0";
    private final int port = 49142;
    private DatagramSocket socket = null;
    private SnifferThread thread = null;
    /**
     * One buffer and packet are reused for every receive, so each parsed result must be taken
     * before the next receive.
     */
    private byte buffer[] = new byte[4096];
    private DatagramPacket packet;

    private Context context;

    public class SnifferThread extends Thread {
        /**
         * Volatile so a stopSniffing call from another thread is seen by the receive loop.
         */
        public volatile boolean running = true;

        public void stopSniffing() {
            // stop the loop
            running = false;
            // Closing the socket makes a blocked receive fail, and interrupt() then wakes the
            // retry sleep, so the loop exits promptly.
            if (socket != null) {
                socket.disconnect();
                socket.close();
            }
            socket = null;
            interrupt();
        }

        @Override
        public void run() {
            // reset parser state
            RecordInfoParser.lastId = -1;
            RecordInfoParser.lastTime = -1;
            while (running) {
                // get UDP data
                // if something comes, it will broadcast the message
                // To receive the UDP data, we must open the socket;
                // if it can't be opened, sleep for a while and try again

                //create a socket

                if (!openSocket()) {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                try {
                    while (running) {
                        //it will stop here to wait for new UDP meessage
                        try {
                            // receive shrinks the packet length to the size of the last datagram,
                            // so it is reset to the full buffer each time; otherwise later, longer
                            // packets would be cut short.
                            packet.setLength(buffer.length);
                            socket.receive(packet);

                            //parse it, and broadcast the data
                            String result = RecordInfoParser.parse(packet);
                            Logger.debug("CameraSniffer", "== GET DATA");
                            //if result is available, broadcast it
                            if (RecordInfoParser.checkSum(result) == 0) {
                                if (RecordInfoParser.getStatus(result) == RecordInfoParser.Status.NEW) {
                                    Logger.debug("CameraSniffer", "== UPDATE");
                                    broadcast(result);
                                } else {
                                    Logger.debug("CameraSniffer", "== OLD");
                                    Logger.info("CameraSniffer", result);
                                }
                            } else {
                                Logger.debug("CameraSniffer", "Check sum Error or Data Lost!!!");
                                Logger.info("CameraSniffer", result);
                            }
                        } catch (InterruptedIOException e) {
                            //nothing , just keep waiting
                        }

                    }
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    //socket is closed
                    //sleep 30s and try again
                }
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void broadcast(String result) {
            // Skips the broadcast once stopping has begun, so nothing is sent after stopSniffing.
            if (running) {
                Intent intent = new Intent("com.maidr.v1.camera.sniffer");
                intent.putExtra("data", result);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        }
    }

    public static CameraSniffer getInstance(Context context) {
        if (instance == null) {
            instance = new CameraSniffer(context.getApplicationContext());
        }
        return instance;
    }

    public CameraSniffer(Context context) {
        this.context = context;
        packet = new DatagramPacket(buffer, buffer.length);
    }

    public void startSniffing() {
        // Only one worker is started; calling again while one exists does nothing.
        if (thread != null) return;
        thread = new SnifferThread();
        thread.start();
    }

    /**
     * Stops the sniffer thread and closes the socket.
     */
    public void release() throws Throwable {
        Logger.info("CameraSniffer", "CameraSniffer finalize!");
        if (thread != null) {
            thread.stopSniffing();
            thread = null;
        }
        if (socket != null) {
            socket.disconnect();
            socket.close();
        }
        socket = null;
    }

    /**
     * Any old socket is closed first. The 500 ms timeout makes receive throw
     * SocketTimeoutException, a kind of InterruptedIOException, so the loop can check running
     * about twice a second.
     */
    public boolean openSocket() {
        if (socket != null) {
            socket.disconnect();
            socket.close();
            socket = null;
        }
        try {
            socket = new DatagramSocket(port, InetAddress.getByName(bindAddress));
            socket.setBroadcast(true);
            socket.setSoTimeout(500);
            Logger.debug("CameraSniffer", "===Create DatagramSocket Successfully!");
            return true;
        } catch (IOException e) {
            Logger.debug("CameraSniffer", "===Create DatagramSocket Failed!");
            e.printStackTrace();
            try {
                if (socket != null) {
                    socket.disconnect();
                    socket.close();
                    socket = null;
                }
            } catch (Exception se) {
            }
        }
        return false;
    }

}
