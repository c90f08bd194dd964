/*
 * Parses the course definition file, stored in app-private storage, as UTF-8 JSON through a
 * streaming JsonReader and fills the StructureLoader singleton and Translator. A lazily created
 * singleton guards loading with isLoaded and isLoading. parseDefinition sends each top-level key
 * to a reader that consumes exactly one value and stores its result. Some readers depend on
 * earlier ones: vocabulary and phrase data attach to sections already stored from "lektionen", and
 * "courselets" copies unit idents from courselets registered while sections were read. After
 * parsing, the sections are split into level buckets.
 */
package de.renvino.webweaver.courselets.json;

import android.util.JsonReader;
import android.util.JsonToken;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.Country;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.courselets.Courselet;
import de.renvino.webweaver.courselets.CourseletLearnLevel;
import de.renvino.webweaver.courselets.CourseletSection;
import de.renvino.webweaver.courselets.CourseletUnit;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.Translator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseletJsonReader {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CourseletJsonReader mInstance = null;
    /**
     * Set only after a parse finishes without an IOException, so a failed load can be retried
     * later.
     */
    private boolean isLoaded = false;
    /**
     * Makes a call that arrives while a load is in progress return without doing anything.
     */
    private boolean isLoading = false;
    /**
     * Ident of the most recently read unit, passed on to the courselets of that unit; it is not
     * reset between units.
     */
    private String lerneinheitIdent = null;

    private CourseletJsonReader() {
        super();
    }

    public static CourseletJsonReader getInstance() {
        if (mInstance == null) {
            mInstance = new CourseletJsonReader();
        }
        return mInstance;
    }

    /**
     * Loads once; later calls return at once after a successful load.
     */
    public void loadDefinition() {
        loadDefinition(false);
    }

    /**
     * With reload true the file is parsed again even if already loaded. On IOException the trace
     * is printed, isLoaded keeps its old value and isLoading is cleared, so a later call can try
     * again.
     */
    public void loadDefinition(boolean reload) {
        if (!isLoading) {
            if (isLoaded && !reload) {
                return;
            }
            isLoading = true;
            try {
                parseDefinition(new InputStreamReader(WebWeaverApplication.getContext().openFileInput(StructureLoader.DEFINITION_FILENAME), "UTF-8"));
                isLoaded = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            isLoading = false;
        }
    }

    /**
     * Top-level keys may come in any order except where a reader needs data stored by another: the
     * "lektionen" key must come before "vokabeltrainer" and "phrasentrainer" for their entries to
     * attach to sections.
     */
    private void parseDefinition(InputStreamReader inputStreamReader) throws IOException {

        // Index 0 holds sections of the first learn level, index 1 all others; when no levels
        // exist there is a single bucket.
        ArrayList<List<CourseletSection>> levelSections = new ArrayList<>();

        JsonReader reader = new JsonReader(inputStreamReader);
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("lektionen")) {
                readLektionen(reader);
            } else if (key.equals("lernstufen")) {
                readLearnLevels(reader);
            } else if (key.equals("pool")) {
                readPool(reader);
            } else if (key.equals("badges")) {
                readBadges(reader);
            } else if (key.equals("vokabeltrainer")) {
                readVocabPhrase(reader, true);
            } else if (key.equals("phrasentrainer")) {
                readVocabPhrase(reader, false);
            } else if (key.equals("courselets")) {
                // Runs against courselets already registered by readCourseletList, so unit idents
                // read earlier can be carried over.
                readCourselets(reader);
            } else if (key.equals("courselets_counting_for_tests")) {
                readTestCourselets(reader);
            } else if (key.equals("courselets_counting_for_progress")) {
                readProgressCourselets(reader);
            } else if (key.equals("sprachen")) {
                readSprachen(reader);
            } else if (key.equals("translations")) {
                readTranslations(reader);
            } else if (key.equals("misc")) {
                readMisc(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        reader.close();

        // Example: levels [A, B] and sections whose level strings are A, B, A, null give bucket 0
        // = sections 0 and 2 and bucket 1 = sections 1 and 3. A missing level string never equals
        // the first level's ident, so that section lands in bucket 1.
        if (StructureLoader.getInstance().getLevels() != null && StructureLoader.getInstance().getLevels().size() > 0) {
            levelSections.add(new ArrayList<CourseletSection>());
            levelSections.add(new ArrayList<CourseletSection>());

            CourseletLearnLevel level = StructureLoader.getInstance().getLevels().get(0);
            String levelString = level.getIdent();

            for (int h = 0; h < StructureLoader.getInstance().getSections().size(); h++ ) {
                if (!levelString.equals(StructureLoader.getInstance().getSections().get(h).getLevelString())) {
                    // Every section outside the first level is marked with level 1, whatever its
                    // actual level string is.
                    StructureLoader.getInstance().getSections().get(h).setLevel(1);
                    levelSections.get(1).add(StructureLoader.getInstance().getSections().get(h));
                } else {
                    levelSections.get(0).add(StructureLoader.getInstance().getSections().get(h));
                }
            }
        } else {
            // Without levels, the single bucket is the same list object StructureLoader already
            // holds, not a copy.
            levelSections.add(StructureLoader.getInstance().getSections());
        }

        StructureLoader.getInstance().setLevelSections(levelSections);
    }

    private void readLearnLevels(JsonReader reader) throws IOException {
        List<CourseletLearnLevel> levels = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            CourseletLearnLevel level = readLevel(reader);
            levels.add(level);
        }
        reader.endArray();
        // Replaces the stored level list as a whole, in file order.
        StructureLoader.getInstance().setLevels(levels);
    }

    private void readLektionen(JsonReader reader) throws IOException {
        List<CourseletSection> sections = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            CourseletSection section = readSection(reader);
            sections.add(section);
            // Position is the zero-based index in the "lektionen" array; the third section gets 2.
            sections.get(sections.size() - 1).setPosition(sections.size()-1);
        }
        reader.endArray();
        StructureLoader.getInstance().setSections(sections);
    }

    /**
     * Pool sections are parsed like lessons but get no position and are not part of the level
     * buckets.
     */
    private void readPool(JsonReader reader) throws IOException {
        List<CourseletSection> pool = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            pool.add(readSection(reader));
        }
        reader.endArray();
        StructureLoader.getInstance().setPool(pool);
    }


    private void readBadges(JsonReader reader) throws IOException {
        List<Badge> badges = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Each Badge consumes one array element; constructing it also registers its courselets
            // in StructureLoader.
            Badge badge = new Badge(reader);
            badges.add(badge);
        }
        reader.endArray();
        StructureLoader.getInstance().setBadges(badges);
    }

    /**
     * Expected shape: {"lektionen":[{"sprachen":[{"locale":L,"courselets":[{"id":N},...]}]}]}. The
     * i-th entry of "lektionen" belongs to the i-th stored section. vocab chooses whether the
     * locale-to-courselet pair goes into that section's vocabulary map or its phrasebook map. A
     * value that is not an object is skipped whole.
     */
    private void readVocabPhrase(JsonReader reader, boolean vocab) throws IOException {
        if (reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
            reader.beginObject();
            List<CourseletSection> sections = StructureLoader.getInstance().getSections();
            String locale;
            String courseletId;
            while (reader.hasNext()) {
                if (reader.peek() != JsonToken.NULL) {
                    String name = reader.nextName();
                    if (name.equals("lektionen")) {
                        reader.beginArray();
                        // Counts lesson entries in array order; it advances once per entry even
                        // when the entry has no "sprachen".
                        int i = 0;
                        while (reader.hasNext()) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("sprachen")) {
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        // Reset for each language object so values from the
                                        // previous language never carry over.
                                        locale = null;
                                        courseletId = null;
                                        while (reader.hasNext()) {
                                            name = reader.nextName();
                                            if (name.equals("locale")) {
                                                locale = reader.nextString();
                                            } else if (name.equals("courselets")) {
                                                reader.beginArray();
                                                while (reader.hasNext()) {
                                                    reader.beginObject();
                                                    while (reader.hasNext()) {
                                                        name = reader.nextName();
                                                        if (name.equals("id")) {
                                                            // The numeric id is stored as text, 42 becomes "42";
                                                            // with several courselets in the array, the last id
                                                            // overwrites the earlier ones.
                                                            courseletId = String.valueOf(reader.nextInt());
                                                        } else {
                                                            reader.skipValue();
                                                        }
                                                    }
                                                    reader.endObject();
                                                }
                                                reader.endArray();
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        reader.endObject();
                                        // A language missing its locale or any courselet id is
                                        // dropped, as are lesson entries beyond the number of
                                        // stored sections.
                                        if (locale != null && courseletId != null && sections.size() > i) {
                                            if (vocab) {
                                                sections.get(i).getVocabulary().put(locale, courseletId);
                                            } else {
                                                sections.get(i).getPhrasebook().put(locale, courseletId);
                                            }
                                        }
                                    }
                                    reader.endArray();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            i++;
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } else {
            reader.skipValue();
        }
    }

    /**
     * Builds a map from member name to Courselet and stores it in StructureLoader as a whole.
     */
    private void readCourselets(JsonReader reader) throws IOException {
        Map<String, Courselet> courselets = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String ident = reader.nextName();
            Courselet courselet = new Courselet(reader);
            // The lookup uses the member name, while readCourseletList registers courselets under
            // getId(), so the unit ident is copied only when the two match.
            Courselet existing = StructureLoader.getInstance().getCourselet(ident);
            if (existing != null) {
                courselet.setLerneinheitIdent(existing.getLerneinheitIdent());
            }
            // The "runtime" entry gets its id set from its member name.
            if (ident.equals("runtime")) {
                courselet.setId(ident);
            }
            courselets.put(ident, courselet);
        }
        reader.endObject();
        StructureLoader.getInstance().setCourselets(courselets);
    }

    /**
     * Flattens the arrays of every group into one list; group names are discarded, and duplicate
     * ids across groups are kept.
     */
    private void readTestCourselets(JsonReader reader) throws IOException {
        List<String> courselets = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            reader.nextName();
            reader.beginArray();
            while (reader.hasNext()) {
                String courseletId = reader.nextString();
                courselets.add(courseletId);
            }
            reader.endArray();
        }
        reader.endObject();
        StructureLoader.getInstance().setTestCourselets(courselets);
    }

    /**
     * Only the array length per key is kept: {"X":[a,b,c]} stores X to 3, and the elements
     * themselves are skipped.
     */
    private void readProgressCourselets(JsonReader reader) throws IOException {
        Map<String, Integer> courselets = new HashMap<>();
        reader.beginObject();
        int i;
        while (reader.hasNext()) {
            String ident = reader.nextName();
            i = 0;
            reader.beginArray();
            while (reader.hasNext()) {
                i++;
                reader.skipValue();
            }
            reader.endArray();
            courselets.put(ident, i);
        }
        reader.endObject();
        StructureLoader.getInstance().setCourseletCountingForIdent(courselets);
    }

    /**
     * Reads four string-to-string objects; "name_de" and "vhs_sprachen" become maps, while
     * "name_native" and "vhs_laender" become lists in file order. Each result replaces what
     * StructureLoader held before, even when its key was absent and the result is empty.
     */
    private void readSprachen(JsonReader reader) throws IOException {
        Map<String, String> languageMap = new HashMap<>();
        Map<String, String> vhsLanguages = new HashMap<>();
        List<Language> languages = new ArrayList<>();
        ArrayList<Country> countries = new ArrayList<>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("name_de")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    languageMap.put(reader.nextName(), reader.nextString());
                }
                reader.endObject();
            } else if (name.equals("vhs_sprachen")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    vhsLanguages.put(reader.nextName(), reader.nextString());
                }
                reader.endObject();
            } else  if (name.equals("name_native")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    languages.add(new Language(reader.nextName(), reader.nextString()));
                }
                reader.endObject();
            } else if (name.equals("vhs_laender")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    countries.add(new Country(reader.nextName(), reader.nextString()));
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        StructureLoader.getInstance().setLanguageMap(languageMap);
        StructureLoader.getInstance().setLanguages(languages);
        StructureLoader.getInstance().setVhsLanguages(vhsLanguages);
        StructureLoader.getInstance().setCountries(countries);
    }

    private void readTranslations(JsonReader reader) throws IOException {
        reader.beginObject();
        Map<String, Map<String, String>> translations = new HashMap<>();
        while (reader.hasNext()) {
            String key = reader.nextName();
            Map<String, String> translationMap = new HashMap<>();
            // A key whose value is not an object still gets an entry, with an empty map.
            if (reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    translationMap.put(reader.nextName(), reader.nextString());
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
            translations.put(key, translationMap);
        }
        reader.endObject();
        // Replaces Translator's translations through a static setter, not through StructureLoader.
        Translator.setTranslations(translations);
    }

    /**
     * Each array element is parsed as a Badge and routed by a substring of its ident, tested in
     * the order MHELP, MINFOANDROID, MLAUTTABELLE, MCONTEXTHELP; the first match wins. An ident
     * with none of these is dropped, though its courselets are still registered in
     * StructureLoader.
     */
    private void readMisc(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            Badge badge = new Badge(reader);
            if (badge.getIdent().contains("MHELP")) {
                StructureLoader.getInstance().setHelp(badge.getCourselets());
            } else if (badge.getIdent().contains("MINFOANDROID")) {
                StructureLoader.getInstance().setInfo(badge.getCourselets());
            } else if (badge.getIdent().contains("MLAUTTABELLE")) {
                StructureLoader.getInstance().setSoundTable(badge.getCourselets());
            } else if (badge.getIdent().contains("MCONTEXTHELP")) {
                StructureLoader.getInstance().setContextHelp(badge.getCourselets());
            }
        }
        reader.endArray();
    }



    // private read methods

    private CourseletLearnLevel readLevel(JsonReader reader) throws IOException {
        // Reads title, ident and the png image of one level object, skipping other keys.
        CourseletLearnLevel level = new CourseletLearnLevel();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("title")) {
                level.setTitle(reader.nextString());
            } else if (name.equals("ident")) {
                level.setIdent(reader.nextString());
            } else if (name.equals("image")) {
                level.setImage(readImage(reader));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return level;
    }

    /**
     * Reads one lesson object; "lernstufe" is an object whose ident becomes the level string that
     * parseDefinition compares with the first level's ident.
     */
    private CourseletSection readSection(JsonReader reader) throws IOException {
        CourseletSection section = new CourseletSection();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("login")) {
                section.setLogin(reader.nextString());
            } else if (name.equals("title")) {
                section.setTitle(reader.nextString());
            } else if (name.equals("lernstufe")) {
                section.setLevelString(readSectionLevel(reader));
            } else if (name.equals("ident")) {
                section.setIdent(reader.nextString());
            } else if (name.equals("image")) {
                section.setImage(readImage(reader));
            } else if (name.equals("lernziele")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("heading")) {
                        section.setTargetTitle(reader.nextString());
                    } else if (key.equals("list")) {
                        section.setTargetList(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (name.equals("einheiten")) {
                // Units are read in order, and each unit's courselets are tagged with that unit's
                // ident.
                ArrayList<CourseletUnit> units = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    CourseletUnit unit = readUnit(reader);
                    units.add(unit);
                }
                reader.endArray();
                section.setUnits(units);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return section;
    }


    /**
     * The ident is stored in the shared field before the courselets are read, so the tagging only
     * comes out right when "ident" comes before "courselets" in the unit object.
     */
    private CourseletUnit readUnit(JsonReader reader) throws IOException {
        CourseletUnit unit = new CourseletUnit();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("title")) {
                unit.setTitle(reader.nextString());
            } else if (name.equals("type")) {
                unit.setType(reader.nextString());
            } else if (name.equals("ident")) {
                lerneinheitIdent = reader.nextString();
                unit.setIdent(lerneinheitIdent);
            } else if (name.equals("lernziele")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("heading")) {
                        unit.setTargetTitle(reader.nextString());
                    } else if (key.equals("list")) {
                        unit.setTargetList(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (name.equals("courselets")) {
                unit.setCourselets(readCourseletList(reader, lerneinheitIdent));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return unit;
    }


    // shared read methods
    public static String readImage(JsonReader reader) throws IOException {
        // Expects an object; returns its "png" string, or null when there is no such member.
        String imageString = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("png")) {
                imageString = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return imageString;
    }


    /**
     * Expects an object and returns its "ident" string, or null when absent.
     */
    public static String readSectionLevel(JsonReader reader) throws IOException {
        String levelIdent = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("ident")) {
                levelIdent = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return levelIdent;
    }

    /**
     * Uses "" as the lerneinheit ident, for courselets that belong to no unit.
     */
    public static List<Courselet> readCourseletList(JsonReader reader) throws IOException {
        return readCourseletList(reader, "");
    }

    /**
     * Every parsed courselet is tagged with the given ident and returned, duplicates included. It
     * is added to StructureLoader only if its id is unknown there, so the first object read for an
     * id stays registered.
     */
    public static List<Courselet> readCourseletList(JsonReader reader, String lerneinheitIdent) throws IOException {
        List<Courselet> courselets = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Courselet courselet = new Courselet(reader);
            courselet.setLerneinheitIdent(lerneinheitIdent);
            courselets.add(courselet);
            if (StructureLoader.getInstance().getCourselet(courselet.getId()) == null) {
                StructureLoader.getInstance().addCourselet(courselet.getId(), courselet);
            }
        }
        reader.endArray();
        return courselets;
    }
}
