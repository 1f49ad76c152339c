package stubs.keyboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * A stand-in for a hardware MIDI keyboard, for machines that have none. Java Sound finds it
 * through META-INF/services and lists one input device, "Midilink". While it is open, each line
 * typed on standard input, "on N" or "off N", goes to the receiver set on its transmitter as a
 * NOTE_ON (velocity 64) or NOTE_OFF for note N.
 */
public class KeyboardDeviceProvider extends MidiDeviceProvider
{
    private static final Keyboard KEYBOARD = new Keyboard();


    @Override
    public MidiDevice.Info[] getDeviceInfo()
    {
        return new MidiDevice.Info[] { KEYBOARD.getDeviceInfo() };
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info)
    {
        if ( info != KEYBOARD.getDeviceInfo() )
        {
            throw new IllegalArgumentException("Not a stand-in keyboard: " + info);
        }
        return KEYBOARD;
    }

    static class Keyboard implements MidiDevice
    {
        private final MidiDevice.Info info = new MidiDevice.Info("Midilink", "stand-in", "MIDI keyboard stand-in",
                "1.0")
        {
        };
        private volatile boolean open = false;
        private volatile Receiver receiver;
        private Thread reader;
        private final Transmitter transmitter = new Transmitter()
        {
            @Override
            public void setReceiver(Receiver receiver)
            {
                Keyboard.this.receiver = receiver;
            }

            @Override
            public Receiver getReceiver()
            {
                return Keyboard.this.receiver;
            }

            @Override
            public void close()
            {
                Keyboard.this.receiver = null;
            }
        };


        @Override
        public MidiDevice.Info getDeviceInfo()
        {
            return this.info;
        }

        @Override
        public synchronized void open()
        {
            this.open = true;
            if ( this.reader == null )
            {
                // Standard input stays with one reader for the life of the JVM.
                this.reader = new Thread(this::readKeys, "stand-in keyboard");
                this.reader.setDaemon(true);
                this.reader.start();
            }
        }

        /** Closes the device, and with it its one transmitter. */
        @Override
        public void close()
        {
            // The standard-input reader thread keeps running after close; play drops the lines it
            // parses until the device is open again.
            this.open = false;
            this.receiver = null;
        }

        @Override
        public boolean isOpen()
        {
            return this.open;
        }

        @Override
        public long getMicrosecondPosition()
        {
            return -1;
        }

        @Override
        public int getMaxReceivers()
        {
            return 0;
        }

        @Override
        public int getMaxTransmitters()
        {
            return 1;
        }

        @Override
        public Receiver getReceiver()
            throws MidiUnavailableException
        {
            throw new MidiUnavailableException("The keyboard has no receiver.");
        }

        @Override
        public List<Receiver> getReceivers()
        {
            return Collections.emptyList();
        }

        /**
         * Hands out the same transmitter on every call, so a second setReceiver replaces the
         * first. A Java Sound device normally opens a new transmitter per call and throws
         * MidiUnavailableException past its maximum.
         */
        @Override
        public Transmitter getTransmitter()
        {
            return this.transmitter;
        }

        @Override
        public List<Transmitter> getTransmitters()
        {
            return Collections.singletonList(this.transmitter);
        }

        private void readKeys()
        {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for ( String line = in.readLine(); line != null; line = in.readLine() )
                {
                    play(line.trim().split("\\s+"));
                }
            }
            catch (IOException e)
            {
                System.err.println("Stand-in keyboard: standard input failed: " + e);
            }
        }

        private void play(String[] words)
        {
            Receiver target = this.receiver;
            try
            {
                if ( words.length != 2 || !(words[0].equals("on") || words[0].equals("off")) )
                {
                    throw new IllegalArgumentException("type \"on N\" or \"off N\"");
                }
                int note = Integer.parseInt(words[1]);
                // Every note-on goes out at velocity 64 whatever the key, unlike a hardware
                // keyboard, which sends how hard the key was struck.
                ShortMessage message = words[0].equals("on") ? new ShortMessage(ShortMessage.NOTE_ON, 0, note, 64)
                        : new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0);
                if ( this.open && target != null )
                {
                    target.send(message, -1);
                }
            }
            catch (IllegalArgumentException | InvalidMidiDataException e)
            {
                System.err.println("Stand-in keyboard: " + e.getMessage());
            }
        }
    }
}
