/*
 * Holds one courselet's metadata and per-user state. It is filled from a streamed JSON object via
 * an android JsonReader, from a parsed org.json JSONObject, or through setters. Both JSON
 * constructors map the same snake_case keys (m_date, hide_next, version_hash, meta_hilfe) onto
 * fields and leave absent keys at Java defaults; only the streaming one also reads badge and
 * replacements. Bookmarked, assigned and corrected flags, the header id and lerneinheitIdent
 * change only through setters. getPath substitutes a three-zero path for a short stored one, and
 * clone gives a shallow field copy.
 */
package de.renvino.webweaver.courselets;

import android.util.JsonReader;
import android.util.JsonToken;

import de.renvino.webweaver.courselets.json.Replacement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Courselet implements Cloneable {
    private String id;
    private long modified;
    private String url;
    private String title;
    private int next;
    private int hideNext;
    private String login;
    private String versionHash;
    private boolean isCompleted;
    private boolean correction;
    /**
     * Filled only by the JsonReader constructor or setReplacements, so it stays null for objects
     * built from a JSONObject.
     */
    private List<Replacement> replacements;
    private String source,lerneinheitIdent,badge,metaHelp;
    private int headerId,prev;
    /**
     * Integer components read from the "path" JSON array; getPath treats fewer than three entries
     * as unusable.
     */
    private ArrayList<Integer> path;

    /**
     * Local flags that neither JSON constructor reads; only their setters change them.
     */
    private boolean isBookmarked, isAssigned, isCorrected;

    public Courselet() { }

    /**
     * Minimal instance naming one courselet for one login; CourseletLoader builds these as
     * payloads for its delete request.
     */
    public Courselet(String login, String id) {
        this.id = id;
        this.login = login;
    }

    /**
     * Reads exactly one JSON object: the reader must sit at its BEGIN_OBJECT and is left just
     * after the matching END_OBJECT, so this can be called once per element inside an enclosing
     * array loop.
     */
    public Courselet(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null is consumed before the key dispatch, so nextString or nextInt never meet
            // it and the field keeps its default of null, 0 or false.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            if (name.equals("id")) {
                this.id = reader.nextString();
            } else if (name.equals("badge")) {
                this.badge = reader.nextString();
            } else if (name.equals("m_date")) {
                this.modified = reader.nextLong();
            } else if (name.equals("url")) {
                this.url = reader.nextString();
            } else if (name.equals("title")) {
                this.title = reader.nextString();
            } else if (name.equals("next")) {
                this.next = reader.nextInt();
            } else if (name.equals("prev")) {
                this.prev = reader.nextInt();
            } else if (name.equals("hide_next")) {
                this.hideNext = reader.nextInt();
            } else if (name.equals("login")) {
                this.login = reader.nextString();
            } else if (name.equals("version_hash")) {
                this.versionHash = reader.nextString();
            } else if (name.equals("correction")) {
                this.correction = reader.nextBoolean();
            } else if (name.equals("completed")) {
                this.isCompleted = reader.nextBoolean();
            } else if (name.equals("source")) {
                this.source = reader.nextString();
            }else if (name.equals("meta_hilfe")) {
                this.metaHelp = reader.nextString();
            }else if (name.equals("replacements")) {
                this.replacements = new ArrayList<Replacement>();
                reader.beginArray();
                // Each element goes to Replacement's reader constructor; the loop can only end if
                // that constructor advances the reader past one element.
                while (reader.hasNext()) {
                    this.replacements.add(new Replacement(reader));
                }
                reader.endArray();
            }else if (name.equals("path")) {
                this.path = new ArrayList<Integer>();
                reader.beginArray();
                while (reader.hasNext()) {
                    // Entries are read with nextString and parsed, so both "3" and 3 give 3,
                    // because JsonReader returns numbers as their string form; a value such as
                    // "3.5" throws NumberFormatException.
                    this.path.add(Integer.valueOf(reader.nextString()));
                }
                reader.endArray();
            } else {
                // Unknown keys are skipped whole, including nested objects or arrays, so the
                // reader stays aligned for the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public Courselet (JSONObject json) {
        // A JSONException is only printed below, so keys read before the failing one keep their
        // values and later keys stay unset; the caller gets a partly filled object, not an
        // exception.
        try {
            if (json.has("id")) { this.id = json.getString("id"); }
            if (json.has("m_date")) { this.modified = json.getLong("m_date"); }
            if (json.has("url")) { this.url = json.getString("url"); }
            if (json.has("title")) { this.title = json.getString("title"); }
            if (json.has("next")) { this.next = json.getInt("next"); }
            if (json.has("prev")) { this.prev = json.getInt("prev"); }
            if (json.has("hide_next")) { this.hideNext = json.getInt("hide_next"); }
            if (json.has("login")) { this.login = json.getString("login"); }
            if (json.has("version_hash")) { this.versionHash = json.getString("version_hash"); }
            if (json.has("correction")) { this.correction = json.getBoolean("correction"); }
            if (json.has("completed")) { this.isCompleted = json.getBoolean("completed"); }
            if (json.has("replacements")) { }
            if (json.has("meta_hilfe")) { this.metaHelp = json.getString("meta_hilfe"); }
            if (json.has("path")) { this.path = new ArrayList<Integer>();
                // The array is fetched from json on each pass; for "path": [2,5,7] the list
                // becomes 2, 5, 7, and a non-integer entry lands in the catch.
                for (int i = 0; i < json.getJSONArray("path").length(); i++) {
                    this.path.add(Integer.valueOf(json.getJSONArray("path").getInt(i)));
                }
            }
            if (json.has("source")) { this.source = json.getString("source"); }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNext() {
        return next;
    }

    public void setNext(int next) {
        this.next = next;
    }

    public int getPrev() {
        return prev;
    }

    public void setPrev(int prev) {
        this.prev = prev;
    }

    public int getHideNext() {
        return hideNext;
    }

    public void setHideNext(int hideNext) {
        this.hideNext = hideNext;
    }

    public String getVersionHash() {
        return versionHash;
    }

    public void setVersionHash(String versionHash) {
        this.versionHash = versionHash;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public boolean isCorrection() {
        return correction;
    }

    public void setCorrection(boolean correction) {
        this.correction = correction;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public List<Replacement> getReplacements() {
        return replacements;
    }

    public void setReplacements(List<Replacement> replacements) {
        this.replacements = replacements;
    }

    public long getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        isBookmarked = bookmarked;
    }

    public boolean isAssigned() {
        return isAssigned;
    }

    public void setAssigned(boolean assigned) {
        isAssigned = assigned;
    }

    public boolean isCorrected() {
        return isCorrected;
    }

    public void setCorrected(boolean corrected) {
        isCorrected = corrected;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLerneinheitIdent() {
        return lerneinheitIdent;
    }

    public void setLerneinheitIdent(String lerneinheitIdent) {
        this.lerneinheitIdent = lerneinheitIdent;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getMetaHelp() {
        return metaHelp;
    }

    public void setMetaHelp(String metaHelp) {
        this.metaHelp = metaHelp;
    }

    public ArrayList<Integer> getPath() {
        // Returns the stored list itself when it has three or more entries, so a caller's change
        // to it changes this object; a stored [4,1] instead yields a new [0,0,0].
        if (this.path != null && this.path.size()>2) return this.path;
        // Fallback path; the stored path is left untouched
        ArrayList<Integer> defaultPath = new ArrayList<Integer>();
        defaultPath.add(Integer.valueOf(0));
        defaultPath.add(Integer.valueOf(0));
        defaultPath.add(Integer.valueOf(0));
        return defaultPath;
    }

    public void setPath(ArrayList<Integer> path) {
        this.path = path;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
