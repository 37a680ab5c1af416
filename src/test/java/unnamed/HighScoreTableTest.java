/*
 * Exercises HighScoreTable on the record stores of the running MIDlet, with each test on its own
 * store name. The table keeps five rows sorted highest first and writes each add to its store, so
 * a new table on the same name reads the rows back. A store with the wrong records is rebuilt
 * empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The high score table in the record stores of the running MIDlet.
 */
public class HighScoreTableTest {

    /**
     * The record stores need a running MIDlet, so one is started before any test.
     */
    @BeforeClass
    public static void host() {
        Phone.menu();
    }

    @Test
    public void addKeepsTheTableSortedAndStoresIt() {
        HighScoreTable table = new HighScoreTable("test_sorted", 5);
        table.add("Carl", 300);
        table.add("Anna", 500);
        table.add("Bert", 400);
        String[] names = {"Anna", "Bert", "Carl"};
        // Rows never filled read as score 0.
        int[] scores = {500, 400, 300, 0, 0};
        for (int i = 0; i < 5; i++) {
            if (i < 3) {
                assertEquals(names[i], table.getEntryName(i));
            }
            assertEquals(scores[i], table.getScore(i));
        }

        HighScoreTable stored = new HighScoreTable("test_sorted", 5);
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], stored.getEntryName(i));
            assertEquals(scores[i], stored.getScore(i));
        }
        // getTableName of the reloaded table is "Bert", the name added last, not the top entry
        // "Anna".
        assertEquals("Bert", stored.getTableName());
    }

    @Test
    public void qualifiesBeatsTheBottomRowButNeverForZero() {
        HighScoreTable table = new HighScoreTable("test_full", 5);
        assertFalse(table.qualifies(0));
        assertTrue(table.qualifies(1));
        for (int i = 1; i <= 5; i++) {
            table.add("P" + i, i * 100);
        }
        // A full table needs more than its bottom score of 100, and 101 enters as row 4, below
        // 200.
        assertFalse(table.qualifies(100));
        assertTrue(table.qualifies(101));
        table.add("Q", 101);
        assertEquals(101, table.getScore(4));
        assertEquals(200, table.getScore(3));
    }

    @Test
    public void storeOfTheWrongSizeIsRebuilt() throws Exception {
        RecordStore store = RecordStore.openRecordStore("test_broken", true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();

        HighScoreTable table = new HighScoreTable("test_broken", 5);
        assertEquals(0, table.getScore(0));
        assertFalse(table.qualifies(0));
        store = RecordStore.openRecordStore("test_broken", false);
        // A store holding one one-byte record is rebuilt with six records and starts with every
        // score at 0.
        assertEquals(6, store.getNumRecords());
        store.closeRecordStore();
        table.add("Dora", 70);
        assertEquals(70, new HighScoreTable("test_broken", 5).getScore(0));
    }
}
