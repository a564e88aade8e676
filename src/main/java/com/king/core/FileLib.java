/*
 * Provides integer-handle file I/O over Android package assets and ordinary files. fileOpen tries
 * three sources in turn: an uncompressed asset through a descriptor, any asset through a stream,
 * then a plain file. It stores the resulting FileHandle under a fresh id in a shared concurrent
 * map. The other handle calls look that id up and pick the channel or stream the handle holds,
 * reporting failure as 0 or false instead of throwing. fileClose drops the id and closes whatever
 * the handle holds, and the path helpers place relative paths under a private "storage" directory.
 */
package com.king.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FileLib {

    public static final String TAG = FileLib.class.getSimpleName();

    /**
     * Callers pass the mode as an int that fileOpen uses as an index into values(), so the order
     * is part of the interface: 0 reads, 1 appends, 2 truncates or creates.
     */
    private enum EFileMode{
        FILE_MODE_READ,
        FILE_MODE_WRITE_APPEND,
        FILE_MODE_CREATE_WRITE,
    }
		
    /**
     * Ids start at 10000 and only grow, so the failure value 0 is never a live handle;
     * getAndIncrement gives concurrent opens distinct ids.
     */
    private static AtomicInteger mAtomicFreeFileId = new AtomicInteger(10000);
    
    /**
     * Holds each open handle from fileOpen until fileClose removes it; every other handle call
     * reads from here and treats a missing id as a logged no-op.
     */
    private static ConcurrentHashMap<Integer, FileHandle> mConcurrentFileMap = new ConcurrentHashMap<Integer, FileHandle>();

    /**
     * Read mode gets only an input channel, and the write modes get only an output stream whose
     * append flag is true just for WRITE_APPEND, so CREATE_WRITE writes from offset 0. If the
     * stream cannot be opened it throws before an id is consumed or stored.
     */
    private static int openFile(File aFile, EFileMode aMode) throws FileNotFoundException
    {
        final FileChannel inputChannel = (aMode == EFileMode.FILE_MODE_READ)? new FileInputStream(aFile).getChannel() : null;
        final FileOutputStream outputStream = (aMode == EFileMode.FILE_MODE_WRITE_APPEND || aMode == EFileMode.FILE_MODE_CREATE_WRITE)? new FileOutputStream(aFile, aMode == EFileMode.FILE_MODE_WRITE_APPEND) : null;
        final int fileId = mAtomicFreeFileId.getAndIncrement();
        final FileHandle fileHandle = new FileHandle(aFile, inputChannel, outputStream);
        mConcurrentFileMap.put(fileId, fileHandle);
        Logging.logInfo(TAG, "File handle: " + fileId);
        return fileId;
    }

    /**
     * Returns the path of the installed package file of the current activity.
     */
    public static String getAppAPKPath()
    {
        return ActivityHelper.getInstance().getActivity().getPackageResourcePath();
    }

    /**
     * Returns a new handle id, or 0 when every source fails; a mode outside 0..2 throws from the
     * values() lookup before any attempt. Both asset attempts run whatever the mode, so a path
     * naming an asset yields a handle with no output stream.
     */
    public static int fileOpen(final String aFilePath, final int aMode)
    {
        Logging.logInfo(TAG, "fileOpen: "+aFilePath);

        final EFileMode fileMode = EFileMode.values()[aMode];

        try
        {
        	// Try with AssetFileDescriptor (this works for apk files)
            final AssetFileDescriptor assetFileDescriptor = ActivityHelper.getInstance().getActivity().getAssets().openFd(aFilePath);
            // This channel spans the whole package file, which is why available and fileSeek add
            // the descriptor's start offset to positions.
            final FileInputStream is = assetFileDescriptor.createInputStream();
            final int fileId = mAtomicFreeFileId.getAndIncrement();
            final FileHandle fileHandle = new FileHandle(assetFileDescriptor, is.getChannel());            
            mConcurrentFileMap.put(fileId, fileHandle);
            Logging.logInfo(TAG, "File handle: " + fileId);
            return fileId;
        }catch(IOException e)
        {
        	Logging.logWarning(TAG, "Failed to open proper descriptor, trying with a stream instead");
        }

        // Let's try by creating an InputStream instead.

        try
        {
            // open works for compressed assets too but yields only a stream, so fileSeek cannot
            // move such a handle and fileRead uses plain stream reads.
            final InputStream is = ActivityHelper.getInstance().getActivity().getAssets().open(aFilePath);
            final int fileId = mAtomicFreeFileId.getAndIncrement();
            final FileHandle fileHandle = new FileHandle(is);
            mConcurrentFileMap.put(fileId, fileHandle);
            Logging.logInfo(TAG, "File handle: " + fileId);
            return fileId;
        } catch(IOException e)
        {
            Logging.logWarning(TAG, "fileOpen failed, falling back to storage");
        }

        // Try from "storage"
        try{
            // The path is used as given here, unlike fileRemove and the directory helpers, so a
            // relative path resolves against the process working directory rather than the storage
            // directory.
            final File file = new File(aFilePath);

            if ( fileMode == EFileMode.FILE_MODE_CREATE_WRITE )
            {
                // Deleting first guarantees that CREATE_WRITE starts from an empty file even if
                // one already existed.
                if (file.exists())
                    file.delete();
                file.createNewFile();
            }
            else if (fileMode == EFileMode.FILE_MODE_WRITE_APPEND)
            {
                if (!file.exists())
                    file.createNewFile();
            }
            else if (fileMode == EFileMode.FILE_MODE_READ)
            {
                if (!file.exists())
                {
                    // A missing file in read mode returns 0 without throwing, the same value as
                    // every other failure.
                    Logging.logWarning(TAG, "fileOpen failed. File does not exist.");
                    return 0;
                }
            }

            return openFile(file, fileMode);
        }
        catch (IOException e)
        {
            Logging.logException("fileOpen failed", e);
        }

        return 0;
    }

    /**
     * The id is removed before closing, so it is invalid afterwards even if a close fails; the
     * first close that throws skips the rest and is only logged.
     */
    public static void fileClose(final int aFileId)
    {
        Logging.logInfo(TAG, "File close: "+aFileId);
        try
        {
            final FileHandle fileHandle = mConcurrentFileMap.remove(aFileId);
            if (fileHandle == null) {
                Logging.logWarning(TAG, "fileClose got null fileHandle");
            } else {
                AssetFileDescriptor afd = fileHandle.getFileDescriptor();
                if (afd != null) {
                    afd.close();
                }
                FileChannel ifc = fileHandle.getInputChannel();
                if (ifc != null) {
                    ifc.close();
                }
                OutputStream os = fileHandle.getOutputStream();
                if (os != null) {
                    os.close();
                }
                InputStream is = fileHandle.getInputStream();
                if (is != null) {
                    is.close();
                }
            }
		}
		catch (IOException e)
		{
			Logging.logWarning(TAG, "fileClose failed");
		}
    }

    /**
     * Relative paths are resolved under the storage directory; returns false when nothing exists
     * at the path.
     */
    public static boolean fileRemove(final String aFilePath)
    {
        final File file = getFileFromPath(aFilePath);
        return (file.exists()) ? file.delete() : false;
    }

    /**
     * Picks the size source by handle kind: the descriptor length for assets, available() for
     * stream handles, and the file length otherwise. The stream value counts only bytes not yet
     * read, so it shrinks after reads. The int cast truncates sizes beyond 2 GB, and an unknown id
     * yields 0.
     */
    public static int fileGetSize(final int aFileId)
    {
        Logging.logInfo(TAG, "fileGetSize: " + aFileId);
        final FileHandle fileHandle = mConcurrentFileMap.get(aFileId);
        int size = 0;
        if (fileHandle != null)
        {
            if (fileHandle.isAsset())
            {
                size = (int)fileHandle.getFileDescriptor().getLength();
            }
            else if (fileHandle.getInputStream() != null) {
                try {
                    size = fileHandle.getInputStream().available();
                } catch (IOException e) {
                    Logging.logException("Getting file size", e);
                }
            }
            else
            {
                size = (int)fileHandle.getFile().length();
            }

        }

        return size;
    }
    
    /**
     * Returns bytes left between the channel position and the end of the file or asset, -1 when
     * the asset length is unknown, and 0 for an unknown id, a missing channel or an I/O error. For
     * example, start offset 4096, length 1000 and position 4500 give 5096 - 4500 = 596.
     */
    private static long available(final int aFileId)
    {
        Logging.logInfo(TAG, "available: "+aFileId);
        final FileHandle fileHandle = mConcurrentFileMap.get(aFileId);
        if (fileHandle == null) {
            return 0;
        }

        final FileChannel fileChannel = fileHandle.getInputChannel();
        if (fileChannel != null)
        {
            try
            {
                long available = 0L;
                if (fileHandle.isAsset())
                {
                    long curr = fileChannel.position();
                    long startOffset = fileHandle.getFileDescriptor().getStartOffset();
                    long length = fileHandle.getFileDescriptor().getLength();
                    
                    //Consistency check
                    if (-1 == length)
                    	return -1;

                    long max = startOffset + length;


                    // A position past the asset's end leaves available at 0 rather than going
                    // negative.
                    if( max >= curr )
                    {
                    	available = max - curr;
                        Logging.logInfo(TAG, "remain: "+available);
                    }
                    else
                    {
                        Logging.logInfo(TAG, "read beyond EOF");
                    }
                }
                else
                {
                    long size = fileChannel.size();
                    long position = fileChannel.position();
                    available = size - position;
                    Logging.logInfo(TAG, "channel size=" + size + ", pos=" + position + ", remain=" + available);
                }
                return available;
            } catch (IOException e)
            {
                Logging.logException("Available exception", e);
            }
        }
        else
        {
        	Logging.logError(TAG, "You shouldn't reach here");
        }
        return 0;
    }

    /**
     * Reads at most aOutputBuffer.length bytes from the current position into the caller's array
     * and returns the count, using 0 both for end of data and for any failure.
     */
    public static int fileRead(final int aFileId, final byte[] aOutputBuffer)
    {
        Logging.logInfo(TAG, "fileRead: "+aFileId);

        int readBytes = 0;
        try
        {
        	final FileHandle fileHandle = mConcurrentFileMap.get(aFileId);
            if (fileHandle == null)
            {
                Logging.logWarning(TAG, "fileRead got null fileHandle");
            } else {
                FileChannel fileChannel = fileHandle.getInputChannel();
                if (fileChannel != null)
                {
                    ByteBuffer bb = ByteBuffer.wrap(aOutputBuffer);
                    // Measured before the read because the channel covers the whole package and
                    // can read past the asset into following bytes. With 100 bytes left and a
                    // 4096-byte buffer, a read returning 4096 is reported as 100. The channel then
                    // sits past the asset end, so the next call sees 0 left.
                    long available = available(aFileId);
                    long bytesRead = fileChannel.read(bb);

                    // Take care of EOF (a negative value means the length is unknown)
                    if (available >= 0 && available < bytesRead)
                    {
                        Logging.logInfo(TAG, "EOF reached. bytesRead = " + bytesRead + " bytesRemaining + " + available);
                        bytesRead = available;
                    }

                    // A read at the channel end returns -1, which lands here and is reported as 0.
                    if(bytesRead > 0)
                    {
                        ((Buffer) bb).flip();
                        Logging.logInfo(TAG, "offset after read=" + fileChannel.position());
                        readBytes = (int)bytesRead;
                        Logging.logInfo(TAG, "fileRead successfully read "+readBytes+ " bytes");
                    }
                    else
                    {
                        Logging.logWarning(TAG, "fileRead tried but failed");
                    }
                } else if (fileHandle.getInputStream() != null) {
                    // A stream may return fewer bytes than the buffer holds; -1 at end of stream
                    // becomes 0.
                    readBytes = fileHandle.getInputStream().read(aOutputBuffer);
                    if(readBytes > 0)
                    {
                        Logging.logInfo(TAG, "fileRead successfully read "+readBytes+ " bytes");
                    }
                    else
                    {
                        Logging.logWarning(TAG, "fileRead tried but failed");
                        readBytes = 0;
                    }
                } else {
                    Logging.logError(TAG, "Tried to read from null InputStream (file probably opened with write-access)");
                }
            }
        }
        catch (IOException e)
        {
            Logging.logWarning(TAG, "fileRead failed");
            readBytes = 0;
        }
        return readBytes;
    }

    /**
     * Writes the whole array and reports its length; 0 means an unknown id, a handle without an
     * output stream, or an I/O error.
     */
    public static int fileWrite(final int aFileId, final byte[] aInputBuffer)
    {
        Logging.logInfo(TAG, "fileWrite: "+aFileId);

        int writeBytes = 0;
        try
        {
            final FileHandle fileHandle = mConcurrentFileMap.get(aFileId);
            if(fileHandle == null)
            {
                Logging.logWarning(TAG, "fileWrite got null fileHandle");
            } else {
                OutputStream outStream = fileHandle.getOutputStream();
                if (outStream != null) {
                    outStream.write(aInputBuffer);
                    writeBytes = aInputBuffer.length;
                } else {
                    Logging.logError(TAG, "Tried to write to null OutputStream (file probably opened with read-access)");
                }
            }
        }
        catch (IOException e)
        {
            Logging.logWarning(TAG, "fileWrite failed");
        }
        return writeBytes;
    }

    /**
     * Sets an absolute position counted from the start of the file or asset, not a move relative
     * to the current position. Returns false for stream-only handles, which cannot seek.
     */
    public static boolean fileSeek(final int aFileId, final int aDistance)
    {
        Logging.logInfo(TAG, "fileSeek: "+aFileId+", distance: "+aDistance);
        boolean success = false;
        try
        {
            final FileHandle fileHandle = mConcurrentFileMap.get(aFileId);

            if (fileHandle == null)
            {
                Logging.logWarning(TAG, "fileSeek got null fileHandle");
            } else {
                FileChannel fileChannel = fileHandle.getInputChannel();
                if (fileChannel != null) {
                    if (fileHandle.getFileDescriptor() != null) // Check if seeking in asset
                    {
                        // Asset positions are offsets in the package file, so the asset's start
                        // offset is added: start offset 4096 and distance 10 give position 4106.
                        fileChannel.position(fileHandle.getFileDescriptor().getStartOffset() + aDistance);
                    }
                    else
                    {
                        fileChannel.position(aDistance);
                    }
                    success = true;
                } else {
                    Logging.logError(TAG, "Trying to seek in a file which probably is compressed! This is not possible. Either remove the seeking or add the file to the list of extensions which should not be compressed.");
                }
            }
        } catch (IOException e) {
            Logging.logWarning(TAG, "fileSeek failed");
        }
        return success;
    }
    
    /**
     * A path not starting with '/' is placed under the app-private "storage" directory, which
     * getDir creates if needed. For example, "saves/a.dat" becomes the storage directory's
     * absolute path plus "/saves/a.dat". Absolute paths are used as given.
     */
    private static File getFileFromPath(final String aFilePath)
    {
    	String filePath = aFilePath;
    	if(aFilePath.indexOf('/') != 0)
    	{
	    	final File storage = ActivityHelper.getInstance().getActivity().getDir("storage", Context.MODE_PRIVATE);
	    	filePath = storage.getAbsolutePath()+File.separator+aFilePath;
    	}
    	
    	return new File(filePath);
    }

    public static boolean directoryCreate(final String aFilePath)
    {
    	final File directory = getFileFromPath(aFilePath);
        // mkdir creates only the last path element, so it returns false when a parent is missing
        // or the directory already exists.
        return directory.mkdir();
    }

    public static boolean directoryRemove(final String aFilePath)
    {
        final File directory = getFileFromPath(aFilePath);
        // File.delete removes only an empty directory; a non-empty one returns false.
        return directory.delete();
    }

    /**
     * Pushes buffered output of one write handle to the file; read handles log an error and do
     * nothing.
     */
    public static void flush(int aFileId)
    {
        try {
            final FileHandle fileHandle = mConcurrentFileMap.get(aFileId);
            if(fileHandle == null)
            {
                Logging.logWarning(TAG, "no file to flush");
            } else {
                OutputStream outStream = fileHandle.getOutputStream();
                if (outStream != null) {
                    outStream.flush();
                } else {
                    Logging.logError(TAG, "Tried to flush null OutputStream (file probably opened with read-access)");
                }
            }
        } catch (IOException e) {
            Logging.logWarning(TAG, "flush failed");
        }
    }

    /**
     * Walks the map's live view, so handles opened or closed concurrently may or may not be
     * visited. One handle's flush failure is logged and the loop continues, while every read
     * handle logs an error.
     */
    public static void flushAll()
    {
        final Collection<FileHandle> list = mConcurrentFileMap.values();
        Iterator<FileHandle> iter = list.iterator();
        while (iter.hasNext())
        {
            FileHandle fileHandle = iter.next();
            try
            {
                OutputStream outStream = fileHandle.getOutputStream();
                if (outStream != null) {
                    outStream.flush();
                } else {
                    Logging.logError(TAG, "Tried to flush null OutputStream (file probably opened with read-access)");
                }
            }
            catch (IOException e)
            {
                Logging.logWarning(TAG, "flush failed");
            }
        }
    }
}
