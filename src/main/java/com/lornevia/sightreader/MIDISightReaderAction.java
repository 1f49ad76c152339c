/*
 * Follows a MIDI score chord by chord as it is played on a keyboard, and colours the score's notes
 * over OSC in MuseScore on the local host. start opens the OSC port, colours every note black,
 * opens the keyboard with this object as its receiver, loads the first chord and marks it red. It
 * then sleeps in a loop until the tune ends, the idle timeout passes or cancel is called. Key
 * events arrive through send and update the held keys, and checkNotes colours a matched chord
 * green and loads the next with getNextSequenceNotes. Because held keys, the required chord, track
 * positions and idle time are shared with the loop, the methods that change them are synchronized
 * on this.
 */
package com.lornevia.sightreader;

import com.lornevia.util.Logger;
import com.lornevia.util.UIInterface;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortOut;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.midi.Transmitter;

/**
 * Listens to a MIDI keyboard and colours the notes of the score in MuseScore via OSC
 * as they are played correctly.
 */
public class MIDISightReaderAction implements Receiver
{
    private static Logger LOGGER = Logger.getLogger("com.lornevia.sightreader.MIDISightReaderAction");
    /**
     * Receives the messages meant for the player, such as device errors, the finish notice and the
     * timeout notice.
     */
    private UIInterface ui;                            
    /**
     * Device name, matched exactly against installed devices that can transmit; a null name is
     * reported as an invalid device.
     */
    private String midiDevice;                           
    private Sequence sequence;
    private Track[] tracks;
    /**
     * Per track, the index of the first event not yet consumed by getNextSequenceNotes. All start
     * at 0, so resetNotes sees the whole score when start calls it first.
     */
    private int[] currentTrackIndexes;
    /**
     * Starts at -1 so that a note-on at tick 0 counts as later than the current tick on the first
     * search. While it is -1 no chord is loaded, and checkNotes matches nothing.
     */
    private long currentSequenceTick = -1;
    /**
     * Keys currently held, stored with tick 0 because SequenceTick equality compares only note
     * numbers. A key added twice without a release is stored twice and takes two removals to
     * leave.
     */
    private Collection<SequenceTick> currentMidiNotes = new ArrayList<SequenceTick>();
    /**
     * Notes that must be held for the current chord, each keeping the tick of its note-on so
     * colourNote can address it in the score. A note whose note-off has not yet been consumed
     * stays here into later chords.
     */
    private Collection<SequenceTick> currentSequenceNotes = new ArrayList<SequenceTick>();
    private int oscPort = MIDISightReaderPlugin.DEFAULT_MUSESCORE_OSC_PORT;
    /**
     * Idle time allowed before start gives up. For example, a timeout of 60 s gives 60000 ms,
     * which is 120 loop turns of 500 ms with no key activity.
     */
    private long timeout_ms;
    /**
     * Created by start and also used by colourNote from the key callback; start closes it when it
     * returns.
     */
    private OSCPortOut oscSender;
    private static final long LOOP_SLEEP_ms = 500; // 0.5 s
    /**
     * Reset to zero by every key press or release, so the timeout counts idle time only. Changed
     * under the lock on this, and volatile because start() reads it outside the lock.
     */
    private volatile long waited_ms = 0;
    /**
     * Ends start's loop. It is set by cancel(), by checkNotes when the tune is finished, and by
     * start itself on timeout or when there are no notes. It is volatile so the loop sees a write
     * made on another thread.
     */
    private volatile boolean cancel = false;


    /**
     * Only stores its arguments, converts the timeout to milliseconds and sizes the per-track
     * index array; nothing is opened until start.
     */
    public MIDISightReaderAction(UIInterface ui, String midiDevice, Sequence sequence, int oscPort, int timeout_s)
    {
        this.ui = ui;
        this.midiDevice = midiDevice;
        this.sequence = sequence;
        this.tracks = this.sequence.getTracks();
        this.currentTrackIndexes = new int[this.tracks.length];
        for ( int i = 0; i < this.currentTrackIndexes.length; i++ )
        {
            this.currentTrackIndexes[i] = 0;
        }
        this.oscPort = oscPort;
        this.timeout_ms = 1000 * timeout_s;
    }




