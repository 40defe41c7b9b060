/*
 * Tests Utils.loadDataForItemWithId against the server's records, plus a set of smaller helpers.
 * load() puts one record under NUMBER, asks about a fresh PostItem with the given status and
 * returns only once the loader answers. Answers are collected in answers, which is cleared first
 * so that each call sees only its own. The tests show how the status follows the record: a busy
 * reply keeps the old status, markup is stripped, and markup or a refusal makes FALLBACK the last
 * path requested. A missing record fills only an empty status, and a stopped server fails. The
 * rest check script stripping, the change log's first-run flags, the backup file round trip and dp
 * conversion.
 */
package com.belteren.postil.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.belteren.postil.PostilTestCase;
import com.belteren.postil.R;
import com.belteren.postil.models.PostItem;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends PostilTestCase {

    private static final String NUMBER = "RR000000001IL";
    /**
     * The path requested after markup or a refusal; busy replies never reach it.
     */
    private static final String FALLBACK = "/itemtrace.nsf/trackandtraceJSON";

    private final List<String> answers = new ArrayList<>();

    /** Asks the tracking service about an item with that status, its record being record. */
    private PostItem load(String record, String status) {
        records.put(NUMBER, record);
        PostItem item = new PostItem();
        item.number = NUMBER;
        item.status = status;
        answers.clear();
        Utils.loadDataForItemWithId(app(), item, new Utils.ItemDataLoader() {
            @Override
            public void itemLoaded(PostItem loaded) {
                answers.add("loaded");
            }

            @Override
            public void itemLoadFail(PostItem failed) {
                answers.add("failed");
            }
        });
        // The loader answers through a callback, so the item's fields are read only after an
        // answer has arrived.
        waitFor(() -> !answers.isEmpty());
        return item;
    }

    private String lastPath() {
        return server.getRequestedPaths().get(server.getRequestedPaths().size() - 1);
    }

    @Test
    public void busyServiceKeepsTheStatus() {
        // Two replies are whole strings and two are upper-cased after other text, so each busy
        // reply must be recognised in any case and anywhere in the text.
        for (String record : new String[]{string(R.string.not_responding), string(R.string.post_overload),
                "A " + string(R.string.post_problem).toUpperCase(), "A " + string(R.string.post_error).toUpperCase()}) {
            PostItem item = load(record, "Accepted abroad");
            assertEquals("Accepted abroad", item.status);
            // A busy reply still counts as a successful check: the item is stamped and the loader
            // reports loaded.
            assertTrue(item.dateChecked > 0);
            assertEquals("loaded", answers.get(0));
        }
        assertFalse(server.getRequestedPaths().contains(FALLBACK));
    }

    @Test
    public void markupAndRefusalTurnToTheFallbackUrl() {
        // Tags are dropped and the text inside them kept, so <p>Sorted in <b>Tel Aviv</b></p>
        // becomes Sorted in Tel Aviv.
        assertEquals("Sorted in Tel Aviv", load("<p>Sorted in <b>Tel Aviv</b></p>", "").status);
        assertEquals(FALLBACK, lastPath());
        for (String refusal : new String[]{string(R.string.not_allowed_1), string(R.string.not_allowed_2)}) {
            // For refusals only the path is checked, not the status they leave.
            load(refusal, "");
            assertEquals(FALLBACK, lastPath());
        }
    }

    @Test
    public void noDataFillsOnlyAnEmptyStatus() {
        records.remove(NUMBER);
        // With no data, a saved status is kept, while an empty one becomes no_data_to_show.
        assertEquals("Accepted abroad", load(null, "Accepted abroad").status);
        assertEquals(string(R.string.no_data_to_show), load(null, "").status);
    }

    @Test
    public void unansweredRequestFails() {
        // With the server stopped, the request gets no answer, so the loader reports failed and
        // the old status stays.
        server.stop();
        assertEquals("Accepted abroad", load("Your item was delivered", "Accepted abroad").status);
        assertEquals("failed", answers.get(0));
    }

    @Test
    public void removeScriptContentEmptiesTheScript() {
        // Only the text between the tags is removed; the tags themselves and the text outside them
        // stay.
        assertEquals("Sent<script></script>", Utils.removeScriptContent("Sent<script>track(1)</script>"));
        assertEquals("Sent", Utils.removeScriptContent("Sent"));
        assertNull(Utils.removeScriptContent(null));
    }

    @Test
    public void changeLogKnowsTheFirstRunAfterAnUpdate() {
        ChangeLogHelper first = new ChangeLogHelper(app());
        assertTrue(first.isFirstRunEver());
        assertTrue(first.isFirstRun());
        first.updateVersionInPreferences();
        // A fresh helper reads the stored version again, so once the version is updated neither
        // flag holds on the next run.
        ChangeLogHelper next = new ChangeLogHelper(app());
        assertFalse(next.isFirstRunEver());
        assertFalse(next.isFirstRun());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void helpersReturnWhatTheirNamesSay() {
        File backup = new File(Environment.getExternalStorageDirectory(), Utils.writeToFile(app(), "RR000000001IL"));
        // The file name from writeToFile is relative to external storage, and reading the file
        // back gives the number with a trailing newline.
        assertEquals("RR000000001IL\n", Utils.readFromFile(backup.getPath()));
        assertEquals(backup.getPath(), Utils.getPath(app(), Uri.fromFile(backup)));
        assertEquals("1.0", Utils.getVersionName(app()));
        assertTrue(Utils.getDeviceInfo().contains(Build.MODEL));
        assertEquals(32f, Utils.convertDpToPixel(16, app()), 0f);
        assertEquals(16f, Utils.convertPixelsToDp(32, app()), 0f);
    }
}
