/*
 * Tests FileLib's integer-handle file API against a launched activity. fileOpen returns a non-zero
 * handle, or 0 on failure, and the read, write, seek, size and close calls take that handle. Read
 * mode on a relative name opens an asset; uncompressed assets can seek, while compressed ones are
 * a stream that cannot. Absolute paths open files on storage, and directory calls work under the
 * app's private "storage" directory.
 */
package com.king.shufflecatcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import com.king.core.FileLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FileLibTest {
    /**
     * Mode values passed as fileOpen's second argument.
     */
    private static final int READ = 0;
    private static final int APPEND = 1;
    private static final int CREATE_WRITE = 2;
    private Activity mActivity;

    @Before
    public void launch() {
        mActivity = Robolectric.buildActivity(ShuffleCatCardsActivity.class).setup().get();
    }

    @Test
    public void assetsOpenForReadingSeekingAndSize() {
        // A relative name opens from the APK's assets.
        int id = FileLib.fileOpen("level.txt", READ);
        assertNotEquals(0, id);
        // level.txt is 10 bytes; reading 4 gives "0123", and after seeking to 8 only 2 bytes, '8'
        // onward, are left.
        assertEquals(10, FileLib.fileGetSize(id));
        byte[] buffer = new byte[4];
        assertEquals(4, FileLib.fileRead(id, buffer));
        assertArrayEquals("0123".getBytes(), buffer);
        assertTrue(FileLib.fileSeek(id, 8));
        assertEquals(2, FileLib.fileRead(id, buffer));
        assertEquals('8', buffer[0]);
        // At the end of the data a read returns 0 rather than failing.
        assertEquals(0, FileLib.fileRead(id, buffer));
        FileLib.fileClose(id);
        // A closed handle also reads 0 bytes instead of throwing.
        assertEquals(0, FileLib.fileRead(id, buffer));
    }

    @Test
    public void compressedAssetsOpenAsAStreamThatCloseReleases() throws Exception {
        // The asset manager counts the asset streams it has open.
        Field openStreams = AssetManager.class.getDeclaredField("mNumRefs");
        openStreams.setAccessible(true);
        int before = openStreams.getInt(mActivity.getAssets());
        int id = FileLib.fileOpen("story.txt", READ);
        // A compressed asset keeps one stream open for as long as its handle lives.
        assertEquals(before + 1, openStreams.getInt(mActivity.getAssets()));
        assertEquals(324, FileLib.fileGetSize(id));
        // Seeking is refused on a stream, but the size, 324 bytes, is still known.
        assertFalse(FileLib.fileSeek(id, 8));
        byte[] buffer = new byte[26];
        assertEquals(26, FileLib.fileRead(id, buffer));
        assertEquals("the cat shuffles the cards", new String(buffer));
        FileLib.fileClose(id);
        // Closing the handle returns the count to its earlier value, so the stream was released.
        assertEquals(before, openStreams.getInt(mActivity.getAssets()));
    }

    @Test
    public void storageFilesAreCreatedAppendedReadBackAndRemoved() {
        String path = new File(mActivity.getFilesDir(), "save.dat").getAbsolutePath();
        int writer = FileLib.fileOpen(path, CREATE_WRITE);
        // fileWrite returns how many bytes it wrote.
        assertEquals(5, FileLib.fileWrite(writer, "hello".getBytes()));
        FileLib.flush(writer);
        FileLib.fileClose(writer);

        int appender = FileLib.fileOpen(path, APPEND);
        FileLib.fileWrite(appender, " world".getBytes());
        FileLib.flushAll();
        // Append mode keeps the earlier 5 bytes, so the size is 5 + 6 = 11, and reading from this
        // write handle gives 0.
        assertEquals(11, FileLib.fileGetSize(appender));
        assertEquals(0, FileLib.fileRead(appender, new byte[4]));
        FileLib.fileClose(appender);

        int reader = FileLib.fileOpen(path, READ);
        assertEquals(11, FileLib.fileGetSize(reader));
        byte[] buffer = new byte[32];
        assertEquals(11, FileLib.fileRead(reader, buffer));
        assertEquals("hello world", new String(buffer, 0, 11));
        // Writing through a read handle writes nothing and returns 0.
        assertEquals(0, FileLib.fileWrite(reader, "x".getBytes()));
        FileLib.fileClose(reader);

        int rewriter = FileLib.fileOpen(path, CREATE_WRITE);
        FileLib.fileWrite(rewriter, "again".getBytes());
        FileLib.fileClose(rewriter);
        // CREATE_WRITE truncates, so the file holds only "again" (5 bytes) rather than 11.
        assertEquals(5, new File(path).length());

        assertTrue(FileLib.fileRemove(path));
        // The second remove finds no file and returns false, and opening it for reading then fails
        // with 0.
        assertFalse(FileLib.fileRemove(path));
        assertEquals(0, FileLib.fileOpen(path, READ));
    }

    @Test
    public void directoriesLiveUnderPrivateStorage() {
        File storage = mActivity.getDir("storage", Context.MODE_PRIVATE);
        // A relative name is placed under the private "storage" directory; creating one that
        // already exists returns false.
        assertTrue(FileLib.directoryCreate("saves"));
        assertTrue(new File(storage, "saves").isDirectory());
        assertFalse(FileLib.directoryCreate("saves"));
        assertTrue(FileLib.directoryRemove("saves"));
        assertFalse(new File(storage, "saves").exists());
        assertEquals(mActivity.getPackageResourcePath(), FileLib.getAppAPKPath());
    }
}
