/*
 * Parses a line-based mailbox list file into records, one per data line, each mapping field names
 * to values. Directive lines change the parsing state for the lines after them: SEPARATOR sets the
 * delimiter and FIELDS sets the column names, so their order in the file matters. Before any
 * FIELDS line the only column is mailboxAddress, and the default separator is a semicolon.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EWSMailDownloaderMailboxFile {
    private ArrayList<EWSMailDownloaderRecord> records = new ArrayList<EWSMailDownloaderRecord>();

    public ArrayList<EWSMailDownloaderRecord> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<EWSMailDownloaderRecord> records) {
        this.records = records;
    }

    public static EWSMailDownloaderMailboxFile fromFile(File file) throws IOException {
        List<String> allLines = Files.readAllLines(file.toPath(), Charset.forName("UTF-8"));
        EWSMailDownloaderMailboxFile ret = new EWSMailDownloaderMailboxFile();
        String sepaLine = "SEPARATOR ";
        String fieldsLine = "FIELDS ";
        String separator = ";";
        ArrayList<String> currentFields = new ArrayList<String>();
        currentFields.add("mailboxAddress");
        for (String line : allLines) {
            // The directive prefixes are case-sensitive and include the trailing space. Directives
            // are checked before the blank and comment test, so a directive line is never read as
            // data.
            if (line.startsWith(sepaLine)) {
                separator = line.substring(sepaLine.length());
            } else if (line.startsWith(fieldsLine)) {
                // The backslash escapes only the first character of the separator, so a
                // one-character separator such as | or ; is matched literally rather than as regex
                // syntax.
                String[] fields = line.substring(fieldsLine.length()).split("\\" + separator);
                // A later FIELDS line replaces the column list instead of extending it; records
                // parsed before it keep their own names.
                currentFields.clear();
                currentFields.addAll(Arrays.asList(fields));
            } else if (line.trim().length() == 0 || line.startsWith("#")) {
                // empty line or comment
            } else {
                EWSMailDownloaderRecord rec = new EWSMailDownloaderRecord();
                // With FIELDS mailboxAddress;user, the line a@x;u1;extra yields mailboxAddress=a@x
                // and user=u1, and the extra column is dropped. split also drops trailing empty
                // values, so a@x; sets no user entry at all.
                String[] parts = line.split("\\" + separator);
                for(int i = 0; i < currentFields.size(); i++) {
                    if (parts.length > i) {
                        rec.getFields().put(currentFields.get(i), parts[i]);
                    }
                }
                ret.records.add(rec);
            }
        }
        return ret;
    }

}
