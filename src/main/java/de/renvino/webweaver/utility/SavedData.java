/*
 * Persists the app's settings and logins in one private SharedPreferences file, reading through
 * savedPrefs and writing through a single editor created in the constructor. Saved logins form one
 * comma-joined string of alternating login and password fields, such as "anna,x,bob,y".
 * appendLogin, replacePWord, deleteLogin and the duplicate checks split and rebuild that string by
 * position, so no login or password may contain a comma. The last courselet and session ids are
 * kept per user by appending LoginStore.getCurrentLoginEscaped() to the key, so they follow
 * whichever login is current at call time. Most setters commit synchronously right after each put.
 */
package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.SharedPreferences;

import de.renvino.webweaver.R;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.Locale;

public class SavedData {
    public static final String WEBWEAVER_STD_LOGIN_SET = "standardLoginSet";
    public static final String SELECTED_LANGUAGE = "SELECTED_LANGUAGE";
    public static final String SELECTED_DEUTSCH = "SELECTED_DEUTSCH";
    public static final String PUSH_ENABLED = "pushEnabled";
    public static final String WEBWEAVER_DATA = "WebWeaver_Data";
    public static final String PRO_VERSION = "isProVersion";
    public static final String OWN_DEVICE = "ownDevice";
    public static final String OWN_DEVICE_DEFINED = "ownDeviceDefined";
    public static final String LAST_COURSELET_ID = "lastCourseletId";
    public static final String LAST_SESSION_ID = "lastSessionId";
    public static final String LAST_SOAP_URL = "last_soap_url";
    public static final String LAST_STOP_CHECK = "lastSTOPCheck";
    public static final int STOP_CHECK_INTERVAL = 24 * 60 * 60; // 24 Stunden in Sekunden
    public static final String STOP_VERSION = "STOPVersion";

    private final String WEBWEAVER_SAVED_LOGIN = "savedLogin";
    private final String WEBWEAVER_SAVED_STD_LOGIN = "savedStdLogin";
    private final String WEBWEAVER_SETTINGS = "globalSettings";
    private final String DEFAULT_FORUM = "defaultForum";
    private String defaultSoapUrl;

    // Members
    private SharedPreferences savedPrefs;
    /**
     * Created once and reused by every setter; each commit writes all puts made on it so far.
     */
    private SharedPreferences.Editor editSavedPrefs;

    public SavedData(Context context) {
        // The default SOAP address is read here once, so getLastSoapUrl can return it when nothing
        // has been stored yet.
        defaultSoapUrl = context.getString(R.string.SOAP_WSDL_URL);
        savedPrefs = context.getSharedPreferences(WEBWEAVER_DATA, Context.MODE_PRIVATE);
        editSavedPrefs = savedPrefs.edit();
    }

    /*
    * Methoden, um die Daten für den Autologin zu speichern
    * */
    public void saveStdLoginData(String login, String password) {          // Daten, für den Autologin speichern
        // Holds exactly one pair, unlike the saved-login list, so saving again replaces the
        // previous standard login.
        editSavedPrefs.putString(WEBWEAVER_SAVED_STD_LOGIN, login + "," + password);
        // This overwrites the whole settings string with the flag; deleteStdLogin later removes
        // just the flag text from it.
        editSavedPrefs.putString(WEBWEAVER_SETTINGS, WEBWEAVER_STD_LOGIN_SET);
        editSavedPrefs.commit();
    }
    public void deleteStdLogin() {                  // Standard-Login löschen
        if(savedPrefs.contains(WEBWEAVER_SAVED_STD_LOGIN)) {
            // The key is emptied rather than removed, so contains() stays true afterwards and
            // getSavedStdLogin returns an empty string.
            editSavedPrefs.putString(WEBWEAVER_SAVED_STD_LOGIN, "");
            editSavedPrefs.commit();
        }
        if(savedPrefs.contains(WEBWEAVER_SETTINGS)) {
            String settings = savedPrefs.getString(WEBWEAVER_SETTINGS, "");
            // replaceAll treats the flag as a regular expression; the flag contains only letters,
            // so it matches literally and every occurrence is removed.
            editSavedPrefs.putString(WEBWEAVER_SETTINGS, settings.replaceAll(WEBWEAVER_STD_LOGIN_SET, ""));
            editSavedPrefs.commit();
        }
    }

    /*
    * Methoden um das aktuelle Login zu speichern
    * */
    public void saveLoginData(String login, String password) {
        // Goes through appendLogin so an existing login is updated instead of being added a second
        // time.
        appendLogin(login, password);
    }               // aktuelles Login speichern

