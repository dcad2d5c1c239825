/*
 * Checks DbManager's upload-target rows on Robolectric's application context: a second insert with
 * an existing movie id fails, updates keep the changed fields, a new row's result_video reads
 * UPLOAD_RESULT_NONE, and after a delete the row can be neither read nor updated.
 */
package jp.co.dalrizo.openrec.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rows the upload services keep: one per movie id, every field kept. */
@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    /**
     * Sets several fields to distinct values so the read-back shows they survive storage.
     */
    private static UploadTargetsData row(String movieId) {
        UploadTargetsData data = new UploadTargetsData();
        data.movie_id = movieId;
        data.youtube_flag = 1;
        data.meta_data = "{\"rank\":1}";
        data.file_name_prefix = "20261217020000";
        return data;
    }

    @Test
    public void rowsAreKeptByMovieIdUntilDeleted() {
        DbManager db = DbManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(db.insertUploadTargets(row("1")));
        assertTrue(db.insertUploadTargets(row("2")));
        // Movie id "1" is already stored, so this insert is refused: movie_id acts as a unique
        // key.
        assertFalse(db.insertUploadTargets(row("1")));

        UploadTargetsData first = db.getSelectedData("1");
        assertEquals(1, first.youtube_flag);
        assertEquals("{\"rank\":1}", first.meta_data);
        first.result_video = UploadTargetsData.UPLOAD_RESULT_SUCCESSES;
        first.retry_count = 2;
        assertTrue(db.updateUploadTargets(first));
        assertEquals(2, db.getSelectedData("1").retry_count);
        // Row 2 was never updated, so this is the value a fresh insert stores.
        assertEquals(UploadTargetsData.UPLOAD_RESULT_NONE, db.getSelectedData("2").result_video);

        assertTrue(db.deleteDataByMovieId("1"));
        assertNull(db.getSelectedData("1"));
        // Updating a deleted row fails rather than recreating it; only the row for movie "2"
        // remains.
        assertFalse(db.updateUploadTargets(first));
        assertEquals(1, db.getUploadTargetsDataList().size());
    }
}
