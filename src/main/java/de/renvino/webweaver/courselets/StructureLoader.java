/*
 * Keeps the courselet structure (sections, pool, learn levels, courselets by ident, badges,
 * languages and related lists) in one process-wide instance. Getters call loadDefinition when
 * their field is still null, and that delegates the reading to CourseletJsonReader; the fields
 * themselves are set through the public setters. start asks the server for a structure hash and
 * reads the local definition right away. If the returned hash differs from the one stored in
 * shared preferences, the full structure is fetched, written to a file, re-read and its hash
 * saved. Otherwise only the runtime courselet's version is compared and, when it changed, queued
 * for download. The progress methods count fully scored results in the local database for each
 * unit and roll them up per section.
 */
package de.renvino.webweaver.courselets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.Country;
import de.renvino.webweaver.api.model.CourseletDetailResult;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.courselets.json.Badge;
import de.renvino.webweaver.courselets.json.CourseletJsonReader;
import de.renvino.webweaver.json.api.CourseletConnector;
import de.renvino.webweaver.json.interfaces.ApiCourseletHashInterface;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.FileUtility;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class loads the definition of courselet sections, lerneinheiten and courselets.
 */
public class StructureLoader implements ApiCourseletHashInterface {
    /**
     * Ident of the runtime courselet, used both to look it up in the courselet map and to
     * recognise it in loading-receiver callbacks.
     */
    public static final String ID_KEY_RUNTIME = "runtime";
    /**
     * Created by the first getInstance call and reused for the rest of the process.
     */
    private static StructureLoader mInstance;
    private List<CourseletSection> sections;
    private List<CourseletSection> pool;
    private List<CourseletLearnLevel> levels;
    /**
     * Indexed by level number; getSections(level) returns the entry at that index.
     */
    private List<List<CourseletSection>> levelSections;
    /**
     * Keyed by courselet ident and null until setCourselets or addCourselet fills it.
     */
    private Map<String, Courselet> courselets;
    private List<Courselet> soundTable;
    private List<Courselet> contextHelp;
    private List<Courselet> help;
    private List<Courselet> info;

    private Map<String, String> languageMap;
    private ArrayList<Country> countries;
    private List<String> testCourselets;

    private Map<String, String> vhsLanguages;
    private List<Badge> badges;
    /**
     * Set at the end of loadDefinition, so later calls skip the reading unless reload is true.
     */
    private boolean isLoaded = false;
    private List<Language> languages;
    private Map<String, Integer> courseletCountingForIdent;

    /**
     * Name of the private preferences file that holds both the structure hash and the runtime
     * hash.
     */
    private static final String KEY_SETTINGS = "WWC_SETTINGS";
    private static final String KEY_STRUCTURE_HASH = "KEY_STRUCTURE_HASH";
    private static final String KEY_RUNTIME_HASH = "KEY_RUNTIME_HASH";
    /**
     * Server hash of the structure being fetched, kept until courseletDefinitionReturned so it is
     * stored only after the new file has been written.
     */
    private String actualHash = "";
    /**
     * Runtime version hash waiting for its download; it is written to preferences only when the
     * runtime courselet reports as loaded.
     */
    private String actualRuntimeHash = "";
    public static final String DEFINITION_FILENAME = "courselet_structure.json";

    /**
     * True from the moment a new structure is requested until courseletDefinitionReturned runs,
     * whether or not a definition came back.
     */
    private boolean loadingUpdate = false;

    public static StructureLoader getInstance() {
        if (mInstance == null) {
            mInstance = new StructureLoader();
        }
        return mInstance;
    }

    private StructureLoader() {
    }