    /**
     * Start reading.
     */
    public void start()
    {
        MidiDevice inputDevice = null;
        try
        {
            try
            {
                LOGGER.info("MIDISightReaderAction.start() : Connecting to OSC on port[" + oscPort + "]...");
                // The port targets the local host's address, so MuseScore must listen on this
                // machine at oscPort. A failure here returns before any MIDI device is touched,
                // and the finally block still runs.
                oscSender = new OSCPortOut(InetAddress.getLocalHost(), oscPort);
            }
            catch (SocketException e)
            {
                LOGGER.error("MIDISightReaderAction.start() : Socket exception connecting to MuseScore on port[" + oscPort
                        + "]. : " + e);
                ui.showMessage("Socket exception connecting to MuseScore on port[" + oscPort + "].");
                return;
            }
            catch (UnknownHostException e)
            {
                LOGGER.error("MIDISightReaderAction.start() : Unknown host exception connecting to MuseScore on port["
                        + oscPort + "]. : " + e);
                ui.showMessage("Unknown host exception connecting to MuseScore on port[" + oscPort + "].");
                return;
            }

            // Connect to the MIDI keyboard.

            resetNotes();
            // resetNotes has already coloured the whole score black at this point, so an invalid
            // device still leaves the score reset.
            MidiDevice.Info info = null;
            if ( midiDevice != null )
            {
                // Looked up by exact name among devices that can transmit; a null name or no match
                // leaves info null and ends start with a message.
                info = MidiUtils.getMidiDeviceInfo(midiDevice);
            }
            if ( info == null )
            {
                LOGGER.error("MIDISightReaderAction.start() : Invalid MIDI device[" + midiDevice
                        + "]. Please check MIDISightReader.properties.");
                ui.showMessage("Invalid MIDI device[" + midiDevice + "]. Please check MIDISightReader.properties.");
                return;
            }

            try
            {
                // The device is opened before its transmitter is requested. A
                // MidiUnavailableException here ends start, and the finally block closes the
                // device only if it reports itself open.
                inputDevice = MidiSystem.getMidiDevice(info);
                inputDevice.open();
            }
            catch (MidiUnavailableException e)
            {
                LOGGER.error("MIDISightReaderAction.start() : MUE : MIDI device["
                        + midiDevice
                        + "] is unavailable. Remember to start MuseScore before plugging in your MIDI keyboard.");
                ui.showMessage("MIDI device["
                        + midiDevice
                        + "] is unavailable.\nRemember to start MuseScore before plugging in your MIDI keyboard.");
                return;
            }

            try
            {
                LOGGER.debug("MIDISightReaderAction.start() : Getting transmitter...");
                Transmitter t = inputDevice.getTransmitter();
                LOGGER.debug("MIDISightReaderAction.start() : Setting receiver...");
                // From here on every message the keyboard sends goes to send, which can change
                // shared state while this thread continues below.
                t.setReceiver(this);
            }
            catch (MidiUnavailableException e)
            {
                LOGGER.error("MIDISightReaderAction.start() : Failed to connect MIDI device[" + midiDevice + "]. : "
                        + e);
                ui.showMessage("Failed to connect MIDI device[" + midiDevice + "].");
                return;
            }

            // Loads the first chord: with every index at 0 and the tick at -1, this finds the
            // earliest sounding note-on in any track. If the score has none, cancel is set so the
            // loop never runs, and signalStart sends nothing because the chord is empty.
            boolean moreNotes = this.getNextSequenceNotes();
            if ( !moreNotes )
            {
                LOGGER.debug("MIDISightReaderAction.start() : No notes.");
                this.cancel = true;
            }

            // Start listening for MIDI messages.
            LOGGER.info("MIDISightReaderAction.start() : Starting to sight read... !!!!!!!!");
            // Marks the first chord red. An IOException from here or from resetNotes is caught
            // below and reported as a reset error.
            signalStart(oscSender);
            // The loop only counts idle time; all matching happens in send.
            while ( !cancel )
            {
                try
                {
                    Thread.sleep(LOOP_SLEEP_ms);
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
                // Interrupts are ignored, so only cancel or the timeout end the wait. The
                // increment holds the lock so it cannot interleave with a key event resetting the
                // counter to 0.
                synchronized (this)
                {
                    waited_ms += LOOP_SLEEP_ms;
                }
                // Read outside the lock. With a 60 s timeout this fires after 120 quiet turns,
                // about one minute after the last key event.
                if ( waited_ms >= timeout_ms )
                {
                    LOGGER.info("MIDISightReaderAction.start() : Timed out.");
                    ui.showMessage("The MIDISightReader plugin has timed out. Please start it again.");
                    this.cancel();
                }
            }
        }
        catch (IOException e)
        {
            LOGGER.error("MIDISightReaderAction.start() : Error resetting notes.");
            ui.showMessage("Error resetting notes.");
        }
        finally
        {
        	// The OSC port is closed first; the inner finally still closes the device and calls
        	// close even if that throws.
        	try
        	{
        		if ( oscSender != null )
        		{
        			oscSender.close();
        		}
        	}
        	finally
        	{
	            if ( inputDevice != null && inputDevice.isOpen() )
	            {
	                inputDevice.close();
	            }
	            this.close();
        	}
        }
    }
    
    /**
     * Only sets the flag. start notices it after its current 500 ms sleep, so it can take up to
     * half a second to return.
     */
    public void cancel()
    {
    	this.cancel = true;
    }

    /**
     * Get the next notes in the sequence(s).
     * 
     * @return false if there are no more notes, true otherwise
     */
    protected synchronized boolean getNextSequenceNotes()
    {
        LOGGER.debug("MIDISightReaderAction.getNextSequenceNotes() : CurrentSequenceTick[" + currentSequenceTick + "].");

        // The next tick is the smallest one after the current one.
        long nextTick = Long.MAX_VALUE;
        boolean foundNote = false;
        // First pass: in each track, find the first sounding note-on (velocity above 0) at or
        // after that track's index, without moving the index, and keep the smallest such tick that
        // lies after currentSequenceTick. For example, tracks whose next note-ons are at ticks 480
        // and 960, with the current tick at 0, give nextTick 480.
        for ( int trackNum = 0; trackNum < this.tracks.length; trackNum++ )
        {
            // Get the next tick.
            int index = currentTrackIndexes[trackNum];
            for ( ; index < this.tracks[trackNum].size(); index++ )
            {
                MidiEvent event = this.tracks[trackNum].get(index);
                if ( event.getMessage() instanceof ShortMessage )
                {
                    ShortMessage message = (ShortMessage) event.getMessage();
                    if ( message.getCommand() == ShortMessage.NOTE_ON && message.getData2() != 0 )
                    {
                        break;
                    }
                }
            }
            // An index that reaches size means the track has no sounding note-on left, so it
            // cannot supply the next tick.
            if ( index == this.tracks[trackNum].size() )
            {
                // No more notes on this track.
                continue;
            }
            long trackTick = this.tracks[trackNum].get(index).getTick();
            LOGGER.debug("MIDISightReaderAction.getNextSequenceNotes() : TrackNum[" + trackNum + "] index[" + currentTrackIndexes[trackNum] + "] trackTick["
                    + trackTick + "].");
            // Only ticks strictly after the current one qualify. Equal ticks from different tracks
            // keep the same value, so a chord spread over tracks is gathered in the second pass.
            if ( trackTick > currentSequenceTick )
            {
                if ( trackTick <= nextTick )
                {
                    nextTick = trackTick;
                    LOGGER.debug("MIDISightReaderAction.getNextSequenceNotes() : CurrentSequenceTick[" + currentSequenceTick + "] nextTick[" + nextTick
                            + "].");
                    foundNote = true;
                }
            }
        }

        // No track has a sounding note-on after the current tick. The player is told the tune is
        // finished, and indexes and the required chord are left unchanged.
        if ( !foundNote )
        {
            LOGGER.info("MIDISightReaderAction.getNextSequenceNotes() : Finished.");
            ui.showMessage("You have finished the tune.");
            return false;
        }

        // Get all the matching events from all tracks.
        for ( int trackNum = 0; trackNum < this.tracks.length; trackNum++ )
        {
            // Second pass: every event from the track's index up to nextTick is applied in track
            // order, and the index is advanced once per such event. Note-ons add to the required
            // set, while note-offs and zero-velocity note-ons remove that pitch, so a note held
            // from an earlier tick stays required until its release is reached.
            for ( int i = currentTrackIndexes[trackNum]; i < this.tracks[trackNum].size(); i++ )
            {
                long sequenceTick = this.tracks[trackNum].get(i).getTick();
                if ( sequenceTick > nextTick )
                {
                    // Later events are skipped rather than ending the loop, so the index counts
                    // only events at or before nextTick.
                    continue;
                }
                currentTrackIndexes[trackNum]++;
                MidiMessage msg = this.tracks[trackNum].get(i).getMessage();
                if ( msg instanceof ShortMessage )
                {
                    ShortMessage message = (ShortMessage) msg;
                    switch (message.getCommand())
                    {
                        case ShortMessage.NOTE_ON:
                        {
                            int velocity = message.getData2();
                            if ( velocity == 0 )
                            {
                                // remove deletes one entry with this note number, whatever its
                                // tick, because SequenceTick equality ignores the tick.
                                currentSequenceNotes.remove(new SequenceTick(sequenceTick, message.getData1()));
                                LOGGER.debug("MIDISightReaderAction.getNextSequenceNotes() : Note on, removed tick[" + sequenceTick + "] note["
                                        + message.getData1() + "] track[" + trackNum + "].");
                            }
                            else
                            {
                                currentSequenceNotes.add(new SequenceTick(sequenceTick, message.getData1()));
                                LOGGER.debug("MIDISightReaderAction.getNextSequenceNotes() : Note on, added tick[" + sequenceTick + "] note["
                                        + message.getData1() + "] track[" + trackNum + "].");
                            }
                            break;
                        }
                        case ShortMessage.NOTE_OFF:
                        {
                            // Remove matching notes.
                            currentSequenceNotes.remove(new SequenceTick(sequenceTick, message.getData1()));
                            LOGGER.debug("MIDISightReaderAction.getNextSequenceNotes() : Note off, removed tick[" + sequenceTick + "] note["
                                    + message.getData1() + "] track[" + trackNum + "].");
                            break;
                        }
                    }
                }
            }
        }
        // Recorded last, so the next call's first pass searches strictly after this chord.
        currentSequenceTick = nextTick;
        return true;
    }




    /**
     * Send.
     * 
     * @param message
     * @param timestampMillis
     */
    @Override
    public void send(MidiMessage message, long timestampMillis)
    {
        // Called with each message from the keyboard's transmitter. Anything other than a
        // ShortMessage is dropped, and the timestamp is not used.
        if ( message instanceof ShortMessage )
        {
            processShortMessage((ShortMessage) message, timestampMillis);
            return;
        }
    }

    /**
     * Process short MIDI messages.
     * 
     * @param message
     * @param timestampMillis
     */
    protected void processShortMessage(ShortMessage message, long timestampMillis)
    {
        // getCommand drops the channel bits, so notes on every channel are handled alike, and
        // other commands are ignored. A note-on with velocity 0 counts as a release, as in the
        // MIDI standard.
        switch (message.getCommand())
        {
            case ShortMessage.NOTE_ON:
            {
                int velocity = message.getData2();
                if ( velocity == 0 )
                {
                    doNoteOff(message.getData1());
                }
                else
                {
                    doNoteOn(message.getData1());
                }
                break;
            }
            case ShortMessage.NOTE_OFF:
            {
                doNoteOff(message.getData1());
                break;
            }
        }
    }




    /**
     * Synchronized so the held and required sets and the track positions do not change during the
     * match test; checkNotes and getNextSequenceNotes run inside this lock.
     */
    protected synchronized void doNoteOn(int midiNote)
    {
        LOGGER.debug("MIDISightReaderAction.doNoteOn() : Note on[" + midiNote + "].");
        waited_ms = 0;
        // The tick does not matter here because equality compares only note numbers.
        currentMidiNotes.add(new SequenceTick(0, midiNote));
        printNotes(currentSequenceNotes, currentMidiNotes);
        checkNotes();
    }

    /**
     * A release can complete a chord too. Holding {60, 64, 67, 72} against a required {60, 64, 67}
     * does not match, and releasing 72 then does.
     */
    protected synchronized void doNoteOff(int midiNote)
    {
        LOGGER.debug("MIDISightReaderAction..doNoteOff() : Note off[" + midiNote + "].");
        waited_ms = 0;
        // Removes one entry for this note; releasing a key that is not in the set changes nothing.
        currentMidiNotes.remove(new SequenceTick(0, midiNote));
        printNotes(currentSequenceNotes, currentMidiNotes);
        checkNotes();
    }

    /**
     * Matches when both collections hold the same set of note numbers, in any order. Example:
     * required {60, 64, 67} and held {67, 60, 64} match, while also holding 72 does not. On a
     * match the chord turns green and the next chord loads. Held keys are not cleared, so they
     * count toward the next chord until they are released. Before the first chord is loaded
     * nothing matches, so keys played that early load no chord.
     */
    protected void checkNotes()
    {
        boolean moreNotes = true;
        try
        {
            if ( this.currentSequenceTick >= 0 && this.currentMidiNotes.containsAll(this.currentSequenceNotes)
                    && this.currentSequenceNotes.containsAll(this.currentMidiNotes) )
            {
                LOGGER.debug("MIDISightReaderAction.checkNotes() : Matched.");
                // Each note is coloured at its own stored tick, so a note held over from an
                // earlier chord is coloured where it began.
                for ( SequenceTick tick : currentSequenceNotes )
                {
                    colourNote(oscSender, tick.getTick(), tick.getMidiNote(), "green");
                }
                // Runs under the caller's lock, which getNextSequenceNotes takes again on the same
                // thread. The new chord is not coloured red; only signalStart does that, for the
                // first chord.
                moreNotes = this.getNextSequenceNotes();
            }
        }
        catch (IOException e)
        {
            // An OSC failure leaves moreNotes true, so the same chord stays required and reading
            // goes on.
            LOGGER.error("MIDISightReaderAction.checkNotes() : Failed to send OSC message. : " + e);
            ui.showMessage("Failed to send OSC message.");
        }
        // false means getNextSequenceNotes found no further note and has shown the finish message;
        // setting cancel lets start's loop end and close the devices.
        if ( ! moreNotes )
        {
            this.cancel = true;
        }
    }




    /**
     * Required by Receiver and called by start on the way out. It holds nothing of its own, since
     * start closes the OSC port and the device.
     */
    @Override
    public void close()
    {
    }

    /**
     * Colours black every sounding note-on from each track's current index onward. start calls it
     * while every index is 0, so the whole score is covered before the first chord turns red. A
     * send failure reaches start as an IOException.
     */
    protected void resetNotes()
        throws IOException
    {
        LOGGER.debug("MIDISightReaderAction.resetNotes().");
        for ( int trackNum = 0; trackNum < this.tracks.length; trackNum++ )
        {
            for ( int i = currentTrackIndexes[trackNum]; i < this.tracks[trackNum].size(); i++ )
            {
                long sequenceTick = this.tracks[trackNum].get(i).getTick();
                MidiMessage msg = this.tracks[trackNum].get(i).getMessage();
                if ( msg instanceof ShortMessage )
                {
                    ShortMessage message = (ShortMessage) msg;
                    switch (message.getCommand())
                    {
                        case ShortMessage.NOTE_ON:
                        {
                            int velocity = message.getData2();
                            if ( velocity > 0 )
                            {
                                colourNote(oscSender, sequenceTick, message.getData1(), "black");
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Colours the loaded chord red; an empty chord sends nothing.
     */
    protected void signalStart(OSCPortOut oscSender)
        throws IOException
    {
        for ( SequenceTick tick : currentSequenceNotes )
        {
            colourNote(oscSender, tick.getTick(), tick.getMidiNote(), "red");
        }
    }

    protected void colourNote(OSCPortOut oscSender, long midiTick, int midiNote, String colour)
        throws IOException
    {
        LOGGER.debug("MIDISightReaderAction.colourNote() : Colouring tick[" + midiTick + "] note[" + midiNote
                + "] colour[" + colour + "].");
        Object[] args = new Object[3];
        // The tick is sent as an int, narrowed by a plain cast from the event's long tick.
        args[0] = new Integer((int) midiTick);
        args[1] = new Integer(midiNote);
        args[2] = colour;
        // One /color-note message carries the tick, the note number and the colour name, in that
        // order.
        OSCMessage msg = new OSCMessage("/color-note", args);
        oscSender.send(msg);
    }




    /**
     * Debug only: logs the required and then the held note numbers, for example "Required: 60, 64,
     * 67, " and "Actual: 60, 64, ".
     */
    protected void printNotes(Collection<SequenceTick> currentSequenceNotes, Collection<SequenceTick> currentMidiNotes)
    {
        StringBuilder sb = new StringBuilder(100);
        sb.append("Required: ");
        for ( SequenceTick t : currentSequenceNotes )
        {
            sb.append(t.getMidiNote() + ", ");
        }
        LOGGER.debug("MIDISightReaderAction.printNotes() : " + sb.toString());
        sb = new StringBuilder(100);
        sb.append("Actual: ");
        for ( SequenceTick t : currentMidiNotes )
        {
            sb.append(t.getMidiNote() + ", ");
        }
        LOGGER.debug("MIDISightReaderAction.printNotes() : " + sb.toString());
    }

}
