/*
 * Shows the chat tab as one of five screens (conversation list, empty, chat error, signed out or
 * loading), picked in createView from the chat manager's readiness and authentication and the
 * account's login state. onCreate subscribes to three LayerChatManager streams, each kept until
 * the DESTROY event. Each stream calls refreshView only when its event could change which screen
 * fits. The last authentication result is kept in syncResult, so a later createView can show the
 * error screen. ConversationsState pairs each screen with the layout it inflates.
 */
package se.bratato.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.efritin.R;
import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.listeners.LayerSyncListener;

import rx.functions.Action1;

import se.bratato.activity.RegisterActivity;
import se.bratato.activity.main.MainActivity;
import se.bratato.activity.main.MainTab;
import se.bratato.activity.postedit.PostEditAdActivity;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.Session;
import se.bratato.chat.CustomLinearLayoutManager;
import se.bratato.chat.LayerChatManager;
import se.bratato.decoration.DividerItemDecoration;
import se.bratato.fragment.base.BaseFragment;
import se.bratato.account.AccountManager;
import se.bratato.lifecycle.LifecycleFragment;
import se.bratato.widget.ActivityViewHelper;

public class ConversationsFragment extends BaseFragment {

    /**
     * Screen chosen by the last createView. The subscriptions read it to decide whether an event
     * needs a refresh.
     */
    private ConversationsState state;
    /**
     * Only assigned in the signed-out branch of createView. The sign-in/sign-up buttons and
     * onActivityResult use it.
     */
    private ActivityViewHelper signInHelper;
    /**
     * Latest authentication result: first is the Boolean, second the Throwable. A non-null second
     * selects LAYER_ERROR while logged in but not authenticated; the retry button resets it to
     * null.
     */
    private Pair<Boolean, Throwable> syncResult;

