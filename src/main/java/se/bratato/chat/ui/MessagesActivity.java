/*
 * Shows the message thread for one ad and lets the user send messages in it. onCreate resolves the
 * conversation from intent extras, either a JSON-serialized ad or a conversation id. It fills the
 * ad header from the conversation's metadata or, when no conversation exists yet, from the ad
 * itself. Tapping the header fetches the ad and opens its detail screen. The send button posts
 * straight into an existing conversation; without one, the first send asks LayerChatManager to
 * create it and holds messages in pendingMessages until the callback.
 */
package se.bratato.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.efritin.R;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.Metadata;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

import se.bratato.BratatoApplication;
import se.bratato.activity.BaseActivity;
import se.bratato.activity.addetail.AdDetailActivity;
import se.bratato.api.ApiWrapper;
import se.bratato.api.error.ErrorHandler;
import se.bratato.api.models.response.GetAd;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.category.CategoryManager;
import se.bratato.chat.CustomLinearLayoutManager;
import se.bratato.chat.LayerChatManager;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.json.Json;
import se.bratato.locations.LocationManager;
import se.bratato.notify.Notification;
import se.bratato.ui.ViewUtils;

public class MessagesActivity extends BaseActivity {

    /**
     * Null until found in onCreate or created by the first send.
     */
    private Conversation conversation;
    private MessageListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Header fields, filled from conversation metadata or from the ad; imageUrl stays null when
     * there is no image.
     */
    private String imageUrl;
    private String adTitle;
    private String location;
    private String category;
    private String sellerId;
    private String adId;
    /**
     * Set only when launched with the extraAd extra.
     */
    private SimpleAd ad;
    /**
     * Latest ad fetch; a new tap unsubscribes the previous one so only the latest fetch can open
     * the detail screen.
     */
    private Subscription adSubscription;
    /**
     * Messages typed before the conversation exists. They are sent in order once it is ready, and
     * dropped on failure.
     */
    private final List<Message> pendingMessages = new ArrayList<>();

