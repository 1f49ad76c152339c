/*
 * Drives MIDISightReaderAction end to end: each test starts the action on its own thread, reads
 * the /color-note messages it sends through an OscReceiver, plays keys by calling the action's
 * send method directly, and checks the texts the action hands to the shown list. Setup opens a
 * fresh receiver for each test and teardown closes it, so each test gets its own free port and
 * frees it afterwards.
 */
package com.lornevia.sightreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the action against the stand-in keyboard "Midilink", with an OSC receiver in place of
 * MuseScore.
 */
public class MIDISightReaderActionTest
{
    private OscReceiver osc;
    /**
     * Synchronized because the action's thread appends to it while the test thread reads and
     * clears it.
     */
    private List<String> shown = Collections.synchronizedList(new ArrayList<String>());


    @Before
    public void listen()
        throws Exception
    {
        this.osc = new OscReceiver();
    }

    @After
    public void stopListening()
    {
        this.osc.close();
    }

    /**
     * Adds a three-byte message on channel 0 at the given tick; every score in this class is built
     * this way.
     */
    private static void add(Track track, int command, int note, int velocity, long tick)
        throws Exception
    {
        track.add(new MidiEvent(new ShortMessage(command, 0, note, velocity), tick));
    }

    private Thread start(MIDISightReaderAction action)
    {
        Thread thread = new Thread(action::start);
        thread.start();
        return thread;
    }

    private MIDISightReaderAction action(String device, Sequence sequence, int timeout_s)
    {
        return new MIDISightReaderAction(this.shown::add, device, sequence, this.osc.port, timeout_s);
    }

    /**
     * Each poll waits at most 2 s, and a message that never comes is added as null, so a missing
     * colour fails the comparison instead of hanging the test.
     */
    private List<String> receive(int count)
        throws InterruptedException
    {
        List<String> received = new ArrayList<String>();
        for ( int i = 0; i < count; i++ )
        {
            received.add(this.osc.next(2000));
        }
        return received;
    }

    private static Sequence oneNote()
        throws Exception
    {
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        add(sequence.createTrack(), ShortMessage.NOTE_ON, 60, 80, 0);
        return sequence;
    }

    /**
     * Plays a key without any keyboard by calling the action's send directly; -1 is the Java Sound
     * timestamp for none, as live input carries.
     */
    private static void key(MIDISightReaderAction action, int command, int note, int velocity)
        throws Exception
    {
        action.send(new ShortMessage(command, 0, note, velocity), -1);
    }

    @Test(timeout = 5000)
    public void sightReadsAScoreToTheEnd()
        throws Exception
    {
        // The right track plays 60 then 64, and the left plays 48 then 67, so the chord at tick 0
        // is 60 with 48. The note-on of 64 at tick 960 has velocity 0, so it acts as a note-off
        // and gets no colour.
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        Track right = sequence.createTrack();
        Track left = sequence.createTrack();
        add(right, ShortMessage.NOTE_ON, 60, 80, 0);
        add(right, ShortMessage.NOTE_OFF, 60, 0, 480);
        add(right, ShortMessage.NOTE_ON, 64, 80, 480);
        add(right, ShortMessage.NOTE_ON, 64, 0, 960);
        add(left, ShortMessage.NOTE_ON, 48, 80, 0);
        add(left, ShortMessage.NOTE_OFF, 48, 0, 480);
        add(left, ShortMessage.NOTE_ON, 67, 80, 960);
        add(left, ShortMessage.NOTE_OFF, 67, 0, 1440);
        MIDISightReaderAction action = action("Midilink", sequence, 60);
        Thread thread = start(action);

        // The action first draws every sounding note black, all of the right track and then all of
        // the left, and only then marks the tick-0 chord red.
        assertEquals(Arrays.asList("0 60 black", "480 64 black", "0 48 black", "960 67 black", "0 60 red", "0 48 red"),
                receive(6));

        // A wrong key held with the chord does not advance; releasing it (a velocity-0 note-on) does.
        key(action, ShortMessage.NOTE_ON, 62, 70);
        key(action, ShortMessage.NOTE_ON, 60, 70);
        key(action, ShortMessage.NOTE_ON, 48, 70);
        // Nothing may arrive within 300 ms while the stray 62 is still down.
        assertNull(this.osc.next(300));
        key(action, ShortMessage.NOTE_ON, 62, 0);
        assertEquals(Arrays.asList("0 60 green", "0 48 green"), receive(2));

        key(action, ShortMessage.NOTE_OFF, 60, 0);
        key(action, ShortMessage.NOTE_OFF, 48, 0);
        // 64 is pressed only after 60 and 48 are released, and it is the only note at tick 480.
        key(action, ShortMessage.NOTE_ON, 64, 70);
        assertEquals("480 64 green", this.osc.next(2000));
        key(action, ShortMessage.NOTE_OFF, 64, 0);
        key(action, ShortMessage.NOTE_ON, 67, 70);
        assertEquals("960 67 green", this.osc.next(2000));

        // Playing the last note, 67, makes start return by itself, with the finished message as
        // the only text shown.
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertEquals(Arrays.asList("You have finished the tune."), this.shown);
    }

    @Test(timeout = 5000)
    public void timesOutWithoutKeys()
        throws Exception
    {
        // With a 1 s timeout and no keys, start must give up and return well within the 3 s join.
        Thread thread = start(action("Midilink", oneNote(), 1));
        thread.join(3000);
        assertFalse(thread.isAlive());
        assertEquals(Arrays.asList("The MIDISightReader plugin has timed out. Please start it again."), this.shown);
    }

    @Test(timeout = 5000)
    public void refusesADeviceWithoutATransmitter()
        throws Exception
    {
        // One name matches no device; Gervill is the JDK's software synthesizer, which exists but
        // has no transmitter. Both must give the same message naming the device.
        for ( String device : new String[] { "NoSuchKeyboard", "Gervill" } )
        {
            // Cleared on each pass because the list would otherwise keep the message from the
            // previous device.
            this.shown.clear();
            Thread thread = start(action(device, oneNote(), 60));
            thread.join(2000);
            assertFalse(thread.isAlive());
            assertEquals(Arrays.asList("Invalid MIDI device[" + device + "]. Please check MIDISightReader.properties."),
                    this.shown);
        }
    }

    @Test(timeout = 5000)
    public void cancelEndsARunningStart()
        throws Exception
    {
        MIDISightReaderAction action = action("Midilink", oneNote(), 60);
        Thread thread = start(action);
        // Waiting for the red chord makes sure start has got past its setup before cancel is
        // called.
        assertEquals(Arrays.asList("0 60 black", "0 60 red"), receive(2));
        action.cancel();
        thread.join(2000);
        assertFalse(thread.isAlive());
        // A cancelled run shows nothing to the user.
        assertEquals(Collections.emptyList(), this.shown);
    }
}
