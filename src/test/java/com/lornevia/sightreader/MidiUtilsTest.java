/*
 * Checks that printMidiDeviceInfo lists only devices that can transmit, by capturing what it
 * prints to standard output.
 */
package com.lornevia.sightreader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MidiUtilsTest
{
    @Test
    public void listsOnlyDevicesWithATransmitter()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is restored in the finally block, so later tests still print normally
        // even if the listing throws.
        System.setOut(new PrintStream(out, true));
        try
        {
            MidiUtils.printMidiDeviceInfo();
        }
        finally
        {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("        Midilink"));
        assertFalse(out.toString().contains("Gervill"));
    }
}
