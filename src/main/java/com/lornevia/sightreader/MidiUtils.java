/*
 * Finds and lists installed MIDI devices that can send messages, meaning those whose transmitter
 * limit is not 0 (-1 means no limit). getMidiDeviceInfo picks the device used as the keyboard, and
 * printMidiDeviceInfo prints the names that lookup accepts.
 */
package com.lornevia.sightreader;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;

/**
 * MidiUtils - Midi helpers
 */
public class MidiUtils
{

    /**
     * Get a MIDI device.
     * 
     * @param strDeviceName
     * @return the info of the transmitting device with that name, or null if none
     */
    public static MidiDevice.Info getMidiDeviceInfo(String strDeviceName)
    {
        for ( MidiDevice.Info midiInfo : MidiSystem.getMidiDeviceInfo() )
        {
            // Names are compared exactly and case-sensitively, and the first transmitting device
            // with the name wins. Receive-only or unobtainable devices are passed over, so a later
            // device with the same name can still match.
            if ( midiInfo.getName().equals(strDeviceName) )
            {
                // Check it's a transmitter.
                try
                {
                    MidiDevice device = MidiSystem.getMidiDevice(midiInfo);
                    if ( device.getMaxTransmitters() == 0 )
                    {
                        continue;
                    }
                    return midiInfo;
                }
                catch (MidiUnavailableException mue)
                {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Print installed MIDI devices.
     */
    public static void printMidiDeviceInfo()
    {
        for ( MidiDevice.Info midiInfo : MidiSystem.getMidiDeviceInfo() )
        {
            try
            {
                MidiDevice device = MidiSystem.getMidiDevice(midiInfo);
                if ( device.getMaxTransmitters() == 0 )
                {
                    continue;
                }
                System.out.println("        " + midiInfo.getName());
            }
            catch (MidiUnavailableException mue)
            {
                continue;
            }
        }
    }

}
