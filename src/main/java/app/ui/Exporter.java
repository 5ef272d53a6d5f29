package app.ui;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Base of the table exporters. A subclass collects tables with export, closes each one with
 * endRow, and writes what it collected in toUri.
 */
public abstract class Exporter {

    /**
     * Entries of a row whose text contains any of these strings are left out of the output.
     */
    public abstract void setHeader(String[] header);

    /**
     * Appends one table: the label as its title, then a row per item of data, each item's
     * toString giving the row.
     */
    public abstract void export(String label, ArrayList data);

    /**
     * Closes the current table.
     */
    public abstract void endRow();

    /**
     * Drops everything collected so far.
     */
    public abstract void reset();

    /**
     * Writes the collected output and returns its location, or null when nothing could be written.
     */
    public abstract Uri toUri();
}
