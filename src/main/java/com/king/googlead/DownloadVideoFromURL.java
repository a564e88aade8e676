/*
 * An AsyncTask that downloads the first URL argument into the app cache directory as videoAd plus
 * the URL's extension. It then checks that the bytes written equal the reported content length and
 * that media metadata says the file has video. On completion it tells the listener either the path
 * and length or an error message. cancel() sets a volatile flag that the read loop checks between
 * chunks; after a cancel, onPostExecute deletes the partial file and reports nothing. Every
 * exception in the background work, including the deliberate throws from verification, is turned
 * into mError.
 */
package com.king.googlead;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadVideoFromURL extends AsyncTask< String, Void, Void >
{
    public interface OnVideoDownloadedListener
    {
        public void onVideoDownloadError(String errorMessage);
        public void onVideoDownloaded(String path, int size);
    }

    /**
     * Sizes both the BufferedInputStream buffer and the read array, so each loop pass copies at
     * most 8192 bytes.
     */
    private final int BUFFER_SIZE = 8192;
    
    private Context mContext;
    private OnVideoDownloadedListener mListener;
    private InputStream mInput;
    private OutputStream mOutput;
    private String mFilepath = "";
    
    private String mError = "unknown error";
    private boolean mIsSuccess = false;
    private int mProgressPercentage = 0;
    private int mLengthOfFileInBytes = 0;
    /**
     * Written by cancel() from another thread and read by the background loop; volatile makes that
     * write visible between reads.
     */
    private volatile boolean mIsCancelled;
    
    DownloadVideoFromURL(Context context, OnVideoDownloadedListener listener)
    {
        super();
        mContext = context;
        mListener = listener;
    }
    
    @Override
    protected Void doInBackground(String... videoAdUrls)
    {
        int count;
        try
        {
            URL url = new URL(videoAdUrls[0]);
            GoogleAdImplementationWrapper.log("url: " + url);
            
            // get the file extension of the URL
            String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
            
            // The name is fixed, so each download replaces the previous one, for example
            // ".../ad.mp4" becomes "<cache>/videoAd.mp4".
            mFilepath = mContext.getCacheDir() + "/videoAd." + extension;
            log("Async DownloadFileFromURL: doInBackground: mFilepath with ext: " + mFilepath);
            
            // remove any existing files
            File file = new File(mFilepath);
            if (file.exists())
            {
                log("file already exists, deleting");
                file.delete();
            }
            
            // open the url and start the download
            URLConnection connection = url.openConnection();
            // Verification later compares the running byte total against this header value.
            mLengthOfFileInBytes = connection.getContentLength();
            GoogleAdImplementationWrapper.log(Integer.toString(mLengthOfFileInBytes));

            // download the file
            mInput = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                
            // write the video to the file
            mOutput = new FileOutputStream(mFilepath);

            byte data[] = new byte[BUFFER_SIZE];

            long total = 0;

            while (!mIsCancelled)
            {
                count = mInput.read(data);
                if (count == -1)
                {
                    break;
                }
                
                total += count;
                // compute the progress percentage
                mProgressPercentage = (int) ((total * 100) / mLengthOfFileInBytes);

                log("progress: " + mProgressPercentage + "%");
                
                // write the video data to the outputstream
                mOutput.write(data, 0, count);
            }
            
            // flush output
            mOutput.flush();
            
            // A cancelled download skips verification and leaves mIsSuccess false.
            if (!mIsCancelled)
            {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                boolean isVideo;
                try
                {
                    mediaMetadataRetriever.setDataSource(mFilepath);
                    String hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                    // Only the exact metadata value "yes" counts as video; a missing key yields
                    // null and so false.
                    isVideo = "yes".equals(hasVideo);
                }
                finally
                {
                    mediaMetadataRetriever.release();
                }
                
                // verifyDownloadResults either returns true or throws, and the throw lands in the
                // catch below, so its message becomes mError.
                mIsSuccess = verifyDownloadResults( total, isVideo );
                
            }
            
        }
        catch (Exception e)
        {
            // Reached on any failure, from URL parsing to verification, with mIsSuccess still
            // false.
            mError = e.getMessage();
        }
        finally
        {
            // Each close has its own try, so a failing output close still lets the input stream
            // close.
            try
            {
                if (mOutput != null)
                {
                    mOutput.close();
                }
            } catch (Exception ignored)
            { }

            try
            {
                if (mInput != null)
                {
                    mInput.close();
                }
            } catch (Exception ignored)
            { }
        }

        return null;
    }

    /*  This method throws exceptions if sizes don't match or the file is not a valid video */
    private boolean verifyDownloadResults(final long bytesDownloaded, final boolean isVerified )
    {

        // The total must match exactly; for example, 16000 bytes read against 16384 reported
        // throws.
        if ( bytesDownloaded != mLengthOfFileInBytes ) 
        {
            log("verifyDownloadResults(): bad size");
            throw new IllegalArgumentException( "Error: progress was " + Long.toString(bytesDownloaded) + " onPostExecute" );
        }
        else if ( !isVerified )
        {
            log("verifyDownloadResults(): invalid video");
            throw new IllegalStateException("Error: invalid or corrupted video");
 
        }

        return true;
    }

    /**
     * report the download result to the listener
     **/
    @Override
    protected void onPostExecute(Void unused)
    {
        // cancel() is this class's own method, not AsyncTask.cancel(boolean), so the task is never
        // marked cancelled and onPostExecute still runs; it removes the partial file and skips the
        // listener.
        if( mIsCancelled )
        {
            log("onPostExecute(): Download cancelled");
            
            // remove any existing files
            File file = new File(mFilepath);
            if (file.exists())
            {
                file.delete();
            }
            return;
        }
        
        if (mIsSuccess)
        {
            log("onPostExecute(): Download successful");
            // The reported size is the header length, which verification has already matched to
            // the bytes written.
            mListener.onVideoDownloaded(mFilepath, mLengthOfFileInBytes);
        }
        else
        {
            log("onPostExecute(): " + mError);
            mListener.onVideoDownloadError(mError);
        }
    }

    public void cancel()
    {
        mIsCancelled = true;
    }
    
    public static void log( final String text )
    {
    }
}
