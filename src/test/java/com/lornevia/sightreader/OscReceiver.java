package com.lornevia.sightreader;

import com.illposed.osc.OSCPortIn;

import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: receives /color-note on a free local port, each message as its arguments joined by
 * spaces, e.g. "480 60 green".
 */
class OscReceiver
{
    final int port;
    private final OSCPortIn portIn;
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();


    OscReceiver()
        throws Exception
    {
        DatagramSocket probe = new DatagramSocket(0);
        this.port = probe.getLocalPort();
        probe.close();
        this.portIn = new OSCPortIn(this.port);
        this.portIn.addListener("/color-note", (time, message) -> {
            StringBuilder sb = new StringBuilder();
            for ( Object arg : message.getArguments() )
            {
                sb.append(sb.length() == 0 ? "" : " ").append(arg);
            }
            this.messages.add(sb.toString());
        });
        this.portIn.startListening();
    }

    /** The next message, or null if none comes within the wait. */
    String next(long wait_ms)
        throws InterruptedException
    {
        return this.messages.poll(wait_ms, TimeUnit.MILLISECONDS);
    }

    void close()
    {
        this.portIn.stopListening();
        this.portIn.close();
    }
}