    /*
    * Allgemeine Methoden
    * */
    public String getSettings() {                                       // Allgemeine Einstellungen zurückgeben
       return savedPrefs.getString(WEBWEAVER_SETTINGS, "");
    }
    public String getSavedLogin() {
        return savedPrefs.getString(WEBWEAVER_SAVED_LOGIN, "");
    }
    public String getSavedStdLogin() {
        return savedPrefs.getString(WEBWEAVER_SAVED_STD_LOGIN, "");
    }
    /**
     * Rebuilds the list from the pairs whose login differs, compared with equals. Example:
     * "anna,x,bob,y" with loginStr "anna" becomes "bob,y".
     */
    public void deleteLogin(String loginStr, String pwordStr) {
        String savedLogins = "";
        if(savedPrefs.contains(WEBWEAVER_SAVED_LOGIN)) {
            try {
                if(savedPrefs.getString(WEBWEAVER_SAVED_LOGIN, "") != "") {
                    String[] arr = getSavedLogin().split(",");
                    for(int i = 0; i < arr.length; i = i + 2) {
                        if(!arr[i].equals(loginStr)) { // Wenn nicht Benutzer, dann alle Einträge beibehalten
                            // A comma goes in front of every kept pair except the first, so the
                            // result has no leading comma.
                            if(savedLogins.length() > 0)
                                savedLogins = savedLogins + ",";
                            savedLogins = savedLogins + arr[i] + "," + arr[i + 1];
                        }
                    }
                    // Written only after the loop completes; an exception such as an index past
                    // the end for an odd field count is swallowed below and leaves the stored list
                    // unchanged.
                    editSavedPrefs.putString(WEBWEAVER_SAVED_LOGIN, savedLogins);
                    editSavedPrefs.commit();
                }
            } catch (Exception e) {

            }
        }
    }

    // private Methoden, um Login zu speichern
    private void appendLogin(String loginStr, String pwordStr) {
        // Three cases: a missing or empty list is started with this pair, an unknown login is
        // appended, and a known login only has its password replaced when that password is not
        // already stored.
        if (savedPrefs.contains(WEBWEAVER_SAVED_LOGIN)) {
            if (savedPrefs.getString(WEBWEAVER_SAVED_LOGIN, "").equals("")) { // Falls an diesem Zeitpunkt gespeichertesLogin == "" ist
                editSavedPrefs.putString(WEBWEAVER_SAVED_LOGIN, loginStr + "," + pwordStr);
                editSavedPrefs.commit();
            } else if(!checkLoginForDoubleEntries(loginStr, 0)) { // Wenn der Username dieses Logins sich noch nicht in den gespeicherten Login-Daten befindet
                // Example: stored "anna,x" and saveLoginData("bob","y") gives "anna,x,bob,y".
                editSavedPrefs.putString(WEBWEAVER_SAVED_LOGIN, savedPrefs.getString(WEBWEAVER_SAVED_LOGIN, "") + "," + loginStr + "," + pwordStr);
                editSavedPrefs.commit();
            } else { // Username ist bereits vorhanden
                if(!checkPWordForDoubleEntries(pwordStr)) { // Überprüft, ob das Passwort in den gespeicherten Daten auch enthalten ist. Wenn nicht, wird es ersetzt
                    replacePWord(loginStr, pwordStr);
                }
            }
        } else {
            editSavedPrefs.putString(WEBWEAVER_SAVED_LOGIN, loginStr + "," + pwordStr);
            editSavedPrefs.commit();
        }
    }
    private void replacePWord(String loginStr, String pwordStr) { // Dient dazu, bei Usernames, welche bereits gespeichert sind, das PW mit dem neuen PW zu ersetzen. Vorher muss sichergestellt sein, dass der User vorhanden ist
        String gespeichert = savedPrefs.getString(WEBWEAVER_SAVED_LOGIN, "");
        String ergebnis = "";
        // A stored string without a comma holds at most one field and is left unchanged. Example:
        // "anna,x,bob,y" with ("BOB","z") gives "anna,x,bob,z", keeping the stored spelling of the
        // login.
        if (gespeichert.contains(",")) {
            String[] arr;
            arr = gespeichert.split(",");
            for (int i = 0; i < arr.length; i = i + 2) { // Mit der for-Schleife alle gespeicherten User durchgehen
                if (arr[i].equalsIgnoreCase(loginStr)) { // Wenn der Username mit dem übereinstimmt, der bereits gespeichert ist
                    arr[i + 1] = pwordStr;  // Passwort durch das Neue ersetzen
                    // Setting i to the length ends the loop after the first match, so only that
                    // user's password changes.
                    i = arr.length; // Schleife abbrechen
                }
            }
            // Joins the fields back with commas, leaving none after the last one.
            for (int i = 0; i < arr.length; i++) { // Mit der for-Schleife alle gespeicherten User durchgehen
                if(i < arr.length - 1)
                    ergebnis = ergebnis + arr[i] + ",";
                else
                    ergebnis = ergebnis + arr[i];
            }
            editSavedPrefs.putString(WEBWEAVER_SAVED_LOGIN, ergebnis);
            editSavedPrefs.commit();
        }
    }
    private boolean checkPWordForDoubleEntries(String pwordStr) { // Prüft, ob das PW derzeit gespeichert ist, dann true, falls nicht false
        // Reuses the login scan with pos 1, so it looks only at the password fields at odd
        // positions, compared case-sensitively because lowercasing happens only for pos 0.
        return checkLoginForDoubleEntries(pwordStr, 1);
    }
    private boolean checkLoginForDoubleEntries(String loginStr, int pos) { // Prüft, ob das Username derzeit gespeichert ist, dann true, falls nicht false
        String gespeichert = savedPrefs.getString(WEBWEAVER_SAVED_LOGIN, "");
        if(pos == 0) { // für Usernamen, checken ohne auf Gross-/Kleinschreibung zu achten
            // Lowercasing both sides with the default locale makes the login lookup
            // case-insensitive; passwords keep their case.
            gespeichert = gespeichert.toLowerCase(Locale.getDefault());
            loginStr = loginStr.toLowerCase(Locale.getDefault());
        }
        boolean found = false;
        if (gespeichert.contains(",")) {
            String[] arr;
            arr = gespeichert.split(",");
            found = true;
            // Starting at pos and stepping by two visits only logins (pos 0) or only passwords
            // (pos 1). found ends true when the loop broke on a match, since each non-matching
            // field resets it to false.
            for (int i = pos; i < arr.length; i = i + 2) { // Mit der for-Schleife alle gespeicherten User durchgehen
                if (arr[i].equals(loginStr)) {
                    i = arr.length; // Schleife abbrechen
                    found = true;
                } else {
                    found = false;
                }
            }
        } else {
            // Without a comma the whole stored string is compared as a single field.
            if (gespeichert.equals(loginStr)) { // Wenn der Username mit dem übereinstimmt, der bereits gespeichert ist
                found = true;
            }
        }
        return found;
    }

