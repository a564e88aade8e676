/*
 * Holds the objects behind one open file id in one of three shapes, and the constructor used picks
 * the shape: a storage File with a read channel and an output stream, an AssetFileDescriptor with
 * its channel, or a bare InputStream. Getters return null for every field the chosen constructor
 * did not set, so a caller must know or test which shape it holds before using a getter. No setter
 * exists, so a handle's shape never changes after construction. isAsset is true only for the
 * descriptor shape, so a stream-only handle reports false.
 */
package com.king.core;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * What FileLib keeps for one open file id: a storage file with its channel or stream, an asset
 * descriptor with its channel, or a plain asset stream.
 */
public class FileHandle {
    private File mFile;
    private AssetFileDescriptor mFileDescriptor;
    private FileChannel mInputChannel;
    private FileOutputStream mOutputStream;
    private InputStream mInputStream;

    public FileHandle(File file, FileChannel inputChannel, FileOutputStream outputStream) {
        mFile = file;
        mInputChannel = inputChannel;
        mOutputStream = outputStream;
    }

    public FileHandle(AssetFileDescriptor fileDescriptor, FileChannel inputChannel) {
        mFileDescriptor = fileDescriptor;
        mInputChannel = inputChannel;
    }

    public FileHandle(InputStream inputStream) {
        mInputStream = inputStream;
    }

    public File getFile() {
        return mFile;
    }

    public AssetFileDescriptor getFileDescriptor() {
        return mFileDescriptor;
    }

    public FileChannel getInputChannel() {
        return mInputChannel;
    }

    public FileOutputStream getOutputStream() {
        return mOutputStream;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public boolean isAsset() {
        return mFileDescriptor != null;
    }
}
