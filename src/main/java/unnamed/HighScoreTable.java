/*
 * Keeps a ranked name-and-score list in a MIDP RecordStore and mirrors it in two parallel arrays.
 * The store holds rows * columns entry records, each a UTF name and an int score, plus one last
 * record with the table name and last score. The constructor loads that layout, and deletes and
 * rebuilds the store with default entries when it is missing, the wrong size or unreadable.
 * qualifies checks a score against the bottom row of the current page, add inserts it in order and
 * rewrites every record through save, and the getters read rows relative to page.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HighScoreTable {

    private RecordStore store; // store for the table
    private String storeName;
    /**
     * Entries per page; scores and entryNames hold rows * columns entries, and page selects which
     * block of rows the accessors use.
     */
    public int rows;
    private int columns;

    private String[] names; // storage for names

    private String name; // name of this table (max. 8 characters)
    private String[] entryNames;
    private int[] scores; // storage for scores
    private int lastScore;
    /**
     * Row of the last add within the current page, or -1 after a failed qualifies check.
     */
    private int insertIndex;

    private int page;

    /**
     * 0 ranks higher scores first; any other value ranks lower scores first and treats a 0 score
     * as an empty slot.
     */
    private byte sortOrder;

    public HighScoreTable(String storeName, int rows, int columns, String[] names, String name) {
        this.storeName = storeName;
        this.rows = rows;
        this.columns = columns;
        this.names = names;

        // Shorter names are padded with spaces only when resetTable runs.
        if (name.length() > 8) {
            this.name = name.substring(0, 8);
        } else {
            this.name = name;
        }

        sortOrder = 0;

        entryNames = new String[rows * columns];
        scores = new int[rows * columns];

        page = 0;

        try {
            // Opens without creating; a missing store falls through to resetTable, which writes
            // fresh defaults.
            store = RecordStore.openRecordStore(storeName, false);
        } catch (Exception noRecord) {
            System.out.println("No RecordStore");
            resetTable();
            return;
        }

        // Example: rows 5 and columns 1 expect 6 records, five entries plus the header record.
        try {
            // Check if the store has the correct number of records
            if (store.getNumRecords() != (rows * columns) + 1) {
                System.out.println("Invalid RecordStore Size");
                // A store of the wrong size is deleted so save recreates it from scratch with
                // addRecord.
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                resetTable();
                return;
            }
        } // If the store is invalid, operations performed on (now closed)
        // record store will cause exceptions
        catch (Exception noRecord) {
            // Returns with the arrays as freshly allocated: null names and zero scores.
            return;
        }

        // Read the stored data.
        try {
            byte[] raw = null;
            ByteArrayInputStream bais = null;
            DataInputStream is = null;

            // Read names and scores
            for (int x = 1; x <= rows * columns; x++) {
                // Record IDs start at 1, so record x holds entry x - 1, in the UTF-then-int layout
                // that save writes.
                raw = store.getRecord(x);
                bais = new ByteArrayInputStream(raw);
                is = new DataInputStream(bais);

                entryNames[x - 1] = is.readUTF();
                scores[x - 1] = is.readInt();

                is.close();
                bais.close();
            }

            // Read table name and last score
            raw = store.getRecord(rows * columns + 1);
            bais = new ByteArrayInputStream(raw);
            is = new DataInputStream(bais);

            // The stored name replaces the one passed in.
            this.name = is.readUTF();

            lastScore = is.readInt();

            is.close();
            bais.close();

            store.closeRecordStore();
        } catch (Exception recordStoreError) {
            System.out.println("RecordStore Reading Error");
            try {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                // Unreadable data is discarded and rebuilt as defaults.
                resetTable();
            } catch (Exception e) {}
            return;
        }

    }

    public HighScoreTable(String storeName, int rows) {
        // A single-column table with a placeholder name, which resetTable pads to 8 characters.
        this(storeName, rows, 1, new String[1], "NoName");
    }

    /**
     * Fills every entry with the padded table name and score 0, then writes the whole table,
     * creating the store if needed.
     */
    private void resetTable() {
        // Make the name 8 characters long
        while (name.length() < 8) {
            name += " ";
        }
        // Make names and scores the default ones
        for (int x = 0; x < rows * columns; x++) {
            entryNames[x] = name;
            scores[x] = 0;
        }
        lastScore = 0;

        // Save directly
        save();
    }

    /**
     * Tries to open the existing store first; if that fails it creates one and appends records,
     * which in a new store get IDs 1 upward, matching the IDs setRecord uses when the store
     * exists. Failures are printed and the store closed, so memory and storage can then differ.
     */
    private void save() {
        boolean isCreate = false;

        try {
            store = RecordStore.openRecordStore(storeName, false);
        } catch (Exception noRecord) {
            System.out.println("No RecordStore");
            isCreate = true;
        }

        try {
            if (isCreate) {
                store = RecordStore.openRecordStore(storeName, true);
            }

            ByteArrayOutputStream baos = null;
            DataOutputStream os = null;
            byte[] rawData = null;

            // Store the names and scores
            for (int x = 0; x < rows * columns; x++) {
                baos = new ByteArrayOutputStream();
                os = new DataOutputStream(baos);

                os.writeUTF(entryNames[x]);
                os.writeInt(scores[x]);
                rawData = baos.toByteArray();

                if (isCreate) {
                    store.addRecord(rawData, 0, rawData.length);
                } else {
                    store.setRecord(x + 1, rawData, 0, rawData.length);
                }

                os.close();
                baos.close();
            }

            // Store the table name and last score
            baos = new ByteArrayOutputStream();
            os = new DataOutputStream(baos);

            os.writeUTF(name);
            os.writeInt(lastScore);
            rawData = baos.toByteArray();

            if (isCreate) {
                store.addRecord(rawData, 0, rawData.length);
            } else {
                // The header record comes last and holds the name field, which add sets to the
                // most recent player name, and lastScore.
                store.setRecord((rows * columns) + 1, rawData, 0, rawData.length);
            }

            os.close();
            baos.close();
            store.closeRecordStore();
        } catch (Exception cannotAddRecord) {
            System.out.println("Saving Error");
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }

    }

    public String getEntryName(int row) {
        // trim removes the padding that add and resetTable put on names.
        return entryNames[page * rows + row].trim();
    }

    public int getScore(int row) {
        return scores[page * rows + row];
    }

    /**
     * Compares only with the bottom row of the current page. Descending: with 40 there, 40 fails
     * and 41 passes. Ascending: an empty bottom (0) always admits, otherwise the score must be
     * strictly lower. A score of 0 never qualifies.
     */
    public boolean qualifies(int score) {
        if (score == 0) {
            return false;
        }
        if (sortOrder == 0) {
            if (score <= scores[(page + 1) * rows - 1]) // Not High Enough
            {
                insertIndex = -1;
            }
            return score > scores[(page + 1) * rows - 1];
        } else {
            if (scores[(page + 1) * rows - 1] != 0 && score >= scores[(page + 1) * rows - 1]) {
                insertIndex = -1;
            }
            return scores[(page + 1) * rows - 1] == 0 || score < scores[(page + 1) * rows - 1];
        }
    }

    public String getTableName() {
        return name.trim();
    }

    /**
     * Writes the entry over the bottom row, then walks upward swapping it past each row it beats,
     * which keeps the page ordered only if it already was. Example, descending page 90, 50, 20
     * adding 60: 90, 50, 60, then the swap at row 1 gives 90, 60, 50 and insertIndex 1.
     */
    public void add(String entryName, int score) {
        // Pad the name string to at least 8 characters
        name = entryName;
        while (name.length() < 8) {
            name += " ";
        }

        lastScore = score;

        // Insert the name/score at the bottom
        entryNames[(page + 1) * rows - 1] = name;
        scores[(page + 1) * rows - 1] = lastScore;
        insertIndex = rows - 1;

        // Make it scroll up so that it is sorted properly, unless the name/score
        // buggers off first! (That is the score is too low (or too high depending
        // on sort order))
        for (int x = (page + 1) * rows - 2; x >= page * rows; x--) {
            if (sortOrder == 0) {
                if (lastScore > scores[x]) {
                    // Swap
                    entryNames[x + 1] = entryNames[x];
                    scores[x + 1] = scores[x];
                    entryNames[x] = name;
                    scores[x] = lastScore;
                    insertIndex = x - page * rows;
                }
            } else {
                // A 0 row counts as empty, so the new score rises above it: 30, 0, 0 plus 45 ends
                // as 30, 45, 0.
                if (lastScore < scores[x] || scores[x] == 0) {
                    // Swap
                    entryNames[x + 1] = entryNames[x];
                    scores[x + 1] = scores[x];
                    entryNames[x] = name;
                    scores[x] = lastScore;
                    insertIndex = x - page * rows;
                }
            }
        }

        // Save automatically
        save();
    }



}
