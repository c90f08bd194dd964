/*
 * Holds app-wide build options as static fields on the base class of the start screen, so any code
 * can read them without an instance. The final fields are constants; the others can be reassigned
 * at runtime.
 */
package de.renvino.webweaver;

import android.app.Activity;

public class StartBaseActivity extends Activity {

    public static boolean isProVersion = true;
    public static boolean isOnlyForFreeEnabledVersion = false;
    public static boolean isBoardAndMessagesDisabled = false;
    public static final boolean COURSELET_HAS_LEARN_LEVELS = false;
    public static final boolean COURSELET_HAS_SOUND_TABLE = false;
    public static final boolean COURSELET_HAS_TEXT_TO_SPEECH = false;
    public static String addDomainToUserIfMissing = "@portal.example";
    public static final boolean START_WITH_COURSELETS = false;

    public static final boolean COURSELETS_HAS_VOCABULARY = false;
    public static final boolean COURSELETS_HAS_PHRASEBOOK = false;
    public static final boolean COURSELET_HAS_CONTEXT_HELP = false;

    public static final boolean HAS_NEWS_ICON = false;
    public static final boolean HAS_TASKS_ICON = false;

    public static final boolean SHOW_MATERIALS_ICON = false;
    public static final boolean SHOW_ONLY_BUSINESS_AT_SCHOOL_ICONS = false;

    public static final boolean COURSELET_LANGUAGES_AVAILABLE = false;

    public static boolean showQuota = true;
}
