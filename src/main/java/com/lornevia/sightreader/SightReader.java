/*
 * Sends one OSC note-colouring message to MuseScore's default port on the local host as a manual
 * check of the connection. test colours note 72 at tick 0 blue and prints "Couldn't send" on any
 * failure. The three-value colourNote builds the same /color-note message that
 * MIDISightReaderAction sends.
 */
package com.lornevia.sightreader;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortOut;

import java.io.IOException;
import java.net.InetAddress;

public class SightReader
{
    public static void test()
    {
    	System.out.println("Starting...");
    	OSCPortOut sender = null;
    	try
    	{
            sender = new OSCPortOut(InetAddress.getLocalHost(), MIDISightReaderPlugin.DEFAULT_MUSESCORE_OSC_PORT);
	        colourNote(sender, 0, 72, "blue");
        }
    	catch (Exception e)
    	{
            System.out.println("Couldn't send");
    	}
    	finally
    	{
    		if ( sender != null )
    		{
    			sender.close();
    		}
    	}
    }

    public static void colourNote(OSCPortOut oscSender, long midiTick, int midiNote, String colour)
    	throws IOException
    {
        Object[] args = new Object[3];
        args[0] = new Integer((int)midiTick);
        args[1] = new Integer(midiNote);
        args[2] = colour;
        OSCMessage msg = new OSCMessage("/color-note", args);
        oscSender.send(msg);
    }

    public static void colourNote(OSCPortOut oscSender, long midiTick, int midiNote)
    	throws IOException
    {
        Object[] args = new Object[1];
        // Packs the tick and note into a single string argument with no colour; for example, tick
        // 0 and note 72 give "0,72".
        args[0] = midiTick + "," + midiNote;
        OSCMessage msg = new OSCMessage("/color-note", args);
        oscSender.send(msg);
    }



    public static void main(String[] args)
    {
        test();
    }

}
