/*
 * Pairs a note number with the score tick where it starts. Chord notes can then be matched against
 * held keys by pitch while the tick is kept for colouring the note.
 */
package com.lornevia.sightreader;

/**
 * SequenceTick - a MIDI note at a tick. Equality only considers the note.
 */
class SequenceTick
{
    private long tick;
    private int midiNote;


    public SequenceTick(long tick, int midiNote)
    {
        super();
        this.tick = tick;
        this.midiNote = midiNote;
    }

    public long getTick()
    {
        return this.tick;
    }

    public int getMidiNote()
    {
        return this.midiNote;
    }

    @Override
    public int hashCode()
    {
        // The note number alone, consistent with equals.
        return this.midiNote;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        SequenceTick other = (SequenceTick) obj;
        if ( this.midiNote != other.midiNote )
            return false;
        return true;
    }

}
