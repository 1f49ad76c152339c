/*
 * Sends both forms of colourNote to an OscReceiver on the local host and compares the text each
 * form produces there.
 */
package com.lornevia.sightreader;

import static org.junit.Assert.assertEquals;

import com.illposed.osc.OSCPortOut;

import java.net.InetAddress;

import org.junit.Test;

public class SightReaderTest
{
    @Test
    public void colourNoteReachesTheReceiverInBothForms()
        throws Exception
    {
        OscReceiver osc = new OscReceiver();
        OSCPortOut sender = new OSCPortOut(InetAddress.getLocalHost(), osc.port);
        try
        {
            SightReader.colourNote(sender, 480, 60, "blue");
            assertEquals("480 60 blue", osc.next(2000));
            SightReader.colourNote(sender, 480, 60);
            // The receiver joins separate arguments with spaces, so "480,60" shows that this form
            // arrives as one argument printing as 480,60.
            assertEquals("480,60", osc.next(2000));
        }
        finally
        {
            sender.close();
            osc.close();
        }
    }
}