    /**
     * Returns early without a context, because the connector, the preferences and the file access
     * all need one. The hash answer arrives through courseletHashReturned.
     */
    public void start() {
        if (WebWeaverApplication.getContext() == null) {
            return;
        }

        CourseletConnector connector = new CourseletConnector(WebWeaverApplication.getContext());
        connector.setCourseletHashInterface(this);
        connector.checkCourseletHash();

        loadDefinition();
        // The no-argument Handler binds to the calling thread's Looper, so start must run on a
        // thread that has one. Posting makes the backfill run after the current message rather
        // than inside start.
        Handler myHandler = new Handler();
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                updateLerneinheiten();
            }
        });
    }

    /**
     * Fills in the unit ident of the current user's stored results that have none. When the
     * courselet is known and carries a unit ident, that ident is copied. Otherwise the row is
     * marked "x", so it no longer matches this query on later runs.
     */
    public void updateLerneinheiten() {
        List<CourseletDetailResult> detailResults = (List<CourseletDetailResult>) (List) DataSource.readList(CourseletDetailResult.class.getSimpleName(), "user = '" + LoginStore.getCurrentLoginEscaped() + "' and (lerneinheitIdent = '' or lerneinheitIdent is null)");
        for (int i = 0; i < detailResults.size(); i++) {
            Courselet courselet = StructureLoader.getInstance().getCourselet(detailResults.get(i).getCourseletId());
            if (courselet != null && courselet.getLerneinheitIdent() != null && !courselet.getLerneinheitIdent().isEmpty()) {
                detailResults.get(i).setLerneinheitIdent(courselet.getLerneinheitIdent());
                detailResults.get(i).save();
            } else
            if (StructureLoader.getInstance().courselets.size()>0) {
                detailResults.get(i).setLerneinheitIdent("x");
                detailResults.get(i).save();
            }
        }
    }


    @Override
    public void courseletHashReturned(String hash) {
        SharedPreferences sp = WebWeaverApplication.getContext().getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);
        String storedHash = sp.getString(KEY_STRUCTURE_HASH, "");

        if (hash != null && !storedHash.equals(hash) && WebWeaverApplication.getContext() != null) {
            actualHash = hash;

            loadingUpdate = true;
            CourseletConnector connector = new CourseletConnector(WebWeaverApplication.getContext());
            connector.setCourseletHashInterface(this);
            connector.getCourseletStructure();
        } else if (storedHash.equals(hash) && WebWeaverApplication.getContext() != null) {
            checkRuntimeVersion();
        }
    }


    /**
     * Loads at most once; use loadDefinition(true) to force a reread.
     */
    public void loadDefinition() {
        loadDefinition(false);
    }

    /**
     * The Translator language is set up only while selectedLanguage is still null. If German is
     * flagged in the saved data, "de" becomes the current language, while selectedLanguage keeps
     * the saved value.
     */
    public void loadDefinition(boolean reload) {
        if (isLoaded && !reload) return;   // Don't reload the structure..

        SavedData data = new SavedData(WebWeaverApplication.getContext());

        CourseletJsonReader.getInstance().loadDefinition();

        if (Translator.selectedLanguage == null) {
            Translator.selectedLanguage = data.getSelectedLanguage();
            if (data.getSelectedDeutsch())
                Translator.setCurrentLanguage("de");
            else
                Translator.setCurrentLanguage(Translator.selectedLanguage);


        }

        isLoaded = true;
    }



    public void updateSectionProgress() {
        // With no logged-in user there are no results to count, so every progress value is left
        // unchanged.
        if (LoginStore.getCurrentLoginString().equals("") || getSections() == null) {
            return;
        }
        // A section's progress is its completed courselets over the count it has in
        // courselets_counting_for_progress.
        for (CourseletSection section : sections) {
            updateUnitProgress(section);
            double completed = 0;
            for (CourseletUnit unit : section.getUnits()) {
                // Each unit's share is weighted by its courselet count. Example: a unit of 4 at
                // 0.5 and a unit of 2 at 1.0 give completed 4; with a section count of 8, progress
                // becomes 0.5.
                completed += unit.getProgress() * unit.getCourselets().size();
            }
            // A section count of zero gives progress 0 instead of dividing by zero.
            section.setProgress(section.getCourseletCount() > 0 ? completed / section.getCourseletCount() : 0);
        }
    }


    /**
     * A unit without courselets counts as complete (1.0). Otherwise the query keeps only
     * full-score, existing results of this user in this unit and groups them by courseletId, and
     * the value from getRowCount is divided by the unit's courselet count. Example: 3 of 5 gives
     * 0.6.
     */
    public void updateUnitProgress(CourseletSection section) {
        for (int j = 0; j < section.getUnits().size(); j++) {
            CourseletUnit unit = section.getUnits().get(j);

            if (unit.getCourselets().size() == 0) {
                unit.setProgress(1.0);
            } else {
                String query = "SELECT Count(*) from CourseletDetailResult WHERE scoreMax = score and existing = 1 and user = '" + LoginStore.getCurrentLoginEscaped() + "' AND (lerneinheitIdent = " + DatabaseUtils.sqlEscapeString(String.valueOf(unit.getIdent())) + ") group by courseletId";
                int rowCount = DataSource.getRowCount(query);

                if (unit.getCourselets().size() > 0)
                    unit.setProgress((double) rowCount / unit.getCourselets().size());
                else
                    unit.setProgress(1.0);
            }
        }
    }


    @Override
    public void courseletDefinitionReturned(String definition) {
        Log.i("StructureLoader", "definition returned");
        loadingUpdate = false;
        if (WebWeaverApplication.getContext() != null) {
            Intent intent = new Intent("structure-loaded");

            LocalBroadcastManager.getInstance(WebWeaverApplication.getContext()).sendBroadcast(intent);
        }

        if (definition == null) return;

        FileUtility.writeToFile(definition, WebWeaverApplication.getContext(), DEFINITION_FILENAME);

        CourseletJsonReader.getInstance().loadDefinition(true);

        SharedPreferences sp = WebWeaverApplication.getContext().getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(KEY_STRUCTURE_HASH, actualHash);
        ed.apply();

        checkRuntimeVersion();
    }

    /**
     * Acts when the runtime courselet is missing or its version hash differs from the stored one.
     * Only a present runtime is queued for download. The receiver is registered in both cases and
     * saves the pending hash when the download finishes.
     */
    public void checkRuntimeVersion() {
        Courselet runtime = getCourselet(ID_KEY_RUNTIME);
        SharedPreferences sp = WebWeaverApplication.getContext().getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);
        String runtimeHash = sp.getString(KEY_RUNTIME_HASH, "");

        if (runtime == null || !runtimeHash.equals(runtime.getVersionHash())) {
            if (runtime != null) {
                // there is an update

                actualRuntimeHash = runtime.getVersionHash();
                // download
                CourseletLoader loader = CourseletLoader.getInstance(WebWeaverApplication.getContext());
                loader.addCourselet(runtime);
            }

            CourseletLoadingReceiver.registerReceiver(WebWeaverApplication.getContext(), mRuntimeLoadingReceiver);
        }
    }


    /**
     * Triggers loadDefinition if the map is still null, and returns null for an unknown ident.
     */
    public Courselet getCourselet(String ident) {
        if (courselets == null) loadDefinition();
        Courselet courselet = null;

        if (courselets != null)
            courselet = courselets.get(ident);

        return courselet;
    }

    /**
     * Returns a clone, so callers can change the copy without touching the shared structure.
     */
    public Courselet getCourseletCopy(String ident) {
        Courselet courselet = getCourselet(ident);

        if (courselet != null)
            return (Courselet) courselet.clone();

        return null;
    }

    public List<CourseletLearnLevel> getLevels() {
        return levels;
    }

    public void setLevels(List<CourseletLearnLevel> levels) {
        this.levels = levels;
    }

    public List<List<CourseletSection>> getLevelSections() {
        return levelSections;
    }

    public void setLevelSections(List<List<CourseletSection>> levelSections) {
        this.levelSections = levelSections;
    }

    /**
     * Loads the definition if needed, then picks the entry for the given level from levelSections.
     */
    public List<CourseletSection> getSections(int level) {
        if (sections == null) loadDefinition();
        return levelSections.get(level);
    }

    /**
     * Maps a position within a level's list to its index in the full sections list by matching
     * idents. A position past the level's end is first reduced by the size of level 0's list; for
     * example, with 4 sections in level 0, position 5 becomes 1. If no ident matches, that
     * adjusted position is returned.
     */
    public int findPosition(int level, int position) {
        List<CourseletSection> sectionsOfLevel = getSections(level);

        if (position >= sectionsOfLevel.size()) position = position - getSections(0).size();

        CourseletSection section = sectionsOfLevel.get(position);

        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).getIdent().equals(section.getIdent())) {
                return i;
            }
        }

        return position;
    }


    public List<CourseletSection> getSections() {
        if (sections == null) loadDefinition();
        return sections;
    }

    public List<CourseletSection> getPool() {
        if (pool == null) loadDefinition();
        return pool;
    }


    public List<Badge> getBadges() {
        if (badges == null) loadDefinition();
        return badges;
    }

    /**
     * Unlike getLanguages, this never triggers a load; it only reports whether languages are set.
     */
    public boolean hasLanguages() {
        return languages != null;
    }

    public List<Language> getLanguages() {
        if (languages == null) loadDefinition();

        return languages;
    }

    public Map<String, String> getVhsLanguages() {
        if (vhsLanguages == null) loadDefinition();

        return vhsLanguages;
    }

    /**
     * Falls back to the key itself when there is no map or no entry for it.
     */
    public String getLanguageLabel(String key) {
        if (languageMap != null && languageMap.containsKey(key)) return languageMap.get(key);
        return key;
    }


    public void setCourselets(Map<String, Courselet> courselets) {
        this.courselets = courselets;
    }

    /**
     * Creates the map on first use; an ident that is already present has its courselet replaced.
     */
    public void addCourselet(String ident, Courselet courselet) {
        if (this.courselets == null)
            this.courselets = new HashMap<String, Courselet>();

        this.courselets.put(ident,courselet);
    }


    public void setSections(List<CourseletSection> sections) {
        this.sections = sections;
    }

    public void setPool(List<CourseletSection> pool) {
        this.pool = pool;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    public void setLanguageMap(Map<String, String> languageMap) {
        this.languageMap = languageMap;
    }

    public void setVhsLanguages(Map<String, String> languages) {
        vhsLanguages = languages;
    }

    public void setBadges(List<Badge> badges) {
        this.badges = badges;
    }

    public void setHelp(List<Courselet> help) {
        this.help = help;
    }

    public List<Courselet> getHelp() {
        return help;
    }

    public List<Courselet> getSoundTable() {
        return soundTable;
    }

    public void setSoundTable(List<Courselet> soundTable) {
        this.soundTable = soundTable;
    }

    public List<Courselet> getContextHelp() {
        return contextHelp;
    }

    public void setContextHelp(List<Courselet> contextHelp) {
        this.contextHelp = contextHelp;
    }

    public List<Courselet> getInfo() {
        return info;
    }

    public void setInfo(List<Courselet> info) {
        this.info = info;
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
    }

    public List<String> getTestCourselets() {
        return testCourselets;
    }

    public void setTestCourselets(List<String> testCourselets) {
        this.testCourselets = testCourselets;
    }

    /**
     * Read during a structure fetch to tell whether an update is still in progress.
     */
    public boolean isLoadingUpdate() { return loadingUpdate; }
    public void setLoadingUpdate(boolean on) { loadingUpdate = on; }

    public Map<String, Integer> getCourseletCountingForIdent() {
        return courseletCountingForIdent;
    }

    public void setCourseletCountingForIdent(Map<String, Integer> courseletCountingForIdent) {
        this.courseletCountingForIdent = courseletCountingForIdent;
    }

    /**
     * Other courselet names are ignored. On success the pending runtime hash is stored and the
     * receiver unregisters. On error it unregisters without storing anything, so the next
     * checkRuntimeVersion sees the old hash and tries again.
     */
    private CourseletLoadingReceiver mRuntimeLoadingReceiver = new CourseletLoadingReceiver() {
        @Override
        protected void onCourseletLoaded(String courseletName) {
            if (courseletName.equals(ID_KEY_RUNTIME)) {
                SharedPreferences sp = WebWeaverApplication.getContext().getSharedPreferences(KEY_SETTINGS, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString(KEY_RUNTIME_HASH, actualRuntimeHash);
                ed.apply();

                CourseletLoadingReceiver.unregisterReceiver(WebWeaverApplication.getContext(), this);
            }
        }

        @Override
        protected void onCourseletError(String courseletName) {
            if (courseletName.equals(ID_KEY_RUNTIME)) {
                CourseletLoadingReceiver.unregisterReceiver(WebWeaverApplication.getContext(), this);
            }
        }
    };
}
