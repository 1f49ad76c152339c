/*
 * Checks that getProperties reads the properties file shipped under plugins, and that a folder
 * without one gives empty properties rather than an error.
 */
package com.lornevia.sightreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class MIDISightReaderPluginTest
{
    @Test
    public void readsTheShippedPropertiesAndNothingFromAMissingFile()
    {
        Properties props = MIDISightReaderPlugin.getProperties("plugins");
        assertEquals("Midilink", props.getProperty(MIDISightReaderPlugin.MIDI_OUT_KEY));
        assertEquals("5282", props.getProperty(MIDISightReaderPlugin.MUSESCORE_OSC_PORT_KEY));
        assertEquals("60", props.getProperty(MIDISightReaderPlugin.TIMEOUT_S_KEY));

        // This relative path points at a folder that does not exist, so the result must be empty
        // properties, not an exception.
        assertTrue(MIDISightReaderPlugin.getProperties("target/no-such-plugin-dir").isEmpty());
    }
}
