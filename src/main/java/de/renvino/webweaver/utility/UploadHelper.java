/*
 * Lets the user pick a file from the device picker, the camera or the app's data storage, and then
 * uploads it or exports it. start or selectUploadFile opens a picker, and the chosen result comes
 * back through startToSendFileWithIntent. That method fills the static SharedData list, which
 * handleSendIntent can also fill from share intents. startToSendFiles then walks that list with
 * uploadDataIndex and currentSharedData, checking quota or image size first. continueToSendFile
 * asks the server for an upload URL, and UploadTask streams the file to it, reports the result and
 * moves on to the next entry. Every server reply comes back through the one mApiReceiver, which
 * dispatches on the intent action; spinnerDialog shows progress across these steps.
 */
package de.renvino.webweaver.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Group;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.api.requests.DatastorageRequest;
import de.renvino.webweaver.api.requests.FileRequest;
import de.renvino.webweaver.api.requests.ForumRequest;
import de.renvino.webweaver.datastorage.UploadFile;
import de.renvino.webweaver.dialogs.MoveDataDialog;
import de.renvino.webweaver.dialogs.SpinnerDialog;
import de.renvino.webweaver.interfaces.MoveDataDialogInterface;
import de.renvino.webweaver.interfaces.UploadHelperInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

/**
 * Implementing MoveDataDialogInterface lets the data storage dialog hand the picked entry back to
 * moveDataDialogInterfaceMoveData.
 */
public class UploadHelper implements MoveDataDialogInterface {

    private static final String DEBUG_TAG = "UploadHelper";
    /**
     * Request code for the chooser started in selectUploadFile; the activity result carrying this
     * code holds the chosen content for startToSendFileWithIntent.
     */
    public static final int FILE_CHOSEN = 1246;

    /**
     * Used for dialogs, strings, the content resolver, local broadcasts and as the context of
     * every API request; setActivity replaces it.
     */
    private Activity mActivity;

    private MoveDataDialog moveToDialog = null;
    /**
     * The entry being sent right now; UploadTask, checkUploadSize and the receiver all read it
     * rather than taking it as an argument.
     */
    private SharedData currentSharedData;
    /**
     * The result of the last upload URL or export reply, handed out by getSendFile; null before
     * any reply.
     */
    private ApiFile sendFile = null;

    private String folderId;
    /**
     * When set, startToSendFiles checks the group's free quota before uploading instead of running
     * the messenger checks.
     */
    private String groupLogin;
    /**
     * "messenger" turns on the image scaling and the 2,000,000 byte limit; in getQuota, "forum"
     * picks the forum quota request and any other value picks the data storage one.
     */
    private String relatedObject;

    /**
     * Null whenever no dialog is shown; showSpinner builds one only while this is null, so
     * repeated calls reuse the open dialog.
     */
    public SpinnerDialog spinnerDialog = null;
    /**
     * A string resource id; 0 means showSpinner falls back to the default sending title.
     */
    private int waitDialogTitle = 0;
    /**
     * Index of the next SharedData entry to send, so after sending entry k it holds k + 1.
     */
    private int uploadDataIndex = 0;
    /**
     * Camera output target from selectUploadFile, used when the result intent names no uri.
     */
    private Uri cameraUri = null;
    /**
     * Receives the upload, failure, abort and export callbacks; every call into it is guarded by a
     * null check.
     */
    public UploadHelperInterface uploadHelperInterface;
    /**
     * Kept so the spinner's cancel button can stop the running upload.
     */
    private UploadTask uploadTask;



    /**
     * The title is a string resource id for the wait dialog.
     */
    public UploadHelper(Activity activity, int title) {
        this.mActivity = activity;
        this.waitDialogTitle = title;
    }

    public UploadHelper(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Offers three choices: pick from the device, pick from data storage, or cancel.
     */
    public void start() {

        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle(mActivity.getString(R.string.activity_messenger_senddialog_title));
        alert.setMessage(mActivity.getString(R.string.activity_messenger_senddialog_message));

        alert.setPositiveButton(mActivity.getString(R.string.activity_messenger_senddialog_device), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                selectUploadFile();
            }
        });

        alert.setNegativeButton(mActivity.getString(R.string.activity_messenger_senddialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.setNeutralButton(mActivity.getString(R.string.activity_messenger_senddialog_datastorage), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                selectDataStorageFile();
            }
        });