    /**
     * The ad travels as JSON under extraAd. CLEAR_TOP closes activities above an existing instance
     * of this screen in the task.
     */
    public static Intent createIntent(final Context context, final SimpleAd ad) {
        final Intent intent = new Intent(context, MessagesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extraAd", Json.toJson(ad));
        return intent;
    }

    /**
     * The id is stored as a string and parsed as a Uri in onCreate.
     */
    public static Intent createIntent(final Context context, final String conversationId) {
        final Intent intent = new Intent(context, MessagesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extraConversationId", conversationId);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        String title = "";

        // Both extras are checked; when both are present the conversation id wins, because its
        // lookup overwrites the one found by ad id and seller account id.
        if (StringUtils.isNotEmpty(getIntent().getExtras().getString("extraAd"))) {
            ad = Json.fromJson(getIntent().getExtras().getString("extraAd"), SimpleAd.class);
            conversation = LayerChatManager.INSTANCE.findConversation(ad.getId(), ad.getAccount().getId());
        }
        if (StringUtils.isNotEmpty(getIntent().getExtras().getString("extraConversationId"))) {
            conversation = LayerChatManager.INSTANCE.getConversation(Uri.parse(getIntent().getExtras().getString("extraConversationId")));
        }

        // Metadata values are strings parsed to ints. For example, ad_location_id "12" becomes
        // findLocation(12), whose title fills the header.
        if (conversation != null) {
            Metadata metadata = conversation.getMetadata();
            title = LayerChatManager.INSTANCE.getOtherPartyName(conversation.getMetadata());
            sellerId = LayerChatManager.INSTANCE.getOtherPartyAccountId(conversation.getMetadata());
            adId = LayerChatManager.INSTANCE.getAdId(conversation.getId());
            // The image URL is built only when metadata has an image id; otherwise no photo is
            // loaded.
            if (metadata.containsKey("ad_image_id")) {
                String imageId = (String) metadata.get("ad_image_id");
                String baseUrl = (String) metadata.get("ad_image_base_url");
                this.imageUrl = ImageUrlBuilder.of(baseUrl, imageId).setFitted(false).build(ImageUsage.LIST);
            }
            adTitle = (String) metadata.get("ad_title");
            location = LocationManager.INSTANCE.findLocation(Integer.parseInt((String) metadata.get("ad_location_id"))).getTitle();
            category = CategoryManager.INSTANCE.getCategory(Integer.parseInt((String) metadata.get("ad_category_id"))).getName();
        } else {
            // With neither a conversation nor an ad there is nothing to show, so the activity
            // finishes and returns before any view setup.
            if (ad == null) {
                finish();
                return;
            }
            title = ad.getContactCard().getName();
            sellerId = ad.getAccount().getId();
            adId = ad.getId();
            if (ad.hasImages()) {
                this.imageUrl = ImageUrlBuilder.of(ad.getImages().getBaseUri(), ad.getImages().getFirstId())
                        .setFitted(false)
                        .build(ImageUsage.LIST);
            }
            adTitle = ad.getTitle();
            location = ad.getArea().getName();
            category = ad.getCategory().getName();
        }

        // The adapter may get a null conversation here; setConversation supplies it after
        // creation.
        adapter = new MessageListAdapter(this, conversation, sellerId);
        adapter.setHeaderLayoutRes(R.layout.messages_header);
        adapter.refresh();
        // A new row scrolls smoothly into view; a full data change jumps to the last item. For
        // example, header plus three messages is four items, so it scrolls to position 3. Both
        // listeners read the recyclerView field assigned further down.
        adapter.setItemInsertedListener(new MessageListAdapter.OnItemInsertedListener() {
            @Override
            public void onItemInserted(final int position) {
                recyclerView.smoothScrollToPosition(position);
            }
        });

        adapter.setDataChangedListener(new MessageListAdapter.OnDataChangedListener() {
            @Override
            public void onDataChanged() {
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        });

        setTitle(title);

        // Ad overlay
        final AppBarLayout appBar = (AppBarLayout) findViewById(R.id.messages_app_bar_layout);
        // The overlay fades in as a loading cue while the ad is fetched.
        final FrameLayout adOverlay = (FrameLayout) findViewById(R.id.messages_ad_overlay);

        final ViewGroup adItem = (ViewGroup) findViewById(R.id.messages_ad_item);
        // Only ACTION_DOWN is handled and consumed. Returning false for other actions lets them
        // pass on.
        adItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final Animation fadeInAnimation = AnimationUtils.loadAnimation(MessagesActivity.this, android.R.anim.fade_in);
                    fadeInAnimation.setInterpolator(new DecelerateInterpolator());
                    fadeInAnimation.setDuration(300);
                    // fillAfter keeps the overlay faded in until finallyDo cancels the animation.
                    fadeInAnimation.setFillAfter(true);
                    adOverlay.startAnimation(fadeInAnimation);

                    if (adSubscription != null) {
                        adSubscription.unsubscribe();
                    }
                    // Bound until DESTROY. finallyDo runs on both success and error, so the
                    // overlay animation is always cancelled.
                    adSubscription = bindUntilEvent(ActivityEvent.DESTROY, ApiWrapper.getAd(adId, 5))
                            .finallyDo(
                                    new Action0() {
                                        @Override
                                        public void call() {
                                            fadeInAnimation.cancel();
                                        }
                                    }
                            )
                            .subscribe(
                                    new Action1<GetAd>() {
                                        @Override
                                        public void call(final GetAd getAd) {
                                            startActivity(AdDetailActivity.createDeeplinkIntent(MessagesActivity.this, getAd));
                                        }
                                    },
                                    new ErrorHandler() {
                                        @Override
                                        protected void onCode(final int code) {
                                            // A 404 shows a fetch-error notification; other codes
                                            // get the default ErrorHandler handling.
                                            if (code == 404) {
                                                new Notification(BratatoApplication.appContext).setMessageRes(R.string.message_ad_fetching_error);
                                            } else {
                                                super.onCode(code);
                                            }
                                        }
                                    });
                    return true;
                }
                return false;
            }
        });

