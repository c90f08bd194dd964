/*
 * Looks up a MIME type from the file extension using the platform MimeTypeMap.
 */
package de.renvino.webweaver.utility;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeFinder {

    public String getType(String input) {
        MimeTypeMap singleton = MimeTypeMap.getSingleton();

        // E.g. "Report.PDF" gives "pdf"; with no dot, the whole lowercased string is used.
        String extension = input.toLowerCase(Locale.ROOT).substring(input.lastIndexOf(".")+1);

        return singleton.getMimeTypeFromExtension(extension);
    }
}
