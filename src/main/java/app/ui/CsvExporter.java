/*
 * Builds CSV text in memory and writes it to a UTF-8 file in the app's external files folder.
 * export turns each data item's string form into one quoted row, and the first item also yields an
 * uppercased header row; entries containing any header filter string are dropped. Text builds up
 * in the csv field across export calls until toUri writes it through CsvFile. On success toUri
 * returns a shareable Uri and empties the buffer.
 */
package app.ui;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class CsvExporter extends Exporter {

    public CsvExporter(String folder, String file) {
        this.file = new CsvFile(folder, file);
        header = new String[]{};
        reset();
    }

    private String appendLine(String string) {
        return csv += string + "\n";
    }

    @NonNull
    private String quote(String value) {
        return "\"" + value + "\"";
    }

    /**
     * Column 0 of each entry feeds the header and column 1 the data row; an entry with too few
     * columns gives an empty quoted cell. With no filters, "a‗1ˠb‗2" yields "A","B" as the header
     * and "1","2" as the row.
     */
    @NonNull
    private String toCsvRow(String string, boolean groups) {
        // Entries are separated by U+02E0, the columns of an entry by U+2017
        int pos = groups ? 0 : 1;
        StringBuilder out = new StringBuilder();
        String[] entries = string.split("ˠ");
        for (int e = 0; e < entries.length; ++e) {
            if (containsAny(entries[e], header)) {
                continue;
            }
            String[] parts = entries[e].split("‗");
            String item = (parts.length <= pos) ? "" : parts[pos];
            if (groups) {
                item = item.toUpperCase();
            }
            // Testing the builder, and not only e, keeps a leading comma out when the first
            // entries were skipped.
            if (e > 0 && !out.toString().equals("")) {
                out.append(",");
            }
            out.append(quote(item));
        }
        return out.toString();
    }

    @NonNull
    private String formatRow(String string) {
        return toCsvRow(string, false);
    }

    @NonNull
    private String formatHeader(String string) {
        return toCsvRow(string, true);
    }

    /**
     * Replacing straight double quotes with a typographic one keeps inner quote characters out of
     * the text that quote() wraps, so a field cannot end early.
     */
    @NonNull
    private String escapeQuotes(String string) {
        return string.replaceAll("\"", "“");
    }

    /**
     * Returns false for an empty array, so with the default empty header no entry is filtered.
     */
    public static boolean containsAny(String value, String[] what) {
        for (int i = 0; i < what.length; ++i) {
            if (value.contains(what[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes a table with a trailing comma line; writeTable calls it once, after all rows.
     */
    @Override
    public void endRow() {
        csv += ",\n";
    }
    @Override
    public void export(String label, ArrayList data) {
        writeTable(label, data, header);
    }

    @Override
    public void reset() {
        csv = "";
    }

    /**
     * Returns null only when the external files directory is missing or not writable, and the
     * buffer is kept in that case. API 24 and later get a content Uri from FileProvider; older
     * versions get a file Uri.
     */
    @Override
    public Uri toUri() {
        File f = file.writeFile(csv);
        if (f == null) {
            return null;
        } else {
            Uri uri = AppUtils.isApi24OrLater()
                    ? FileProvider.getUriForFile(AppUtils.getContext(), "org.bravidor.moneyiq", f)
                    : Uri.fromFile(f);
            reset();
            return uri;
        }
    }

    @Override
    public void setHeader(String[] h) {
        header = h;
    }

    /**
     * Names the target file <folder>/<fileName>.csv inside the app-specific external files
     * directory.
     */
    public static class CsvFile {

        String folder;
        String fileName;

        public CsvFile(String folder, String fileName) {
            this.folder = folder;
            this.fileName = fileName;
        }

        public String getFolder() {
            return folder;
        }

        public String getFileName() {
            return fileName;
        }

        public File writeFile(String data) {
            File out = null;
            File dir = AppUtils.getContext().getExternalFilesDir(null);
            if (dir != null && dir.canWrite()) {
                dir = new File(dir.getAbsolutePath() + "/" + getFolder());
                dir.mkdirs();
                out = new File(dir, getFileName() + ".csv");

                AppUtils.logDebug("CSV-FILE", dir.getAbsolutePath());

                try {
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(
                                    new FileOutputStream(out), Charset.forName("UTF-8")
                            )
                    );
                    // Write a byte order mark before the data
                    writer.write(0xFEFF);
                    writer.write(data);
                    writer.close();
                } catch (FileNotFoundException e) {
                    AppUtils.logError("CSV-ERROR", e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    AppUtils.logError("CSV-ERROR", e.toString());
                    e.printStackTrace();
                }
            }
            // The File is returned whenever the directory was writable, whether or not the write
            // threw.
            return out;
        }
    }

    /**
     * Each data item becomes one row line, and the first item also emits a header line built from
     * the same string, so all items must share one column layout. A non-empty name is written
     * first as a quoted title line.
     */
    private void writeTable(String name, ArrayList data, String[] header) {
        setHeader(header);
        if (!TextUtils.isEmpty(name)) {
            appendLine("\"" + name + "\"");
        }
        for (int i = 0; i < data.size(); ++i) {
            String str = escapeQuotes(data.get(i).toString());
            if (i == 0) {
                appendLine(formatHeader(str));
            }
            appendLine(formatRow(str));
        }
        endRow();
    }

    CsvFile file;
    /**
     * Strings whose presence anywhere in an entry drops that entry from both the header and the
     * rows.
     */
    String header[];
    /**
     * Accumulated output, added to by export calls and emptied by reset, which toUri calls after a
     * write.
     */
    String csv = "";
}
