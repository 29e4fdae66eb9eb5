package com.bradalin.cloudservice;

import com.bradalin.service.ACException;
import com.bradalin.utils.LocalUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Broadcasts one local message to the devices' plain broadcast port, every interval until the
 * timeout or a cancel. Devices answer to the port ListenTask listens on, so this task reports
 * only a failure to send; the outcome of the search comes from the ListenTask.
 */
class BroadcastTask {

    /**
     * Volatile because cancel() is called from another thread than the sending loop.
     */
    private volatile boolean cancel;

    private final int timeout_ms;

    private final int interval_ms;

    private final LocalMessage message;

    BroadcastTask(int timeout_ms, int interval_ms, LocalMessage message) {
        this.timeout_ms = timeout_ms;
        this.interval_ms = interval_ms;
        this.message = message;
    }

    /**
     * Every call starts its own thread and socket. Only an IOException reaches cb, on that thread,
     * and success is never called.
     */
    public void execute(final VoidCallback cb) {
        new Thread() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    DatagramPacket packet = LocalUtils.formatBroadcast(message.toBytes(), ACDeviceLocalManager.DEVICE__BC_PLAIN_RECEIVER);
                    long start = System.currentTimeMillis();
                    // Checked before each send. A timeout of 0 or less sends nothing, and a cancel
                    // takes effect after the current sleep, up to interval_ms later.
                    while (System.currentTimeMillis() - start < timeout_ms && !cancel) {
                        socket.send(packet);
                        Thread.sleep(interval_ms);
                    }
                } catch (IOException e) {
                    cb.error(new ACException(ACException.INTERNAL_ERROR, e));
                } catch (InterruptedException ignored) {
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }.start();
    }

    public void cancel() {
        cancel = true;
    }
}
