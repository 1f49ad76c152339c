/*
 * Runs one sight-reading session from the command line and also acts as that session's message
 * sink. main takes the plugin directory and the score path, deletes the old message file, and
 * reads MIDIOut, MuseScoreOSCPort and Timeout_s from the properties file under that directory. It
 * then blocks in MIDISightReaderAction.start until that returns. showMessage appends each message
 * to the message file and echoes it to standard error, using the directory that main stored in a
 * static field.
 */
package com.lornevia.sightreader;

import com.lornevia.util.UIInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * MIDISightReaderPlugin - starts the MIDISightReader.
 */
public class MIDISightReaderPlugin implements UIInterface
{

    /** The default MuseScore OSC port. */
    public static int DEFAULT_MUSESCORE_OSC_PORT = 5282;
    /**
     * Property names read from MIDISightReader.properties; a missing key leaves the matching
     * default in place.
     */
    public static String MUSESCORE_OSC_PORT_KEY = "MuseScoreOSCPort";
    public static String MIDI_OUT_KEY = "MIDIOut";
    public static String TIMEOUT_S_KEY = "Timeout_s";
    /**
     * Set by main from the first argument and read by every showMessage call to build the message
     * file path.
     */
    private static String pluginDir;


    /**
     * @param args the plugin directory and the MIDI file of the score
     */
    public static void main(String[] args)
    {
        System.out.println("Starting at " + new Date());
        for ( String arg : args )
        {
            System.out.println("Arg [" + arg + "].");
        }
        System.out.println();

        try
        {
            // The help text lists the installed devices that can transmit, which are the names
            // MIDIOut can take.
            printHelp();

            // Default.
            String midiOut = "Midilink";
            // Defaults used when no properties file or key supplies a value: the device name, port
            // 5282 and a 60 s idle timeout.
            int museScoreOSCPort = DEFAULT_MUSESCORE_OSC_PORT;
            int timeout_s = 60;

            // A single argument still sets the directory and clears the message file, but reading
            // starts only with exactly two arguments.
            if ( args.length > 0 )
            {
                pluginDir = args[0];
                clearMessageFile(pluginDir + "/MIDISightReader/MIDISightReader.msg");
            }
            if ( args.length == 2 )
            {
                // The score is parsed before the properties are read; a file Java Sound cannot
                // parse ends in the InvalidMidiDataException handler below.
                File file = new File(args[1]);
                // Load the score
                Sequence midi = MidiSystem.getSequence(file);

                // Get the properties.
                Properties props = getProperties(pluginDir);
                if ( props != null )
                {
                    // Values are strings, and the port and timeout are parsed as integers. For
                    // example, Timeout_s=120 allows two minutes of idle time.
                    midiOut = props.getProperty(MIDI_OUT_KEY, midiOut);
                    museScoreOSCPort = Integer.parseInt(props.getProperty(MUSESCORE_OSC_PORT_KEY, ""
                            + DEFAULT_MUSESCORE_OSC_PORT));
                    timeout_s = Integer.parseInt(props.getProperty(TIMEOUT_S_KEY, "" + timeout_s));
                }

                System.out.println("Using: Midi[" + midiOut + "] MuseScorePort[" + museScoreOSCPort + "] Timeout["
                        + timeout_s + "]s.");

                // Start the SightReader.
                MIDISightReaderAction sra = new MIDISightReaderAction(new MIDISightReaderPlugin(), midiOut, midi,
                        museScoreOSCPort, timeout_s);
                // Blocks until the tune is finished, the timeout passes or setup fails; the action
                // reports its own failures through showMessage.
                sra.start();
            }
            else
            {
                System.out.println("Wrong number of arguments to SightReaderPlugin.");
            }
        }
        catch (InvalidMidiDataException e)
        {
            System.out.println("InvalidMidiDataException : " + e);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            System.out.println("IOException : " + e);
            e.printStackTrace();
        }
        System.out.println("Finished at " + new Date());
        System.out.flush();
        System.err.flush();
        // Exits with status 0 on every path that reaches here, ending the JVM even if other
        // threads are still running.
        System.exit(0);
    }

    protected static void printHelp()
    {
        System.out.println("MIDISightReader MuseScore plugin V1.01.");
        System.out.println("Copyright Alex Sample 2012. All rights reserved. http://www.sightreader.example");
        System.out.println("You may use this plugin for any commercial or non-commercial use.");
        System.out.println("");
        System.out
                .println("This software uses the JavaOSC library which is Copyright (c) 2002-2006, C. Ramakrishnan / Illposed Software All rights reserved.");
        System.out.println("");
        System.out.println("Requirements:");
        System.out.println("    You must have Java 6 installed.");
        System.out.println("    You need MuseScore with a version number above 1.2.");
        System.out.println("    Make sure Java is on your path.");
        System.out.println("");
        System.out.println("Configuration:");
        System.out.println("    Edit MIDISightReader.properties and add your MIDI keyboard.");
        System.out.println("    Choose from the following installed MIDI devices:");
        MidiUtils.printMidiDeviceInfo();
        System.out.println("");
        System.out.println("In MuseScore, turn OSC on (Edit|Preferences menu, General tab).");
        System.out
                .println("Turn the MIDISightReader plugin on (Edit|Preferences menu, Plugins tab) and quit MuseScore.");
        System.out
                .println("Unplug your MIDI keyboard from your computer, start MuseScore, then plug the MIDI keyboard in.");
        System.out.println("When the plugin is ready, the first notes will turn red.");
        System.out.println("");
        System.out.println("Best practice:");
        System.out
                .println("    Make your score read-only before using this plugin, and do not save it after using this plugin.");
        System.out.println("");
        System.out.println("");
        System.out.println("");
    }

    /**
     * Returns the loaded properties, or an empty set when the file is missing or unreadable, in
     * which case main keeps its defaults.
     */
    protected static Properties getProperties(String pluginDir)
    {
        String propertiesFilename = pluginDir + "/MIDISightReader/MIDISightReader.properties";
        Properties props = new Properties();
        try (FileReader reader = new FileReader(propertiesFilename))
        {
            props.load(reader);
        }
        catch (FileNotFoundException e)
        {
            System.out.println("Properties file[" + propertiesFilename + "] not found.");
        }
        catch (IOException e)
        {
            System.out.println("IOE Loading properties file[" + propertiesFilename + "].");
        }
        return props;
    }




    /**
     * Clear the current MIDISightReader.msg file. Ready to write errors to.
     */
    protected static void clearMessageFile(String filename)
    {
        File messageFile = new File(filename);
        // The result of delete is ignored, so an absent file is simply left absent; showMessage
        // recreates it on its first append.
        messageFile.delete();
    }




    /**
     * Show a message.
     * 
     * @param msg
     */
    @Override
    public void showMessage(String msg)
    {
        FileWriter fw = null;
        try
        {
            // Opened in append mode for each message, so every message adds a line and earlier
            // messages of the run are kept.
            fw = new FileWriter(pluginDir + "/MIDISightReader/MIDISightReader.msg", true);
            fw.write(msg);
            fw.write(System.getProperty("line.separator"));
        }
        catch (IOException e)
        {
            System.out.println("Failed to write to error file.");
        }
        finally
        {
            if ( fw != null )
            {
                try
                {
                    fw.close();
                }
                catch (IOException e)
                {
                    System.out.println("Failed to close error file.");
                }
            }
        }
        // Always to stderr.
        System.err.println(msg);
    }
}
