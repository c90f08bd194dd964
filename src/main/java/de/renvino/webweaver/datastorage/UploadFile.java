/*
 * Reads a local file in chunks of up to 512 KiB and returns each chunk as Base64 text, keeping
 * flags for end of file and errors. It also has static helpers that turn an Android content or
 * file Uri into a filesystem path. A caller builds an instance from a path and then calls getData
 * repeatedly until isEofReached is true. Each call moves readDataSize and the shared
 * RandomAccessFile pointer forward, and the file is closed after the last chunk. getError reports
 * an empty file or a failed read. groupLogin, id and fileImported are only stored here for
 * callers.
 */
package de.renvino.webweaver.datastorage;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UploadFile
{
    private static final String DEBUG_TAG = "UploadFile";

    /**
     * Chunk size of 512 * 1024 = 524,288 bytes. Each getData call reads at most this many bytes,
     * and a file no larger than this is read in a single call.
     */
    private static final int BUFFER_SIZE = 512 * 1024;

    /**
     * Opened read-only in the constructor and kept open across getData calls, whose reads advance
     * its file pointer. It is closed once the last chunk has been read.
     */
    private RandomAccessFile file;

    private byte[] fileContent = null;

    private String fileName;
    private String groupLogin;
    private String id;
    /**
     * Byte offset at which the current chunk ends. It grows by BUFFER_SIZE on each getData call
     * for files larger than one chunk and is never reset, so an instance reads its file only once.
     */
    private long readDataSize = 0;

    boolean eofReached;
    boolean fileImported;

    /**
     * Set when the file is empty or when a chunk read fails with an IOException other than
     * EOFException. getError exposes it.
     */
    boolean error = false;

    public UploadFile(String path) throws FileNotFoundException
    {
        Log.d( DEBUG_TAG, "path: " + path );

        // The file is only read. "r" mode throws FileNotFoundException when the path is missing
        // or cannot be opened for reading.
        file = new RandomAccessFile( path, "r" );
        fileName = new File( path ).getName();

        eofReached = false;
        fileImported = false;

        Log.d( DEBUG_TAG, "name: " + fileName );
    }

    public RandomAccessFile getUploadFile()
    {
        return file;
    }

    public String getName()
    {
        return fileName;
    }

    public boolean isEofReached()
    {
        return eofReached;
    }

    public void setEofReached( boolean eofReached )
    {
        this.eofReached = eofReached;
    }

    public boolean isFileImported()
    {
        return fileImported;
    }

    public void setFileImported( boolean fileImported )
    {
        this.fileImported = fileImported;
    }

    /**
     * Returns the next chunk of the file as Base64 text. Keep calling until isEofReached is true;
     * each call continues where the previous one stopped.
     */
    public String getData()
    {
        // Stays 1 if length() throws, so the small-file branch below then asks for a single byte.
        long length = 1;

        try
        {
            length = file.length();

            // An empty file is flagged as an error but still goes through the read below. That
            // read yields an empty chunk and sets eofReached.
            if( length == 0 )
            {
                error = true;
            }

            Log.d( DEBUG_TAG, "length: " + length );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }

        if( length > BUFFER_SIZE )
        {
            Log.d( DEBUG_TAG, "readData from: " + readDataSize );
            // Example with a 1,200,000-byte file: calls one and two end at 524,288 and 1,048,576
            // and read full buffers. Call three ends at 1,572,864, which is 372,864 past the end,
            // so the buffer shrinks to 524,288 - 372,864 = 151,424 bytes, exactly the remaining
            // data.
            readDataSize += BUFFER_SIZE;
            Log.d( DEBUG_TAG, "to: " + readDataSize );

            // The test is strictly greater-than. When the length is an exact multiple of
            // BUFFER_SIZE, the last full chunk leaves eofReached false, and the following call
            // builds a zero-length buffer and ends the file.
            if( readDataSize > length )
            {
                fileContent = new byte[ BUFFER_SIZE - (int) ( readDataSize - length ) ];
                eofReached = true;
            }
            else
                fileContent = new byte[ BUFFER_SIZE ];
        }
        else
        {
            eofReached = true;
            fileContent = new byte[ (int) length ];
        }

        try
        {
            // readFully fills the whole buffer or throws EOFException if the file ends first.
            file.readFully( fileContent );
        }
        catch( EOFException e )
        {
            e.printStackTrace();
            try
            {
                // A file that ends early finishes the upload: the flag stops further calls and the
                // file is closed here.
                eofReached = true;

                file.close();
            }
            catch( IOException e1 )
            {
                e1.printStackTrace();
            }
        }
        catch( IOException e )
        {
            // The chunk was not read; getError() reports it.
            error = true;
            e.printStackTrace();
        }

        // The buffer is encoded even when the read failed, and bytes that were not read stay zero
        // as in any new Java array. Base64.DEFAULT wraps the output with line breaks.
        String result = Base64.encodeToString( fileContent, Base64.DEFAULT );
        // Drops the reference so the buffer of up to 512 KiB is not held between calls.
        fileContent = null;

        if( eofReached )
        {
            Log.d( DEBUG_TAG, "eofReached = true" );

            try
            {
                file.close();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    public String getGroupLogin()
    {
        return groupLogin;
    }

    public void setGroupLogin( String groupLogin )
    {
        this.groupLogin = groupLogin;
    }

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    /**
     * Turns a Uri into a filesystem path, or returns null when the Uri or context is null or no
     * branch can resolve it. On API 19 and later, document Uris are matched by provider authority.
     * Other content Uris are looked up in their _data column, and file Uris return their path
     * directly.
     */
    public static String getPath( final Context context, final Uri uri )
    {

        if( uri == null )
        {
            return null;
        }
        if( context == null )
        {
            return null;
        }

        final boolean hasKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // DocumentProvider
        if( hasKitKat && DocumentsContract.isDocumentUri( context, uri ) )
        {
            // ExternalStorageProvider
            if( isExternalStorageDocument( uri ) )
            {
                final String docId = DocumentsContract.getDocumentId( uri );
                // Document ids here have the form type:relative-path. Only the primary volume is
                // handled, so a document on other storage falls through to the final return null.
                final String[] split = docId.split( ":" );
                final String type = split[ 0 ];

                if( "primary".equalsIgnoreCase( type ) )
                {
                    return Environment.getExternalStorageDirectory() + "/" + split[ 1 ];
                }
            } // DownloadsProvider
            else if( isDownloadsDocument( uri ) )
            {
                Log.d( DEBUG_TAG, "isDownloadsDocument" );
                final String id = DocumentsContract.getDocumentId( uri );
                // The downloads document id is parsed as a number, so a non-numeric id makes
                // Long.valueOf throw NumberFormatException.
                final Uri contentUri = ContentUris.withAppendedId( Uri.parse( "content://downloads/public_downloads" ),
                        Long.valueOf( id ) );

                return getDataColumn( context, contentUri, null, null );
            } // MediaProvider
            else if( isMediaDocument( uri ) )
            {
                final String docId = DocumentsContract.getDocumentId( uri );
                final String[] split = docId.split( ":" );
                final String type = split[ 0 ];

                Log.d( DEBUG_TAG, "isMediaDocument" );

                // Stays null for any media type other than image, video or audio.
                Uri contentUri = null;
                if( "image".equals( type ) )
                {
                    Log.d( DEBUG_TAG, "image" );
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if( "video".equals( type ) )
                {
                    Log.d( DEBUG_TAG, "video" );
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if( "audio".equals( type ) )
                {
                    Log.d( DEBUG_TAG, "audio" );
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // Looks the row up by _id, using the part of the document id after the colon.
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]
                        {
                                split[ 1 ]
                        };

                return getDataColumn( context, contentUri, selection, selectionArgs );
            }
        } // MediaStore (and general)
        else if( "content".equalsIgnoreCase( uri.getScheme() ) )
        {
            Log.d( DEBUG_TAG, "equalsIsIgnoreCase: content" );
            return getDataColumn( context, uri, null, null );
        } // File
        else if( "file".equalsIgnoreCase( uri.getScheme() ) )
        {
            Log.d( DEBUG_TAG, "equalsIsIgnoreCase: file" );
            return uri.getPath();
        }

        return null;
    }

    /**
     * Queries only the _data column and returns the first row's value. It returns null when the
     * query gives no cursor or no rows. The finally block closes the cursor on every path,
     * including the early return and a thrown exception.
     */
    public static String getDataColumn( Context context, Uri uri, String selection, String[] selectionArgs )
    {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try
        {
            cursor = context.getContentResolver().query( uri, projection, selection, selectionArgs, null );
            if( cursor != null && cursor.moveToFirst() )
            {
                return cursor.getString( 0 );
            }
        }
        finally
        {
            if( cursor != null )
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Calling equals on the constant means a Uri with no authority simply does not match, here and
     * in the two checks below.
     */
    public static boolean isExternalStorageDocument( Uri uri )
    {
        return "com.android.externalstorage.documents".equals( uri.getAuthority() );
    }

    public static boolean isDownloadsDocument( Uri uri )
    {
        return "com.android.providers.downloads.documents".equals( uri.getAuthority() );
    }

    public static boolean isMediaDocument( Uri uri )
    {
        return "com.android.providers.media.documents".equals( uri.getAuthority() );
    }

    public boolean getError()
    {
        return error;
    }

    public void setError( boolean error )
    {
        this.error = error;
    }
}
