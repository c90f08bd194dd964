/*
 * Builds file-transfer requests under OBJECT_FILE. Two factories carry only a server URL and a
 * local path, with no JSON steps; the third is an ordinary batched request asking for an upload
 * URL. The local path travels in targetPath, and createIntent adds it to the intent as
 * EXTRA_TARGET_PATH.
 */
package de.renvino.webweaver.api.requests;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Message;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileRequest extends ApiRequest
{
	/**
	 * Local file for the transfer: the destination for attachment downloads, the source for
	 * uploads. It stays null for the upload-URL request.
	 */
	private String targetPath = null;

	@Override
	String getObject() { return "OBJECT_FILE"; }

	public static FileRequest downloadMessengerAttachment(Message message)
	{
		FileRequest request = new FileRequest();

		String fileName = createMessageFilename(message);
		File file = createMessagePath(WebWeaverApplication.getContext(), fileName);

		// Only the bare file name is stored on the message, not the full path. The message is
		// saved while the request is built, before any download runs.
		message.setLocalFileUrl(fileName);
		message.save();

		request.setAction("ACTION_DOWNLOAD_FILE");
		request.serverUrl = message.getImportSessionFile();
		request.targetPath = file.getPath();

		return request;
	}

	public static FileRequest uploadSessionFile(ApiFile file, String localPath)
	{
		FileRequest request = new FileRequest();
		request.setAction("ACTION_UPLOAD_FILE");
		request.serverUrl = file.getUploadUrl();
		request.targetPath = localPath;
		return request;
	}

	public static FileRequest getFileUploadUrlRequest(String fileName)
	{
		FileRequest request = new FileRequest();
		request.setAction("ACTION_GET_FILE_UPLOAD_URL");
		request.extraString = fileName;
		try
		{
			request.addSetSessionRequest();
			request.addSetFocusRequest("session_files");
			request.addGetFileUploadUrlRequest(fileName);
		}
		catch (JSONException e)
		{
			request.setRequests(new JSONArray());
			e.printStackTrace();
		}
		return request;
	}

	@Override
	protected Intent createIntent(Context context)
	{
		Intent intent = super.createIntent(context);
		// Requests without a local file, such as getFileUploadUrlRequest, produce an intent with
		// no EXTRA_TARGET_PATH.
		if (targetPath != null)
		{
			intent.putExtra("EXTRA_TARGET_PATH", targetPath);
		}
		return intent;
	}

	private void addGetFileUploadUrlRequest(String fileName) throws JSONException
	{
		JSONObject parameters = new JSONObject();
		parameters.put("name", fileName);
		this.addRequest("get_file_upload_url", parameters);
	}

	public static String createMessageFilename(Message message)
	{
		// Strips every character other than ASCII letters, digits, underscore and dot, then
		// prefixes the current time in milliseconds. For example, "my photo (1).jpg" becomes
		// "<millis>_myphoto1.jpg".
		String sanitizedFileName = message.getFileName().replaceAll("[^0-9a-zA-Z_.]","");
		return System.currentTimeMillis() + "_" + sanitizedFileName;
	}

	public static File createMessagePath(Context context, String fileName)
	{
		// Only builds the path under the app's files directory. Constructing a java.io.File does
		// not create the messages directory.
		File dir = new File(context.getFilesDir(), "messages");
		return new File(dir, fileName);
	}
}
