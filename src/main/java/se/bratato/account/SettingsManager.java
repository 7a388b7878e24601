/*
 * Holds user settings in the default SharedPreferences and caches each one in a field that is
 * loaded on first read. It publishes locale and data-saving changes to subscribers. Setters write
 * to both the field and preferences, and the notification setters emit nothing. The getters'
 * defaults apply only when nothing is stored: the locale from LocaleHelper.firstLocaleOr("en"),
 * data saving off, and every notification on.
 */
package se.bratato.account;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import rx.Observable;
import rx.subjects.PublishSubject;

import java.util.Locale;

import se.bratato.BratatoApplication;
import se.bratato.ui.LocaleHelper;

public enum SettingsManager {

    INSTANCE;

    public void setLanguage(String locale) {
        // locale must be non-null because equals is called on it. The tag is parsed and published
        // only when it differs from the stored one, but the app locale is applied on every call.
        // commit writes synchronously, unlike the other setters' apply.
        if (!locale.equals(prefs.getString("SETTING_LANGUAGE", null))) {
            prefs.edit().putString("SETTING_LANGUAGE", locale).commit();
            this.locale = LocaleHelper.parseLocale(locale);
            localeSubject.onNext(this.locale);
        }
        LocaleHelper.setAppLocale(getLocale());
    }

    public void setDataSaving(boolean enable) {
        // Emits on every call, even when the value is unchanged.
        prefs.edit().putBoolean("SETTING_DATA_SAVING_MODE", enable).apply();
        dataSaving = enable;
        dataSavingSubject.onNext(dataSaving);
    }

    public Locale getLocale() {
        // Parsed once and then reused until setLanguage replaces it.
        if (locale == null) {
            this.locale = LocaleHelper.parseLocale(
                    prefs.getString("SETTING_LANGUAGE", LocaleHelper.firstLocaleOr("en")));
        }
        return locale;
    }

    public boolean isDataSaving() {
        if (dataSaving == null) {
            dataSaving = prefs.getBoolean("SETTING_DATA_SAVING_MODE", false);
        }
        return dataSaving;
    }

    public void setNotifyMyAds(boolean enable) {
        notifyMyAds = enable;
        prefs.edit().putBoolean("SETTING_NOTIFICAION_MY_ADS", enable).apply();
    }

    public boolean isNotifyMyAds() {
        if (notifyMyAds == null) {
            notifyMyAds = prefs.getBoolean("SETTING_NOTIFICAION_MY_ADS", true);
        }
        return notifyMyAds;
    }

    public void setNotifyChatMessages(boolean enable) {
        notifyChatMessages = enable;
        prefs.edit().putBoolean("SETTING_NOTIFICAION_CHAT_MESSAGES", enable).apply();
    }

    public boolean isNotifyChatMessages() {
        if (notifyChatMessages == null) {
            notifyChatMessages = prefs.getBoolean("SETTING_NOTIFICAION_CHAT_MESSAGES", true);
        }
        return notifyChatMessages;
    }

    public void setNotifyMarketHighlights(boolean enable) {
        this.notifyMarketHighlights = enable;
        prefs.edit().putBoolean("SETTING_NOTIFICAION_MARKET_HIGHLIGHTS", enable).apply();
    }

    public boolean isNotifyMarketHighlights() {
        if (notifyMarketHighlights == null) {
            notifyMarketHighlights = prefs.getBoolean("SETTING_NOTIFICAION_MARKET_HIGHLIGHTS", true);
        }
        return notifyMarketHighlights;
    }

    public Observable<Locale> getLocaleChanges() {
        return localeSubject.asObservable();
    }

    public Observable<Boolean> getDataSavingChanges() {
        return dataSavingSubject.asObservable();
    }

    /**
     * The application context is read once, when INSTANCE is initialized.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BratatoApplication
            .appContext);

    /**
     * Null means the value has not yet been read from preferences; each getter fills its field on
     * first use.
     */
    private Locale locale;
    private Boolean dataSaving;
    private Boolean notifyMyAds;
    private Boolean notifyChatMessages;
    private Boolean notifyMarketHighlights;

    private final PublishSubject<Locale> localeSubject = PublishSubject.create();
    private final PublishSubject<Boolean> dataSavingSubject = PublishSubject.create();
}