        alert.show();

    }

    /**
     * Opens the dialog in selection mode rather than move mode; because this object is set as its
     * interface, the pick returns to moveDataDialogInterfaceMoveData.
     */
    public void selectDataStorageFile() {

        moveToDialog = new MoveDataDialog(mActivity);
        moveToDialog.setIsMoveDialog(false);
        moveToDialog.setTitle(R.string.activity_forum_detail_select_file);
        moveToDialog.setNegativeButton(mActivity.getString(R.string.ALERT_VIEW_CANCEL));
        moveToDialog.setContent();
        moveToDialog.moveDataDialogInterface = this;
        moveToDialog.show();

    }

    /**
     * Builds a chooser over any openable content and adds a camera capture as an extra first
     * choice.
     */
    public void selectUploadFile() {

        Intent contentSelectionIntent = new Intent();
        contentSelectionIntent.setAction(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");


        String chooserTitle = mActivity.getString(R.string.activity_messenger_chooser_device_attachment);

        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photo = null;

        // The camera writes to a fixed temp path; deleting any earlier file there means a file
        // found at that path afterwards comes from this capture.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        photo = new File(dir, "image.jpg");
        if (photo.exists()) {
            photo.delete();
        }

        // The uri is kept in cameraUri so startToSendFileWithIntent can fall back to it.
        cameraUri = FileProvider.getUriForFile(mActivity, "de.renvino.webweavervhscloud.provider", photo);

        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, chooserTitle);
        // EXTRA_INITIAL_INTENTS puts the camera intent beside the content apps in the same
        // chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {intentCamera});

        // When no app can handle the chooser, a dialog tells the user instead of the exception
        // ending the flow.
        try {
            mActivity.startActivityForResult(chooserIntent, FILE_CHOSEN);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setTitle(R.string.info_no_activity);
            alert.show();
        }

    }

    public void showSpinner() {
        showSpinner(true);
    }

    /**
     * The cancel listener cancels the task and reports an abort only while an interface is set;
     * showProgress switches the dialog to a 0–100 bar that UploadTask fills with percentages.
     */
    public void showSpinner(boolean showProgress) {

        if (spinnerDialog == null) {
            if (waitDialogTitle == 0) {
                waitDialogTitle = R.string.progress_sending_file;
            }
            spinnerDialog = new SpinnerDialog(mActivity,mActivity.getString(waitDialogTitle),"");
            spinnerDialog.setCancelListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (uploadHelperInterface != null) {
                        if (uploadTask != null) {
                            uploadTask.cancel(true);
                        }
                        uploadHelperInterface.uploadHelperAborted();
                    }

                }
            });
            if (showProgress) {
                spinnerDialog.getProgressDialog().setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                spinnerDialog.getProgressDialog().setProgress(0);
                spinnerDialog.getProgressDialog().setMax(100);
                spinnerDialog.getProgressDialog().setIndeterminate(false);
            }
            spinnerDialog.showDialog();
        }

    }

    /**
     * Clearing the field lets the next showSpinner build a fresh dialog.
     */
    public void hideSpinner() {
        if (spinnerDialog != null) {
            spinnerDialog.dismissDialog();
            spinnerDialog = null;
        }
    }


    /**
     * Finds the uri in this order: the intent's data, then a "data" extra that is a Bitmap or a
     * Uri, then the fixed camera temp file when the intent is null, and finally cameraUri. Any
     * exception ends in cancelUpload.
     */
    public void startToSendFileWithIntent(Intent data) {
        try {

            Uri result = null;

            File dir = null;
            File photo = null;

            if (data != null) {
                result = data.getData();

                if (result == null) {
                    Bundle extras = data.getExtras();
                    if (extras != null && extras.containsKey("data")) {
                        Object obj = extras.get("data");
                        // An exact class check, so only a plain Bitmap or Uri extra is taken.
                        if (obj.getClass().equals(Bitmap.class)) {
                            Bitmap bmp = (Bitmap) obj;

                            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }

                            // A bitmap extra is saved as a JPEG at quality 90 in Pictures, named
                            // after the current time in seconds, so that it can be sent as a file
                            // uri.
                            photo = new File(dir, "camera_" + System.currentTimeMillis() / 1000 + ".jpg");

                            FileOutputStream fOut = new FileOutputStream(photo);

                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                            fOut.flush();
                            fOut.close();

                            result = Uri.fromFile(photo);
                        } else if (obj.getClass().equals(Uri.class)) {
                            result = (Uri) obj;
                        }
                    }
                }

            } else {
                // With no result intent, the camera wrote to the fixed temp file from
                // selectUploadFile.
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "temp");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                photo = new File(dir, "image.jpg");

                result = Uri.fromFile(photo);

            }

            if (result == null && cameraUri != null) {
                result = cameraUri;
            }

            if (result == null) {
                Log.d("UploadHelper", "uri ist null");
                cancelUpload();
            } else {

                // The shared list is replaced by this single entry, which is sent from its start.
                SharedData.setSharedDataList(new ArrayList<SharedData>());
                uploadDataIndex = 0;

                SharedData sharedData = new SharedData(result);

                // Without a name from the uri, getMimeType decides: it returns null only for an
                // extension the platform map does not know, which gives "image.jpg"; otherwise the
                // last path segment becomes the name.
                if (FileUtility.loadFileName(mActivity, sharedData)) {
                    Log.i(DEBUG_TAG, "received file: " + sharedData.getFileName());
                    Log.i(DEBUG_TAG, "uri: " + sharedData.getFileUri());
                } else {
                    Log.i(DEBUG_TAG, "received url: " + sharedData.getFileUri().getPath());
                    String mimeType = getMimeType(sharedData.getFileUri().getPath());
                    if (mimeType == null) {
                        sharedData.setFileName("image.jpg");
                    } else {
                        sharedData.setFileName(sharedData.getFileUri().getLastPathSegment());
                    }
                }
                SharedData.getSharedDataList().add(sharedData);

                startToSendFiles();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("UploadHelper", "exception");
            cancelUpload();
        }
    }


    /**
     * Shows the not-local toast and closes the spinner; no interface callback is made here.
     */
    public void cancelUpload() {

        Toast.makeText(mActivity, R.string.dialog_file_not_local, Toast.LENGTH_LONG).show();

        hideSpinner();

    }

    /**
     * Takes the entry at uploadDataIndex and either checks quota first (group upload) or runs the
     * messenger checks, which may stop the send with a toast.
     */
    public void startToSendFiles() {

        // The index moves forward before the send so that onPostExecute can compare it with the
        // list size. The list must have an entry at this index. In this class the index is only
        // set at construction, when a chosen file replaces the list, and here.
        currentSharedData = SharedData.getSharedDataList().get(uploadDataIndex);
        uploadDataIndex++;

        // The group path resumes in checkUploadSize once the quota reply arrives.
        if (groupLogin != null) {
            showSpinner();
            getQuota();
        } else {

            Uri uri = currentSharedData.getFileUri();
            Boolean showFileTooLarge = false;

            // The resolver's type is tried first; a plain file uri often has none, so the path's
            // extension comes next.
            if (relatedObject.equals("messenger")) {
                String mimeType = mActivity.getContentResolver().getType(uri);
                if (mimeType == null) {
                    mimeType = getMimeType(uri.getPath());
                }

                if (mimeType == null) {

                    Toast.makeText(mActivity, R.string.messenger_uploadfile_mimetype_notfound, Toast.LENGTH_LONG).show();
                    hideSpinner();
                    return;

                } else {

                    // Only images are scaled and size-checked; other types go straight to
                    // continueToSendFile.
                    if (mimeType.startsWith("image")) {
                        scaleImageDown(currentSharedData);
                        // The file that will be sent: the rescaled copy when scaleImageDown wrote
                        // one, otherwise the chosen file. A uri that is no local file is measured
                        // through the content resolver.
                        File file = new File(currentSharedData.getFileUri().getPath());

                        if(file.exists() == false){
                            Log.d("UploadHelper", "file does not exist");
                        }

                        // The limit is 2,000,000 bytes; a size the resolver reports as -1 passes
                        // this check.
                        if(getFileSize(mActivity, file, currentSharedData.getFileUri()) > (2000 * 1000)){
                            showFileTooLarge = true;
                        }
                    }
                }
            }

            if (showFileTooLarge == false) {

                continueToSendFile();

            } else {

                Toast.makeText(mActivity, mActivity.getString(R.string.upload_helper_file_size_error_messenger), Toast.LENGTH_LONG).show();
                hideSpinner();

            }
        }

    }


    /**
     * Reads only the bounds first, so no pixels are decoded. When either side exceeds 1200, it
     * reads the EXIF rotation, decodes a subsampled copy, scales it to fit 1200 on its longer
     * side, rotates it and writes it to the app's files folder. The entry's uri is then pointed at
     * that copy. An IOException leaves the entry unchanged.
     */
    public void scaleImageDown(SharedData sharedData) {

        try {

            InputStream in = new BufferedInputStream(mActivity.getContentResolver().openInputStream(sharedData.getFileUri()));

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass used up this stream, so a new one is opened for the real decode.
            in.close();

            int dimensionCheckWidth = 1200;

            int orientation = 0;
            int scrAvaildHeight = options.outHeight;
            int scrAvaildWidth = options.outWidth;


            // For 4000 x 3000 the ratios are 3.33 and 2.5; scrRatio is 3.33, inSampleSize is 3,
            // and the target is 1200 wide and 900 high.
            if (scrAvaildHeight > dimensionCheckWidth || scrAvaildWidth > dimensionCheckWidth) {

                Log.d("UploadHelper", "######file resized due to size");

                ExifInterface ei;
                File file = new File(currentSharedData.getFileUri().getPath());
                // A local file is read by path; any other uri is read through the resolver.
                if (file.exists()) {
                    ei = new ExifInterface(sharedData.getFileUri().getPath());
                } else {
                    InputStream inputStream = mActivity.getContentResolver().openInputStream(currentSharedData.getFileUri());
                    ei = new ExifInterface(inputStream);
                }

                // Only the 90, 180 and 270 degree tags set a rotation; every other tag leaves 0.
                int orig = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orig) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                }

                in = new BufferedInputStream(mActivity.getContentResolver().openInputStream(sharedData.getFileUri()));

                float scrRatioWidth = scrAvaildWidth / (float) dimensionCheckWidth;
                float scrRatioHeight = scrAvaildHeight / (float) dimensionCheckWidth;
                float scrRatio = Math.max(scrRatioHeight, scrRatioWidth);
                // The cast truncates, so a ratio below 2, such as 1.5 for an 1800-pixel side,
                // gives 1 and the full image is decoded.
                int inSampleSize = (int) scrRatio;
                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                Bitmap srcScaledBitmap = BitmapFactory.decodeStream(in, null, options);
                // If the decode fails, nothing is written and the original uri stays.
                if (srcScaledBitmap != null) {
                    // The targets come from the original size, so the final size does not depend
                    // on how much the decoder subsampled.
                    float resizeHeight = scrAvaildHeight / scrRatio;
                    float resizeWidth = scrAvaildWidth / scrRatio;
                    Bitmap bitmapPreview = getResizedBitmap(srcScaledBitmap, (int) resizeHeight, (int) resizeWidth, orientation);

                    if (sharedData.getFileName() == null || "".equals(sharedData.getFileName())) {
                        sharedData.setFileName("image.jpg");
                    }
                    // fileInDirectory keeps only the last name segment, so a copy cannot land
                    // outside the files folder.
                    File f = fileInDirectory(mActivity.getFilesDir(), sharedData.getFileName());

                    FileOutputStream fOut = new FileOutputStream(f);

                    // The format follows the name's suffix: a name ending in png stays PNG,
                    // everything else becomes JPEG, both at quality 60.
                    if (sharedData.getFileName().toLowerCase().endsWith("png")) {
                        bitmapPreview.compress(Bitmap.CompressFormat.PNG, 60, fOut);
                    } else {
                        bitmapPreview.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                    }
                    fOut.flush();
                    fOut.close();
                    // From here on, the size check and the upload read the rescaled copy.
                    sharedData.setFileUri(Uri.fromFile(f));
                }
            }


        }

        catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Asks the media store for the orientation column; it returns 0 when there is no cursor, not
     * exactly one row, or no column.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (cursor == null) {
            return 0;
        }

        if (cursor.getCount() != 1 || cursor.getColumnCount() == 0) {
            cursor.close();
            return 0;
        }

        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

    /**
     * Rotates first and then scales each axis by the target size over the bitmap's own size. In
     * scaleImageDown both targets come from one ratio, so the two factors are equal.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth, int orientation) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = newWidth / (float) width;
        float scaleHeight = newHeight / (float) height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();

        if (orientation != 0) {
            matrix.preRotate(orientation);
        }

        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * Both quota actions are registered before the request starts, so the reply broadcast finds
     * the receiver; a forum target asks for forum quota, anything else for data storage quota.
     */
    public void getQuota() {

        IntentFilter intentFilter = new IntentFilter("ACTION_GET_QUOTA_FORUM");
        intentFilter.addAction("ACTION_GET_QUOTA_DATASTORAGE");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mApiReceiver, intentFilter);

        if (relatedObject.equals("forum")) {
            ForumRequest.getQuotaRequest(groupLogin).start(mActivity);
        } else {
            DatastorageRequest.getQuotaRequest(groupLogin).start(mActivity);
        }

    }

    /**
     * The upload goes ahead only when free quota is strictly greater than the file's length. A uri
     * that is no local file has length 0 here, so it passes whenever any quota is free. With no
     * current entry, the failure is reported straight away.
     */
    public void checkUploadSize(long quota) {

        if (currentSharedData == null) {
            if (uploadHelperInterface != null) {
                uploadHelperInterface.uploadHelperFileFailed(null);
            }
            return;
        }

        File file = new File(currentSharedData.getFileUri().getPath());
        if (quota > file.length()) {
            continueToSendFile();
        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.upload_helper_file_size_error), Toast.LENGTH_LONG).show();
            if (uploadHelperInterface != null) {
                uploadHelperInterface.uploadHelperFileFailed(null);
            }
            hideSpinner();
        }

    }

    /**
     * Registers for the upload URL reply before the request starts; the receiver then starts
     * UploadTask.
     */
    public void continueToSendFile() {

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mApiReceiver, new IntentFilter("ACTION_GET_FILE_UPLOAD_URL"));
        FileRequest.getFileUploadUrlRequest(currentSharedData.getFileName()).start(mActivity);

    }

    /**
     * The dialog calls this with the picked entry. Messenger picks over 2,000,000 bytes are
     * aborted; all others are exported, and the reply goes to exportIdReceived.
     */
    @Override
    public void moveDataDialogInterfaceMoveData(StorageEntry sourceEntry, StorageEntry targetEntry, String targetGroupLogin) {

        // No progress bar here, because an export sends no bytes from the device.
        showSpinner(false);

        if (relatedObject.equals("messenger")) {
            if (targetEntry.getSize() > 2000000) {
                Toast.makeText(mActivity, mActivity.getString(R.string.upload_helper_file_size_error_messenger), Toast.LENGTH_LONG).show();
                if (uploadHelperInterface != null) {
                    uploadHelperInterface.uploadHelperAborted();
                }
                hideSpinner();
                return;
            }
        }

        DatastorageRequest.exportSessionFileRequest(targetEntry.getServerId(), targetGroupLogin).start(mActivity);
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mApiReceiver, new IntentFilter("ACTION_DATASTORAGE_EXPORT_SESSION_FILE"));

    }

    /**
     * A data storage pick ends here: the exported file is reported and nothing is uploaded.
     */
    public void exportIdReceived(ApiFile apiFile) {

        sendFile = apiFile;

        if (uploadHelperInterface != null) {
            uploadHelperInterface.uploadHelperExportIdReceived(sendFile);
        }

        hideSpinner();

    }

    public static String getMimeType(String url) {

        String type = "image/*";

        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        Log.i(DEBUG_TAG, "extension:" + ext);

        if (ext == null || ext == "") {

            if (url == null) {
                return type;
            }

            int doti = url.lastIndexOf(".") + 1;
            if (doti >= url.length()) {
                return type;
            }

            ext = url.substring(doti);
            Log.i(DEBUG_TAG, "extension:" + ext);
        }

        type = getMimeForExtension(ext);
        return type;
    }


    public static String getMimeForExtension(String extension) {

        String type = "image/*";

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
            Log.i(DEBUG_TAG, "type:" + type);
        }

        return type;
    }

    /**
     * ACTION_SEND replaces the list with one entry, taken from parsed EXTRA_TEXT for text/plain or
     * from EXTRA_STREAM otherwise. ACTION_SEND_MULTIPLE keeps only the uris that sharedUri allows.
     * The copy then starts on a background thread, so this returns before the copies exist.
     */
    public static void handleSendIntent(Intent intent, final Context context) {

        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            SharedData.setSharedDataList(new ArrayList<SharedData>());
            if (intent.getType().equals("text/plain") && intent.hasExtra(Intent.EXTRA_TEXT)) {
                SharedData sharedData = new SharedData(sharedUri(context, Uri.parse(intent.getStringExtra(Intent.EXTRA_TEXT))));
                SharedData.getSharedDataList().add(sharedData);
            } else {
                // A single send keeps its entry even when sharedUri gives null;
                // copyReceivedFilesToLocal skips entries without a uri.
                SharedData sharedData = new SharedData(sharedUri(context, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)));
                SharedData.getSharedDataList().add(sharedData);
            }
        } else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            SharedData.setSharedDataList(new ArrayList<SharedData>());
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (int i = 0; i < imageUris.size(); i++) {
                if (sharedUri(context, imageUris.get(i)) != null) {
                    SharedData sharedData = new SharedData(imageUris.get(i));
                    SharedData.getSharedDataList().add(sharedData);
                }
            }
        }


        copyReceivedFilesToLocal(context);

    }


    /**
     * The shared uri, or null when its path lies in the app's own data folder: no other app can
     * hand in such a file, and it must not leave the device. A null entry is dropped as not local.
     */
    private static Uri sharedUri(Context context, Uri uri) {
        try {
            // The separator is appended so a sibling folder sharing the prefix does not match:
            // with dataDir "/data/x", the path "/data/xy/f" is not caught by "/data/x/".
            if (uri != null && uri.getPath() != null && new File(uri.getPath()).getCanonicalPath()
                    .startsWith(new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            // A path that cannot be resolved is treated like one inside the data folder.
            return null;
        }
        return uri;
    }

    /**
     * The size of what is sent: a local file's length, else the size the content resolver reports
     * for the uri, or -1 when that is not known.
     */
    public static long getFileSize(Context context, File file, Uri uri) {
        // A content uri's path is no real file, so it falls through to the resolver.
        if (file.exists()) {
            return file.length();
        }
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            return descriptor.getStatSize();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * On its own thread, it empties the "upload" folder and then copies each entry that has a uri
     * into it, pointing the entry's uri at its copy. An entry without a resolvable name becomes
     * "image" plus its index plus ".jpg", so the third entry is image2.jpg.
     */
    private static void copyReceivedFilesToLocal(final Context context) {

        Thread mThread = new Thread(new Runnable() {
            public void run() {

                File dir = new File(context.getFilesDir(), "upload");
                dir.mkdirs();

                File[] files = dir.listFiles();
                for (File file: files) {
                    file.delete();
                }

                for (int i=0;i<SharedData.getSharedDataList().size();i++) {
                    SharedData sharedData = SharedData.getSharedDataList().get(i);
                    if (sharedData.getFileUri() != null) {
                        Log.i("SHARED", sharedData.getFileUri().getPath());
                        if (FileUtility.loadFileName(context, sharedData)) {
                            Log.i("SHARED", sharedData.getFileName());
                        } else {
                            sharedData.setFileName("image" + i + ".jpg");
                        }
                        try {
                            File file = new File(sharedData.getFileUri().getPath());
                            InputStream is;
                            if (file.exists() == false) {
                                is = context.getContentResolver().openInputStream(sharedData.getFileUri());
                            } else {
                                is = new FileInputStream(file);
                            }
                            File outFile = fileInDirectory(dir, sharedData.getFileName());
                            FileUtility.copyFile(is,outFile);
                            sharedData.setFileUri(Uri.fromFile(outFile));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
        mThread.start();

    }

    /**
     * Later dialogs, requests and receiver registrations use the new activity.
     */
    public void setActivity(Activity fromActivity) {
        this.mActivity = fromActivity;
    }

    /**
     * Keeps only the name's last segment ("../a/b.jpg" becomes "b.jpg"). It then requires the
     * canonical parent to be the canonical folder, so a name of ".." or a link leading elsewhere
     * is refused. Refusals throw FileNotFoundException, which callers already handle.
     */
    private static File fileInDirectory(File dir, String name) throws FileNotFoundException {
        File file = new File(dir, new File(name).getName());
        File parent;
        File base;
        try {
            parent = file.getCanonicalFile().getParentFile();
            base = dir.getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException(name);
        }
        if (parent == null || !parent.equals(base)) {
            throw new FileNotFoundException(name);
        }
        return file;
    }

    /**
     * Streams currentSharedData to the upload URL; the execute argument is not read.
     */
    private class UploadTask extends AsyncTask<String, Integer, String> {

        private File localFile;
        private String uploadUrl;
        /**
         * Set to true only on a 2xx response; any exception, a missing stream or a cancel leaves
         * it false.
         */
        private Boolean success = false;

        public void setUploadUrl(String url) {
            uploadUrl = url;
        }

        /**
         * The receiver calls showSpinner just before execute, so the dialog exists here.
         */
        @Override
        protected void onPreExecute() {
            spinnerDialog.getProgressDialog().setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            spinnerDialog.getProgressDialog().setProgress(0);
            spinnerDialog.getProgressDialog().setIndeterminate(false);
        }

        @Override
        protected String doInBackground(String... params) {

            InputStream is = null;

            try {

                File file = new File(currentSharedData.getFileUri().getPath());
                Log.i(DEBUG_TAG, currentSharedData.getFileName());

                // A non-file uri is opened through the resolver; if that fails, from KitKat on
                // UploadFile.getPath is tried as a real file path.
                if (file.exists() == false) {
                    try {
                        is = mActivity.getContentResolver().openInputStream(currentSharedData.getFileUri());
                    } catch (FileNotFoundException fileNotFoundException) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            String realPath = UploadFile.getPath(mActivity,currentSharedData.getFileUri());
                            if (realPath != null) {
                                file = new File(realPath);
                                if (file.exists()) {
                                    is = new FileInputStream(file);
                                }
                            }
                        }
                    }
                    Log.i(DEBUG_TAG, "file does not exist - " + currentSharedData.getFileUri().getPath());
                } else {
                    Log.i(DEBUG_TAG, "file exists");
                    is = new FileInputStream(file);
                }

                // With no stream, nothing is sent and onPostExecute reports a failure.
                if (is != null) {

                    Log.i(DEBUG_TAG, "upload url: " + uploadUrl);

                    URL url = new URL(uploadUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);

                    // The file's size, or the size the content resolver reports for the uri, fixes
                    // the streamed length, and the loop must write exactly that many bytes; a
                    // stream's available() counts only what it can give without blocking. A size
                    // the resolver does not know (-1) is sent in chunks. Progress is a percentage
                    // of it: 512 of 2048 bytes gives 25.
                    long fileLength = getFileSize(mActivity, file, currentSharedData.getFileUri());

                    if (fileLength < 0) {
                        urlConnection.setChunkedStreamingMode(0);
                    } else {
                        urlConnection.setFixedLengthStreamingMode(fileLength);
                    }
                    urlConnection.setUseCaches(false);

                    BufferedOutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());

                    byte[] buffer = new byte[1024];
                    int sumCount = 0;
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        sumCount += len;
                        int progressValue = (int) ((sumCount / (float) fileLength) * 100);
                        publishProgress(progressValue);
                        outputStream.write(buffer, 0, len);
                        outputStream.flush();

                        // Cancellation is checked after every chunk; on cancel the connection is
                        // dropped and no response is read.
                        if (isCancelled() == true) {
                            urlConnection.disconnect();
                            Log.i(DEBUG_TAG, "upload cancelled");
                            break;
                        }

                    }

                    is.close();

                    if (isCancelled() == false) {
                        outputStream.close();
                        Log.i(DEBUG_TAG, "after Flush");
                        // Only a 2xx answer counts as uploaded; an error status is a failure.
                        int responseCode = urlConnection.getResponseCode();
                        success = responseCode / 100 == 2;
                        Log.i(DEBUG_TAG, "Ergebnis der Übertragung: " + responseCode);
                        urlConnection.disconnect();
                    }
                }

            } catch (SSLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Runs on the UI thread with the percentages from the loop.
         */
        protected void onProgressUpdate(Integer... progress) {
            spinnerDialog.getProgressDialog().setProgress(progress[0]);
        }


        /**
         * AsyncTask skips this after a cancel, so an aborted upload is reported only by the
         * spinner's cancel listener. With three entries, the index reaches 3 after the third send,
         * which finishes the run; otherwise the next entry starts.
         */
        protected void onPostExecute(String filePath) {

            Boolean sendFinished = false;

            if (uploadDataIndex >= SharedData.getSharedDataList().size()) {
                sendFinished = true;
            }

            if (uploadHelperInterface != null) {
                // The File is built from the name alone, with no folder.
                File localFile = new File(currentSharedData.getFileName());
                if (success == true) {
                    uploadHelperInterface.uploadHelperFileUploaded(localFile, currentSharedData.getFileUri(), sendFinished);
                } else {
                    uploadHelperInterface.uploadHelperFileFailed(localFile);
                }
            }

            if (sendFinished == true) {
                hideSpinner();
            } else {
                startToSendFiles();
            }
        }

    }

    /**
     * One receiver serves every request. It unregisters itself on the first reply, so each request
     * registers it again before starting.
     */
    ApiReceiver mApiReceiver = new ApiReceiver() {

        @Override
        public void onSuccess(Intent returnIntent) {

            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this);

            if ("ACTION_GET_FILE_UPLOAD_URL".equals(returnIntent.getAction())) {

                String serverId = returnIntent.getStringExtra("EXTRA_STRING_VAR");
                String uploadUrl = returnIntent.getStringExtra("EXTRA_TARGET_URL");

                // sendFile describes the pending upload, with its name, URL and server id, before
                // any bytes are sent.
                sendFile = new ApiFile();
                sendFile.setName(currentSharedData.getFileName());
                sendFile.setUploadUrl(uploadUrl);
                sendFile.setServerId(serverId);

                // Has no effect when a spinner is already open, and makes sure onPreExecute finds
                // a dialog.
                showSpinner();

                uploadTask = new UploadTask();
                uploadTask.setUploadUrl(uploadUrl);
                uploadTask.execute(currentSharedData.getFileUri().getPath());

            } else if ("ACTION_GET_QUOTA_FORUM".equals(returnIntent.getAction())
                || "ACTION_GET_QUOTA_DATASTORAGE".equals(returnIntent.getAction())) {

                ArrayList<Group> groups = returnIntent.getParcelableArrayListExtra("EXTRA_RESPONSE_PARCEL");

                // Free quota comes from the first group, with forum quota taking priority over
                // storage quota; with no group or no quota it stays 0, and checkUploadSize then
                // refuses the file.
                long quota = 0;
                if (groups.size() > 0) {
                    if (groups.get(0).getForumQuota() != null) {
                        quota = groups.get(0).getForumQuota().getFree();
                    } else if (groups.get(0).getQuota() != null) {
                        quota = groups.get(0).getQuota().getFree();
                    }
                }
                checkUploadSize(quota);

            } else if ("ACTION_DATASTORAGE_EXPORT_SESSION_FILE".equals(returnIntent.getAction())) {

                ApiFile apiFile = returnIntent.getParcelableExtra("EXTRA_RESPONSE_PARCEL");
                // Only a present file is reported.
                if (apiFile != null) {
                    exportIdReceived(apiFile);
                }

            }

        }

        // Closes the spinner and reports the failure with no file.
        @Override
        public void onFailed(Intent returnIntent) {

            hideSpinner();

            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this);

            if (uploadHelperInterface != null) {
                uploadHelperInterface.uploadHelperFileFailed(null);
            }

        }

        @Override
        public void onAnyResult(Intent intent) {

        }

    };

    /**
     * The last upload or export result; null until a reply has arrived.
     */
    public ApiFile getSendFile() {
        return sendFile;
    }

    public String getFolderId() {
        return folderId;
    }
    /**
     * Only stored and returned here.
     */
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getGroupLogin() {
        return groupLogin;
    }

    public void setGroupLogin(String groupLogin) {
        this.groupLogin = groupLogin;
    }

    public void setWaitDialogTitle(int waitDialogTitle) {
        this.waitDialogTitle = waitDialogTitle;
    }

    public String getRelatedObject() {
        return relatedObject;
    }
    /**
     * Must be set before startToSendFiles, getQuota or a data storage pick, since those compare it
     * by calling equals on it.
     */
    public void setRelatedObject(String relatedObject) {
        this.relatedObject = relatedObject;
    }

}