    public void setDefaultForum(String forumName) {
        editSavedPrefs.putString(DEFAULT_FORUM, forumName);
        editSavedPrefs.commit();
    }

    public String getDefaultForum() {
        return savedPrefs.getString(DEFAULT_FORUM, "");
    }

    public boolean getBoolean(String name) {
        return savedPrefs.getBoolean(name, false);
    }

    public void setBoolean(String name, boolean value) {
        // getBoolean returns false both for an unset key and for a stored false, so this extra
        // flag records that OWN_DEVICE was set at all.
        if(name.equals(OWN_DEVICE)) { // merken, dass ownDevice festgelegt wurde
            editSavedPrefs.putBoolean(OWN_DEVICE_DEFINED, true);
        }
        editSavedPrefs.putBoolean(name, value);
        editSavedPrefs.commit();
    }


    public String getSelectedLanguage() {
        String selectedLanguage = savedPrefs.getString(SavedData.SELECTED_LANGUAGE, "");
        // Only when nothing is stored: the device language is taken if it is among
        // Translator.getAppLanguages(), and it is saved with apply on a fresh editor so later
        // calls return it directly. Otherwise the empty string is returned and nothing is saved.
        if(selectedLanguage.equals("")) { // Keine Sprache gespeichert: Sprache des Smartphones übernehmen, wenn sie auch in WebWeaver zur Verfügung steht
            String smartphoneLanguage = Locale.getDefault().getLanguage();
            if(StructureLoader.getInstance().hasLanguages()) {
                for (int i = 0; i < Translator.getAppLanguages().size(); i++) {
                    String languageCode = Translator.getAppLanguages().get(i).getLocale();
                    if(languageCode.equals(smartphoneLanguage)) {
                        savedPrefs.edit().putString(SavedData.SELECTED_LANGUAGE, languageCode).apply();
                        selectedLanguage = languageCode;
                    }
                }
            }

        }
        return selectedLanguage;
    }

    public void setSelectedLanguage(String selectedLanguage) {
        editSavedPrefs.putString(SavedData.SELECTED_LANGUAGE, selectedLanguage);
        editSavedPrefs.commit();
    }

    public void setSelectedDeutsch(boolean deutschSelected) {
        editSavedPrefs.putBoolean(SavedData.SELECTED_DEUTSCH, deutschSelected);
        editSavedPrefs.commit();
    }

    public boolean getSelectedDeutsch() {
        return savedPrefs.getBoolean(SavedData.SELECTED_DEUTSCH, false);
    }

    public String getLastCourseletId() {
        // The key includes the escaped current login, so each user has a separate value and a user
        // with nothing saved gets an empty string.
        return savedPrefs.getString(LAST_COURSELET_ID + LoginStore.getCurrentLoginEscaped(), "");
    }

    public void setLastCourseletId(String lastCourseletId) {
        editSavedPrefs.putString(LAST_COURSELET_ID + LoginStore.getCurrentLoginEscaped(), lastCourseletId);
        editSavedPrefs.commit();
    }

    public String getLastSessionId() {
        return savedPrefs.getString(LAST_SESSION_ID + LoginStore.getCurrentLoginEscaped(), "");
    }

    public void setLastSessionId(String lastSessionId) {
        editSavedPrefs.putString(LAST_SESSION_ID + LoginStore.getCurrentLoginEscaped(), lastSessionId);
        editSavedPrefs.commit();
    }

    public String getLastSoapUrl() {
        // Falls back to the SOAP address read from resources in the constructor.
        return savedPrefs.getString(LAST_SOAP_URL, defaultSoapUrl);
    }

    public void setLastSoapUrl(String lastSoapUrl) {
        editSavedPrefs.putString(LAST_SOAP_URL, lastSoapUrl);
        editSavedPrefs.commit();
    }
}
