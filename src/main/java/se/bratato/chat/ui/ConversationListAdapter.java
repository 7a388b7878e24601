package se.bratato.chat.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.efritin.R;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Metadata;
import com.calroto.sdk.query.RecyclerViewController;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import se.bratato.chat.LayerChatManager;
import se.bratato.chat.MessageTextExtractor;
import se.bratato.imageurl.ImageUrlBuilder;
import se.bratato.imageurl.ImageUsage;
import se.bratato.account.SettingsManager;
import se.bratato.date.ExtendedCalendar;
import se.bratato.date.RelativeTimeFormatter;
import se.bratato.widget.HeaderFooterAdapter;

public class ConversationListAdapter extends HeaderFooterAdapter implements RecyclerViewController.Callback {

    private final RecyclerViewController<Conversation> controller;
    private final Context context;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
    private final int viewTypeDefault = 0;
    private final int viewTypeAlternate = 1;


    public ConversationListAdapter(final Context context) {
        super();
        this.context = context;
        controller = LayerChatManager.INSTANCE.newConversationList(this);
    }

    @Override
    protected Object getDataItem(final int dataPosition) {
        return getConversation(dataPosition);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_item, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        controller.updateBoundPosition(toAdapterPosition(position));
        if (holder instanceof ConversationViewHolder) {
            ConversationViewHolder viewHolder = (ConversationViewHolder) holder;
            Conversation conversation = (Conversation) getItemAt(position);
            Metadata metadata = conversation.getMetadata();
            viewHolder.setConversation(conversation);

            if (conversation.getLastMessage() != null) {
                viewHolder.lastMessage.setText(MessageTextExtractor.getMessageText(conversation.getLastMessage()));
            }
            if (conversation.getLastMessage() != null && conversation.getLastMessage().getSentAt() != null) {
                final String relativeTime = RelativeTimeFormatter.formatRelative(
                        ExtendedCalendar.parseTimestamp(dateFormat.format(conversation.getLastMessage().getSentAt())),
                        SettingsManager.INSTANCE.getLocale()
                );
                viewHolder.time.setText(relativeTime);
            }

            if (metadata.containsKey("ad_image_id")) {
                String imageId = (String) metadata.get("ad_image_id");
                String baseUrl = (String) metadata.get("ad_image_base_url");
                String imageUrl = ImageUrlBuilder.of(baseUrl, imageId).setFitted(true).build(ImageUsage.LIST);
                Glide.with(context)
                        .load(imageUrl)
                        .into(viewHolder.photo);
            } else {
                viewHolder.photo.setImageResource(R.drawable.icon_conversation_list_no_photo);
            }
            if (conversation.getTotalUnreadMessageCount() > 0) {
                viewHolder.redDot.setVisibility(View.VISIBLE);
                viewHolder.chatPartnerName.setTypeface(null, Typeface.BOLD);
                viewHolder.lastMessage.setTextColor(ContextCompat.getColor(context, R.color.primary_dark));
            } else {
                viewHolder.redDot.setVisibility(View.INVISIBLE);
                viewHolder.chatPartnerName.setTypeface(null, Typeface.NORMAL);
                viewHolder.lastMessage.setTextColor(ContextCompat.getColor(context, R.color.olive_soap));
            }
            String name = LayerChatManager.INSTANCE.getOtherPartyName(metadata);
            viewHolder.chatPartnerName.setText(name);
            viewHolder.adTitle.setText((String) metadata.get("ad_title"));
        }
    }


    public void reload() {
        controller.execute();
    }

    @Override
    public int getDataCount() {
        return controller.getItemCount();
    }

    protected Conversation getConversation(final int dataPosition) {
        return controller.getItem(dataPosition);
    }

    @Override
    public void onQueryDataSetChanged(final RecyclerViewController controller) {
        notifyDataSetChanged();
    }

    @Override
    public void onQueryItemChanged(final RecyclerViewController controller, final int position) {
        notifyItemChanged(toAdapterPosition(position));
    }

    @Override
    public void onQueryItemRangeChanged(final RecyclerViewController controller, final int positionStart, final int positionEnd) {
        notifyItemRangeChanged(toAdapterPosition(positionStart), toAdapterPosition(positionEnd));
    }

    @Override
    public void onQueryItemInserted(final RecyclerViewController controller, final int position) {
        notifyItemInserted(toAdapterPosition(position));
    }

    @Override
    public void onQueryItemRangeInserted(final RecyclerViewController controller, final int positionStart, final int positionEnd) {
        notifyItemRangeInserted(toAdapterPosition(positionStart), toAdapterPosition(positionEnd));
    }

    @Override
    public void onQueryItemRemoved(final RecyclerViewController controller, final int position) {
        notifyItemRemoved(toAdapterPosition(position));
    }

    @Override
    public void onQueryItemRangeRemoved(final RecyclerViewController controller, final int positionStart, final int positionEnd) {
        notifyItemRangeRemoved(toAdapterPosition(positionStart), toAdapterPosition(positionEnd));
    }

    @Override
    public void onQueryItemMoved(final RecyclerViewController controller, final int fromPosition, final int toPosition) {
        notifyItemMoved(toAdapterPosition(fromPosition), toAdapterPosition(toPosition));
    }

    /**
     * Inner ViewHolder class
     */
    public static class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CircleImageView photo;
        public TextView chatPartnerName;
        public TextView adTitle;
        public TextView lastMessage;
        public TextView time;
        public View redDot;
        private Conversation conversation;

        public ConversationViewHolder(final View view) {
            super(view);
            view.setOnClickListener(this);
            photo = (CircleImageView) view.findViewById(R.id.conversation_item_photo);
            chatPartnerName = (TextView) view.findViewById(R.id.conversation_item_chat_partner_name);
            adTitle = (TextView) view.findViewById(R.id.conversation_item_ad_title);
            lastMessage = (TextView) view.findViewById(R.id.conversation_item_last_message);
            time = (TextView) view.findViewById(R.id.conversation_item_time);
            redDot = (View) view.findViewById(R.id.conversation_item_red_dot);
        }

        public void setConversation(final Conversation conversation) {
            this.conversation = conversation;
        }

        @Override
        public void onClick(final View view) {
            view.getContext().startActivity(MessagesActivity.createIntent(view.getContext(), conversation.getId().toString()));
            getAdapterPosition();
        }
    }
}
