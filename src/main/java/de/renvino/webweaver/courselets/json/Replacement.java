package de.renvino.webweaver.courselets.json;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * One replacement of a courselet parsed from a single JSON object: the query selects the element
 * in the page, and html is the translation key of the content put there. Keys the object does not
 * contain leave their fields null.
 */
public class Replacement {

    private String query;
    private String html;

    /**
     * Consumes exactly one object and leaves the reader just past it. Unknown keys and null
     * values are skipped.
     */
    public Replacement(JsonReader reader) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if (name.equals("query")) {
                this.query = reader.nextString();
            } else if (name.equals("html")) {
                this.html = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public String getQuery() {
        return query;
    }

    public String getHtml() {
        return html;
    }
}
