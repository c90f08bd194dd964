/*
 * Serves UI text from a static map of key to language code to text, which setTranslations fills.
 * getTranslation(key) fixes the lookup language on first use, taking selectedLanguage or else the
 * device language, and from then on uses currentLanguage until setCurrentLanguage changes it; both
 * paths call WebWeaverApplication.updateSpeechLanguage. A missing language falls back to the
 * German entry and a missing key returns the key itself, which translateTextView and
 * getOptionalTranslation use to detect that no text exists. getAppLanguages and parseHtml build on
 * this for language lists and for rendering HTML lists.
 */
package de.renvino.webweaver.utility;

import android.widget.TextView;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Diese Klasse ist für die Übersetzungen in der App verantwortlich
 */
public class Translator {
    // Members
    public static Map<String, Map<String, String>> translations;
    /**
     * Read only while currentLanguage is still unset; changing it afterwards does not change the
     * lookup language.
     */
    public static String selectedLanguage;
    private static String currentLanguage;

    /*
    * Gibt Übersetzung für übergebenen key zurück
    * */
    public static String getTranslation(String key) {
        if(key == null)
            return null;
        // Before translations are loaded, every key maps to itself.
        if(translations == null)
            return key;
        if(selectedLanguage == null || selectedLanguage.isEmpty())
            selectedLanguage = Locale.getDefault().getLanguage();
        if(currentLanguage == null || currentLanguage.isEmpty()) {
            currentLanguage = selectedLanguage;
            WebWeaverApplication.updateSpeechLanguage(true);
        }

        return getTranslation(key, currentLanguage);
    }

    public static void translateTextView(TextView textView, String key) {
      String translation = Translator.getTranslation(key);
      if(!key.equals(translation) && textView != null)
        textView.setText(translation);
    }

    public static String getOptionalTranslation(String key, String alternative) { // Gibt alternative zurück, wenn keine Übersetzung vorhanden ist
        String translation = Translator.getTranslation(key);
        if(key.equals(translation))
            translation = alternative;
        return translation;
    }
    /*
        * Gibt Übersetzung für übergebenen key zurück
        * */
    public static String getTranslation(String key, String languageCode) {
        // Example: with {"hello": {"de": "Hallo"}}, a lookup in "en" returns "Hallo", and an
        // unknown key comes back unchanged.
        if(translations != null && translations.containsKey(key)) {
            if(translations.get(key).containsKey(languageCode)) {
                return translations.get(key).get(languageCode);
            } else {  // Übersetzung konnte für ausgewählte Sprache nicht gefunden werden -> Rückgriff auf deutsch
                if(translations.get(key).containsKey("de")){
                    key = translations.get(key).get("de");
                }
            }
        }
        return key;
    }

    /*
     * Setzt Sprache für Übersetzung
     * */
    public static void setCurrentLanguage(String language) {
        currentLanguage = language;
        WebWeaverApplication.updateSpeechLanguage(true);
    }

    /*
    * Übersetzungen aktualisieren, ändert translations
    * */
    public static void setTranslations(Map<String, Map<String, String>> translations) {
        Translator.translations = translations;
    }

    /*
    * Gibt eine Liste von verfügbaren Sprachen zurück
    * */
    public static List<Language> getAppLanguages() {
        List<Language> languageList = new ArrayList<>();
        // The "app_languages" entry holds a comma-separated list of codes; only codes that
        // StructureLoader also knows are kept, each with its label. If the entry is missing, the
        // key itself comes back and the list holds only a German placeholder entry.
        String languageCodes = getTranslation("app_languages");

        if(languageCodes.equals("app_languages")) {
            languageList.add(new Language("de", "Error in Configuration"));
        } else {
            String[] codes = languageCodes.split(",");
            for (int i = 0; i < codes.length; i++) {
                String code = codes[i].trim();
                if(StructureLoader.getInstance().getVhsLanguages().containsKey(code))
                    languageList.add(new Language(code, StructureLoader.getInstance().getLanguageLabel(code)));
            }
        }

        return languageList;
    }

    /*
    * Gibt aktuelle, zur Auswahl stehende Sprache zurück
    * */
    public static String getCurrentLanguage() {
        return currentLanguage;
    }

    /*
    * Wandelt HTML-Listen in Aufzählungen mit Zeilenumbrüchen um
    * */
    public static String parseHtml(String html) {
        String parsed = "";

        // Five spaces let substring read up to five characters past any index below html.length()
        // without going out of range.
        String padded    = html + "     ";  // Damit substring nicht abschmiert

        int i = 0;

        boolean liOpen = false, ulOpen = false; // Variablen, um Listen zu tracken

        while(i < html.length()) {
            // Example trace: "<ul><li>A</li></ul>" becomes "&#8226; A<br />". The tags are
            // dropped, the bullet is written at the closing '>' of the li tag and the line break
            // at </li>.
            if(padded.substring(i, i + 3).equalsIgnoreCase("<ul")) { // Wenn ich <ul abfrage (bis zum Größer/Schließzeichen) ginge es nicht, da schon dort CSS anfängt
                ulOpen = true;
                i = i + 3;
            } else if(padded.substring(i, i + 3).equalsIgnoreCase("<li")) {  // Listenelement bekommt nach dem Tag ein Aufzählungszeichen
                ulOpen = true;
                liOpen = true;
                i = i + 3;
            } else if((ulOpen == true) && padded.substring(i, i + 1).equals(">")) {
                if(liOpen == true)
                    parsed           = parsed + "&#8226; ";
                i = i + 1;
                ulOpen = false;
            } else if(padded.substring(i, i + 5).equalsIgnoreCase("</ul>")) {
                i = i + 5;
            } else if(padded.substring(i, i + 5).equalsIgnoreCase("</li>")) { // Listenelement endet mit Zeilenumbruch
                parsed = parsed + "<br />";
                i = i + 5;
                liOpen = false;
            } else if(ulOpen == true) { // Attribute innerhalb des Tags überspringen
                i = i + 1;
            } else {
                parsed = parsed + html.substring(i, i + 1);
                i = i + 1;
            }
        }
        return parsed;
    }
}
