/*
 * Listens for local messages on UDP port 8689 on a new thread until timeout_ms elapses or cancel
 * is called. Each datagram is decoded with LocalMessage.fromBytes and passed to the listener, and
 * malformed datagrams are dropped. When the loop ends the socket is closed. The callback then gets
 * success only if the task was cancelled, and a timeout error otherwise.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.service.Receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class ListenTask {

    /**
     * Written by cancel on the caller's thread and read by the listen loop on each pass.
     */
    private boolean cancel;

    private final int timeout_ms;

    private final int interval_ms;

    private final Receiver<LocalMessage> listener;

    public ListenTask(int timeout_ms, int interval_ms, Receiver<LocalMessage> listener) {
        this.timeout_ms = timeout_ms;
        this.interval_ms = interval_ms;
        this.listener = listener;
    }

    public void execute(final VoidCallback cb) {
        new Thread() {
            @Override
            public void run() {
                DatagramSocket localServer = null;
                try {
                    // Datagrams longer than 84 bytes are truncated to fit this buffer.
                    byte[] buf = new byte[84];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    localServer = new DatagramSocket(8689);
                    // receive blocks for at most interval_ms, so the loop rechecks the deadline
                    // and the cancel flag; with a timeout of 10000 and an interval of 1000, a
                    // cancel is seen within about a second.
                    localServer.setSoTimeout(interval_ms);
                    long start = System.currentTimeMillis();
                    while (System.currentTimeMillis() - start < timeout_ms & !cancel) {
                        try {
                            localServer.receive(packet);
                            // Copies only the received bytes, since the buffer is reused for every
                            // datagram.
                            byte[] msg_bytes = ByteBuffer.allocate(packet.getLength()).put(packet.getData(), 0, packet.getLength()).array();
                            LocalMessage message = LocalMessage.fromBytes(msg_bytes);
							listener.onReceive(message);
                        } catch (SocketTimeoutException e) {
                        }catch (ACException e) {
                        }catch (BufferUnderflowException e) {
                        }
                    }
                } catch (IOException e) {
                    // If the socket cannot be opened, execution falls through to the timeout error
                    // below.
                    e.printStackTrace();
                } finally {
                    if (localServer != null) {
                        localServer.close();
                    }
                }
                if (cancel) {
                    cb.success();
                } else {
                    cb.error(new ACException(ACException.TIMEOUT, "Listen local message timeout"));
                }
            }
        }.start();
    }

    public void cancel() {
        cancel = true;
    }

}
