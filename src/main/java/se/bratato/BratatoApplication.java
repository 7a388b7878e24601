package se.bratato;

import android.app.Application;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.bugsnag.android.Bugsnag;
import com.calroto.transport.core.Transport;
import com.efritin.BuildConfig;
import com.efritin.R;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import se.bratato.api.HttpHeader;
import se.bratato.api.UserAgent;
import se.bratato.api.http.HttpRequest;
import se.bratato.api.rx.RxRequest;
import se.bratato.chat.LayerChatManager;
import se.bratato.fragment.DebugInfoFragment;

/**
 * The application: holds the app-wide context and trackers, and points the API client at its backend.
 */
public class BratatoApplication extends Application {

    public static Context appContext;
    public static BratatoApplication instance;
    public static MixpanelAPI mixpanel;
    public static final VisibilityTracker visibilityTracker = new VisibilityTracker();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();

        HttpRequest.BASE_URL = getString(R.string.api_base_url);
        Transport.BASE_URL = getString(R.string.chat_base_url);
        HttpRequest.HEADERS.put(HttpHeader.USER_AGENT, UserAgent.USER_AGENT);
        HttpRequest.HEADERS.put(HttpHeader.APPLICATION_NAME, "marketapp");
        HttpRequest.HEADERS.put(HttpHeader.APPLICATION_VERSION, String.valueOf(BuildConfig.VERSION_CODE));
        HttpRequest.HEADERS.put(HttpHeader.APPLICATION_IDENTIFIER, getPackageName());
        RxRequest.setDelay(DebugInfoFragment.getRequestDelay());

        Bugsnag.init(this, getString(R.string.bugsnag_api_key));
        Adjust.onCreate(new AdjustConfig(this, getString(R.string.adjust_app_token),
                                         AdjustConfig.ENVIRONMENT_PRODUCTION));
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
        LayerChatManager.INSTANCE.registerListeners();
    }

    /**
     * Whether a session is running and the app is on screen, as the activities report it.
     */
    public static class VisibilityTracker {
        private boolean sessionStarted;
        private boolean idle;

        public void onSessionStarted() {
            sessionStarted = true;
        }

        public void onSessionEnded() {
            sessionStarted = false;
        }

        public void onAppIdle() {
            idle = true;
        }

        public void onAppForeground() {
            idle = false;
        }
    }
}