        // The photo is loaded only for a non-empty URL, center-cropped into the header image.
        if (StringUtils.isNotEmpty(imageUrl)) {
            final ImageView photo = (ImageView) adItem.findViewById(R.id.messages_ad_photo);
            Glide
                    .with(getContext())
                    .load(imageUrl)
                    .centerCrop()
                    .into(photo);
        }
        ((TextView) adItem.findViewById(R.id.messages_ad_title)).setText(adTitle);
        ((TextView) adItem.findViewById(R.id.messages_ad_location_category)).setText(String.format("%s, %s", location, category));
        recyclerView = (RecyclerView) this.findViewById(R.id.messages_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Vertical and not reversed, with stackFromEnd off, so rows fill from the top. The adapter
        // listeners handle keeping the newest message visible.
        layoutManager = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Updated rows are rebound in place rather than cross-faded.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        // General UI

        final EditText input = (EditText) findViewById(R.id.messages_input);

        // The active button is visible only while the input holds non-blank text; the inactive
        // view is never changed here.
        final View messageButtonInactive = findViewById(R.id.messages_button_inactive);
        final View messageButtonActive = findViewById(R.id.messages_button_active);
        messageButtonActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Trimmed, so whitespace-only input sends nothing.
                String text = input.getText().toString().trim();
                if (!StringUtils.isEmpty(text)) {
                    final Message message = LayerChatManager.INSTANCE.newMessage(MessagesActivity.this, text);
                    // Three cases. An existing conversation gets the message directly. No
                    // conversation and an empty queue means this is the first message: queue it,
                    // show it and request creation. A non-empty queue means creation is in flight,
                    // so the message is only queued and shown. For example, "hi" then "there"
                    // before the callback: createConversation runs once, and both are sent in
                    // order on ready.
                    if (conversation != null) {
                        conversation.send(message);
                    } else if (pendingMessages.isEmpty()) {
                        pendingMessages.add(message);
                        adapter.addMessage(message);
                        LayerChatManager.INSTANCE.createConversation(adId, sellerId, new LayerChatManager.ConversationCallback() {
                            @Override
                            public void onConversationReady(final Conversation newConversation) {
                                // Assigned before draining, so later sends take the direct path;
                                // the adapter then switches to the real conversation.
                                conversation = newConversation;
                                for (Message message : pendingMessages) {
                                    conversation.send(message);
                                }
                                pendingMessages.clear();
                                adapter.setConversation(conversation);
                            }

                            @Override
                            public void onFailure() {
                                // On failure the queued messages are dropped, the user is notified
                                // and the screen closes.
                                pendingMessages.clear();
                                new Notification(BratatoApplication.appContext).setMessageRes(R.string.messages_error_conversation_create);
                                finish();
                            }
                        });
                    } else {
                        pendingMessages.add(message);
                        adapter.addMessage(message);
                    }
                    // Clearing the input fires onTextChanged, which hides the active send button.
                    input.setText(null);
                }
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
                // The visibility checks run each scale animation only when the button's state
                // actually flips, not on every keystroke.
                if (StringUtils.isBlank(charSequence) && messageButtonActive.getVisibility() == View.VISIBLE) {
                    ViewUtils.scaleDown(messageButtonActive);
                    messageButtonActive.setVisibility(View.INVISIBLE);
                } else if (StringUtils.isNotBlank(charSequence) && messageButtonActive.getVisibility() != View.VISIBLE) {
                    messageButtonActive.setVisibility(View.VISIBLE);
                    ViewUtils.scaleUp(messageButtonActive);
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {

            }
        });
    }
}
