/*
 * Sets up process-wide services when the app starts: the database helper and data source, a static
 * context, and a text-to-speech engine. Its static methods let other code speak text, re-apply the
 * speech language from the translator's current language, and look up string resources by name.
 * They all rely on state set in onCreate, so they work only after it has run.
 */
package de.renvino.webweaver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.orm.DataBaseHelper;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.Translator;

import java.util.Locale;

public class WebWeaverApplication extends Application {

    static Context mContext;
    static TextToSpeech textToSpeech;
    static boolean textToSpeechOn = true;
    public static String INSTALL_TTS_BROADCAST = "install-tts";

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper is initialised before DataSource.init, which runs next.
        DataBaseHelper.init("webweaver2.db",26,
                new String[]{"de.renvino.webweaver.api.model"},
                new String[]{"CourseletResult","CourseletDetailResult","CourseletSuspendData","MailFolder","Email","User","Message"});
        DataSource.init(this);
        mContext = this;
        initTextToSpeech();
    }

    private void initTextToSpeech(){
        // Engine setup is asynchronous, so the language is applied only once onInit reports
        // success.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    updateSpeechLanguage(true);
                }
            }
        });
    }

    public static void updateSpeechLanguage(boolean showInstallDialog){
        if(textToSpeechOn && textToSpeech != null){
            if(Translator.getCurrentLanguage()!=null) {
                Locale locale = new Locale(Translator.getCurrentLanguage());
                int result = textToSpeech.setLanguage(locale);
                // If voice data is missing or the language is unsupported, a local broadcast with
                // INSTALL_TTS_BROADCAST goes to any registered receivers, but only when
                // showInstallDialog is true.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    if(showInstallDialog)
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(INSTALL_TTS_BROADCAST));
                }
            }
        }
    }

    public static void speak(String text){
        if(textToSpeech!=null){
            // Current speech stops even when speech is off; QUEUE_FLUSH then replaces anything
            // still queued.
            if(textToSpeech.isSpeaking())
                textToSpeech.stop();
            if(textToSpeechOn){
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    @Override
    public void onTerminate() {
        if(textToSpeech!=null){
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onTerminate();
    }

    public static Context getContext(){return mContext;}

    public static String getTranslation(String key){
        String packageName = getContext().getPackageName();
        // getIdentifier gives 0 for an unknown name, so getString throws NotFoundException and the
        // key itself is returned, e.g. a missing "foo" returns "foo".
        int resId  = getContext().getResources().getIdentifier( key, "string", packageName);
        try {
            return getContext().getString(resId);
        }catch (Resources.NotFoundException e){ }
        return key;
    }
}