    public static ConversationsFragment newInstance() {
        return new ConversationsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sync events refresh only while the loading screen is up. For example, a sync event
        // arriving while the list or signed-out screen shows is ignored.
        bindUntilEvent(
                LifecycleFragment.FragmentEvent.DESTROY,
                LayerChatManager.INSTANCE.observeSyncState())
                .subscribe(
                        new Action1<LayerSyncListener.SyncType>() {
                            @Override
                            public void call(final LayerSyncListener.SyncType syncType) {
                                if (state == ConversationsState.LOADING) {
                                    refreshView();
                                }
                            }
                        },
                        new ErrorHandler()
                );

        // Conversation changes refresh unless the list screen is up with conversations present.
        // When the last conversation disappears the list is rebuilt, so createView can pick the
        // empty layout; in any other state every change refreshes.
        bindUntilEvent(
                LifecycleFragment.FragmentEvent.DESTROY,
                LayerChatManager.INSTANCE.observeChanges())
                .subscribe(
                        new Action1<LayerChange>() {
                            @Override
                            public void call(final LayerChange layerChange) {
                                if (state != ConversationsState.LIST || LayerChatManager.INSTANCE.getConversations().isEmpty()) {
                                    refreshView();
                                }
                            }
                        },
                        new ErrorHandler()
                );
        bindUntilEvent(
                LifecycleFragment.FragmentEvent.DESTROY,
                LayerChatManager.INSTANCE.observeAuthState())
                .subscribe(
                        new Action1<Pair<Boolean, Throwable>>() {
                            @Override
                            public void call(final Pair<Boolean, Throwable> result) {
                                // The result is stored before refreshing, so createView sees the
                                // new error (or its absence) when it picks the screen.
                                syncResult = result;
                                refreshView();
                            }
                        },
                        new ErrorHandler()
                );
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getActivity().setTitle(R.string.conversations_actionbar_title_swap);
        // Reset on every view creation; each branch below then assigns the screen it inflates.
        state = ConversationsState.LOADING;

        ViewGroup layout;
        // Branches in order: chat ready (list or empty); logged in but chat not authenticated
        // (error or loading); logged out yet still authenticated (loading); otherwise signed out.
        // The final branch also covers a logged-in, authenticated account whose chat is not ready
        // yet.
        if (LayerChatManager.INSTANCE.isReadyForChat()) {
            if (LayerChatManager.INSTANCE.getConversations().isEmpty()) {
                if (state != ConversationsState.EMPTY) {
                    state = ConversationsState.EMPTY;
                }
                // The empty screen offers two exits: browsing ads on the main SERP tab, or posting
                // an ad.
                layout = (ViewGroup) inflater.inflate(state.layoutResId, container, false);
                layout.findViewById(R.id.conversations_empty_browse_ads).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                startActivity(MainActivity.createIntentForItem(getContext(), MainTab.SERP));
                            }
                        }
                );
                layout.findViewById(R.id.conversations_empty_post_ad).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                startActivity(PostEditAdActivity.createIntent(getContext()));
                            }
                        }
                );
            } else {
                if (state != ConversationsState.LIST) {
                    state = ConversationsState.LIST;
                }
                layout = (ViewGroup) inflater.inflate(state.layoutResId, container, false);
                RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.conversations_recycler_view);
                recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
                // Tells RecyclerView that adapter changes never alter its own size, so it can skip
                // re-measuring itself.
                recyclerView.setHasFixedSize(true);

                LinearLayoutManager layoutManager = new CustomLinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

                // Header and footer layouts are set on the adapter before it is attached, and
                // reload runs after attaching.
                ConversationListAdapter adapter = new ConversationListAdapter(getActivity());
                adapter.setHeaderLayoutRes(R.layout.fragment_conversations_header);
                adapter.setFooterLayoutRes(R.layout.fragment_conversation_footer);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
                adapter.reload();

                DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
                // With change animations off, an updated row is rebound in place instead of
                // cross-fading between old and new views.
                itemAnimator.setSupportsChangeAnimations(false);
                recyclerView.setItemAnimator(itemAnimator);
            }
        } else if (AccountManager.INSTANCE.isLoggedIn() && !LayerChatManager.INSTANCE.isAuthenticated()) {
            // Error only when a result carried a Throwable. No result yet, a cleared result or an
            // error-free result shows loading.
            if (syncResult != null && syncResult.second != null) {
                state = ConversationsState.LAYER_ERROR;
                layout = (ViewGroup) inflater.inflate(state.layoutResId, container, false);
                layout.findViewById(R.id.conversations_layer_error_retry).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                // After re-authenticating, the stored result is cleared so the
                                // refresh shows loading instead of the old error until a new
                                // result arrives.
                                LayerChatManager.INSTANCE.authenticate();
                                syncResult = null;
                                refreshView();
                            }
                        }
                );
            } else {
                state = ConversationsState.LOADING;
                layout = (ViewGroup) inflater.inflate(state.layoutResId, container, false);
            }
        } else if (!AccountManager.INSTANCE.isLoggedIn() && LayerChatManager.INSTANCE.isAuthenticated()) {
            // Logged out while the chat session is still authenticated: shown as loading.
            state = ConversationsState.LOADING;
            layout = (ViewGroup) inflater.inflate(state.layoutResId, container, false);
        } else {
            if (state != ConversationsState.SIGNED_OUT) {
                state = ConversationsState.SIGNED_OUT;
            }
            layout = (ViewGroup) inflater.inflate(state.layoutResId, container, false);
            // The form helper toggles the layout between sign-in and sign-up modes. Each toggle
            // button also swaps the explanatory text to match.
            signInHelper = ActivityViewHelper.createForm(getActivity(), layout);
            final View loginButton = layout.findViewById(R.id.sign_in_login_button);
            final View registerButton = layout.findViewById(R.id.sign_in_register_button);
            final TextView description = (TextView) layout.findViewById(R.id.conversation_login_description);
            final View signUpEmailButton = layout.findViewById(R.id.sign_in_sign_up_email_button);
            // Sign-up text is the initial description.
            description.setText(R.string.conversations_explain_sign_up_text);

            signUpEmailButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Request code 3 is matched in onActivityResult.
                            startActivityForResult(RegisterActivity.createIntent(getContext()), 3);
                        }
                    }
            );
            registerButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            description.setText(R.string.conversations_explain_sign_up_text);
                            signInHelper.showSignUpMode();
                        }
                    }
            );
            loginButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            description.setText(R.string.conversations_explain_sign_in_text);
                            signInHelper.showSignInMode();
                        }
                    }
            );
        }
        return layout;
    }

    @Override
    protected void onSessionChanged(final Session old, final Session value) {
        refreshView();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful registration started from the sign-up button, the form switches to
        // sign-in mode.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            signInHelper.showSignInMode();
        }
    }

    /**
     * Each constant assigns layoutResId in its own instance initializer; createView inflates
     * state.layoutResId.
     */
    private enum ConversationsState {
        LIST {
            {
                layoutResId = R.layout.fragment_conversations;
            }
        },
        LAYER_ERROR {
            {
                layoutResId = R.layout.fragment_conversations_layer_error;
            }
        },
        EMPTY {
            {
                layoutResId = R.layout.fragment_conversations_empty;
            }
        },
        SIGNED_OUT {
            {
                layoutResId = R.layout.fragment_conversations_signed_out;
            }
        },
        LOADING {
            {
                layoutResId = R.layout.fragment_conversation_loading;
            }
        };
        /**
         * Assigned once per constant and read only through the current state.
         */
        int layoutResId;
    }
}
