/*
 * Static helpers shared across the app, none keeping state. They tint the compound drawable of a
 * button or label with a color resource, map a file name to a drawable resource id and format Unix
 * seconds as dd.MM.yyyy HH:mm. They also measure screen width with per-model corrections when
 * isKindle is true, convert between dp and px, form-encode ContentValues and collect a stream's
 * lines. The tint setters all go through tintedDrawable and then put the result back as the only
 * compound drawable.
 */
package de.renvino.webweaver.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import de.renvino.webweaver.R;
import de.renvino.webweaver.StartAppActivity;
import de.renvino.webweaver.WebWeaverApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/*
 * Diese Klasse verein sämtlicher Methoden zusammen, die in der gesamten App benutzt werden können.
 * */
public class Utility {

    private final static String DEBUG_TAG = "Utility";

    public static void setTopMenuButton(Button menuButton) {
        int farbe = menuButton.getContext().getResources().getColor(R.color.colorMenuItem);
        // Index 1 of getCompoundDrawables is the top drawable (order left, top, right, bottom);
        // setting it back with nulls removes any other compound drawables.
        Drawable d = tintedDrawable(menuButton.getCompoundDrawables()[1], farbe);
        menuButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    }

    public static void setTopActionButton(Button actionButton) {
        int farbe = actionButton.getContext().getResources().getColor(R.color.colorPrimary);
        Drawable d = tintedDrawable(actionButton.getCompoundDrawables()[1], farbe);
        actionButton.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
    }

    public static void setLeftMenuButton(TextView menuButton) {
        int farbe = menuButton.getContext().getResources().getColor(R.color.colorMenuItem);
        // Index 0 is the left drawable, so the left-side setters read and replace that one.
        Drawable d = tintedDrawable(menuButton.getCompoundDrawables()[0], farbe);
        menuButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    public static void setLeftBreadcrumbButton(TextView breadcrumbLabel) {
        int farbe = breadcrumbLabel.getContext().getResources().getColor(R.color.colorPrimary);
        Drawable d = tintedDrawable(breadcrumbLabel.getCompoundDrawables()[0], farbe);
        breadcrumbLabel.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    public static void setLeftRadioButton(CompoundButton compoundButton, int colorId) {
        int farbe = compoundButton.getContext().getResources().getColor(colorId);
        Drawable d = tintedDrawable(compoundButton.getCompoundDrawables()[0], farbe);
        compoundButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }

    public static Drawable tintedDrawable(Drawable drawable, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable); // Drable-Wurzel holen
        DrawableCompat.setTint(wrappedDrawable, color);
        // SRC_IN keeps the drawable's shape and alpha but replaces its colors with the tint, so
        // the icon appears in a single color.
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN); // hier mergen die Farben
        return wrappedDrawable;
    }

    public static int getResourceFromFileName(String fileName) {
        if(fileName.contains("/"))
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        // Example: "img/Logo.Big+2.png" becomes "logo_big_2". The path and last extension are
        // dropped, letters are lowercased, and the remaining dots and plus signs become
        // underscores; a result starting with "a1b" then loses those three characters.
        String result = (fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName).toLowerCase(Locale.getDefault()).replace(".", "_").replace("+", "_");
        if(result.startsWith("a1b"))
            result = result.substring(3);
        // getIdentifier returns 0 when no drawable has that name.
        return WebWeaverApplication.getContext().getResources().getIdentifier(result, "drawable", WebWeaverApplication.getContext().getPackageName());
    }

    public static CharSequence changeFormatOfDate(String dateStr) { // Datum von Unix für die Anzeige formatieren
        if(!dateStr.isEmpty()) {
            // Integer.parseInt limits the value to int seconds and throws NumberFormatException on
            // non-numeric text; widening to long before multiplying by 1000 avoids int overflow.
            // Example: "86400" is one day after the epoch, shown as 02.01.1970 00:00 in a UTC time
            // zone.
            int intDate = Integer.parseInt(dateStr);
            long milli = (long) (intDate) * 1000;

            Date date = new Date(milli);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            return sdf.format(date);
        } else
            return null;
    }
    public static String changeFormatOfDate(long dateInt) { // Datum von Unix für die Anzeige formatieren
            // Unlike the String overload, this has no empty case and always returns a formatted
            // date.
            long milli = dateInt * 1000;

            Date date = new Date(milli);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            return sdf.format(date);
        }


    /**
     * Ruft die Breite des Displays in Pixeln ab.
     */
    public static int getScreenWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // When isKindle is true and the screen is in landscape, a fixed number of pixels per model
        // is subtracted from the reported width, and 9 for any other such model; in portrait the
        // reported width is used as is.
        if(Utility.isKindle()) {
            if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) { // Im Querformat je nach Kindle-Modell Breite korrigieren
                if (Build.MODEL.equals("Kindle Fire") || Build.MODEL.equals("KFOT")) {
                    width = width - 60;
                } else if (Build.MODEL.equals("KFTT")) {
                    width = width - 78;
                } else if (Build.MODEL.equals("KFJWA") || Build.MODEL.equals("KFJWI")) {
                    width = width - 90;
                } else if (Build.MODEL.equals("KFSOWI")) {
                    width = width - 78;
                } else if (Build.MODEL.equals("KFTHWA") || Build.MODEL.equals("KFTHWI")) {
                    width = width - 117;
                } else if (Build.MODEL.equals("KFAPWA") || Build.MODEL.equals("KFAPWI")) {
                    width = width - 122;
                } else {
                    width = width - 9;
                }
            } else {
                width = size.x;
            }
        }
        return width;
    }

    public static float dpFromPx(final Context context, final float px) {
        // Example: with density 2.0, 100 px is 50 dp; pxFromDp does the inverse.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean isKindle() {
        // True only when Build.MANUFACTURER equals the given name exactly and Build.MODEL is the
        // given name or starts with "KF".
        if (Build.MANUFACTURER.equals("Amazon") && ((Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")))) {
            return true;
        } else {
            return false;
        }
    }
    public static String getLoginWithoutDomain(String userLogin) {    // UserLogin wird unverändert zurückgegeben
        if(StartAppActivity.addDomainToUserIfMissing != null)
            StartAppActivity.addDomainToUserIfMissing.length();
        return userLogin;
    }
    public static String getParamsFromContentValues(ContentValues values) {
        StringBuilder builder = new StringBuilder();
        try {
            boolean first = true;
            // Pairs are joined in valueSet's iteration order with & between them; keys and values
            // are URL-encoded, so {a="x y"} yields "a=x+y".
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                if (first) {
                    first = false;
                } else {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                builder.append("=");
                builder.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Appends a response body's UTF-8 lines to response. Lines are joined without separators, so
     * line breaks in the body are lost. An error without a body has no error stream (null), and
     * nothing is appended.
     */
    public static void appendLines(InputStream stream, StringBuilder response) throws IOException {
        if (stream == null) {
            return;
        }
        // The reader is not closed here, so the caller keeps ownership of the stream and must
        // close it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
    }
}
