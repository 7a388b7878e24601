/*
 * Adapts chat messages to a RecyclerView, drawing outgoing and incoming messages with separate
 * layouts and showing delivery status and send time. Items come from one of two sources: a local
 * list filled by addMessage while no conversation is set, or a query controller bound to the
 * conversation. The controller's change callbacks are translated into adapter notifications
 * through toAdapterPosition. getDataCount and getMessage both switch on whether conversation is
 * null, so they must stay in step. Binding an incoming message marks it read, and two optional
 * listeners report full data changes and single insertions.
 */
package se.bratato.chat.ui;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.efritin.R;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.query.RecyclerViewController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import se.bratato.account.AccountManager;
import se.bratato.chat.LayerChatManager;
import se.bratato.chat.MessageTextExtractor;
import se.bratato.widget.HeaderFooterAdapter;

public class MessageListAdapter extends HeaderFooterAdapter implements RecyclerViewController.Callback {

    /**
     * Never null after construction, because the constructor creates one with no conversation
     * first; onBindViewHolder and refresh call it without checking.
     */
    private RecyclerViewController<Message> queryController;

    /**
     * Shared by all instances and fixed to the default locale when the class loads; the pattern
     * gives the abbreviated month, the day and 24-hour time.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("MMM d HH:mm", Locale.getDefault());
    private final Context context;
    private final String userId;
    /**
     * View type ids returned by getDefaultViewType and tested in createItemViewHolder: 0 selects
     * the outgoing layout and 1 the incoming one.
     */
    private final int outgoingViewType = 0;
    private final int incomingViewType = 1;
    private Conversation conversation;
    private OnDataChangedListener dataChangedListener;
    private OnItemInsertedListener itemInsertedListener;

    /**
     * Used only while conversation is null; once a conversation is set, the query controller
     * supplies the items.
     */
    private final List<Message> messages = new ArrayList<>();

    public MessageListAdapter(final Context context, @Nullable final Conversation conversation, final String userId) {
        super();
        queryController = LayerChatManager.INSTANCE.newMessageList(null, this);

        this.context = context;
        this.userId = userId;
        this.conversation = conversation;

        // With a conversation, the placeholder controller is replaced by one scoped to that
        // conversation.
        if (conversation != null) {
            queryController = LayerChatManager.INSTANCE.newMessageList(conversation, this);
        }
    }

    @Override
    protected Object getDataItem(final int position) {
        return getMessage(position);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
        // Any type other than 0 inflates the incoming layout.
        int layoutId = viewType == outgoingViewType ? R.layout.outgoing_message : R.layout.incoming_message;
        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    protected int getDefaultViewType(final int position) {
        Message message = (Message) getItemAt(position);
        // An empty sender id counts as our own message; otherwise the id is compared with the
        // signed-in account, so for account "a", sender "a" gives 0 and sender "b" gives 1.
        return StringUtils.isEmpty(message.getSender().getUserId()) ? outgoingViewType : viewTypeFor(message.getSender().getUserId());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder suprised, final int position) {
        // Reported for every bound position, including holders that are not MessageViewHolder,
        // before the early return below.
        queryController.updateBoundPosition(position);
        if (!(suprised instanceof MessageViewHolder)) {
            return;
        }

        MessageViewHolder holder = (MessageViewHolder) suprised;
        Message message = (Message) getItemAt(position);

        holder.messageText.setText(MessageTextExtractor.getMessageText(message));

        // Incoming only when the sender has a non-empty id that differs from the account's; a
        // missing sender or an empty id counts as outgoing, as in getDefaultViewType.
        boolean isIncomingMessage = false;
        if (message.getSender() != null && StringUtils.isNotEmpty(message.getSender().getUserId())) {
            isIncomingMessage = viewTypeFor(message.getSender().getUserId()) != outgoingViewType;
        }

        // Status as seen by the userId given to the constructor; a null status leaves the icon and
        // timestamp as the holder last had them.
        Message.RecipientStatus status = message.getRecipientStatus(userId);
        if (status != null) {
            switch (status) {
                case PENDING:
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                    holder.timestampText.setText(context.getString(R.string.message_status_pending));
                    break;
                // SENT sets the icon and timestamp only for outgoing messages; DELIVERED and READ
                // show the icon only for outgoing messages but set the timestamp for both
                // directions.
                case SENT:
                    if (!isIncomingMessage) {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.icon_message_status_sent);
                        holder.timestampText.setText(timestampFormat.format(message.getSentAt()));
                    }
                    break;
                case DELIVERED:
                    if (!isIncomingMessage) {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.icon_message_status_delivered);
                    }
                    Date sentAt = message.getSentAt();
                    holder.timestampText.setText(timestampFormat.format(sentAt));
                    break;
                case READ:
                    if (!isIncomingMessage) {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.icon_message_status_read);
                    }
                    sentAt = message.getSentAt();
                    holder.timestampText.setText(timestampFormat.format(sentAt));
                    break;
            }
        }

        // Binding the row is what marks an incoming message read.
        if (isIncomingMessage) {
            message.markAsRead();
        }
    }

    public void refresh() {
        queryController.execute();
    }

    private int viewTypeFor(String userId) {
        return StringUtils.equals(userId, AccountManager.INSTANCE.getAccountId()) ? outgoingViewType : incomingViewType;
    }

    /**
     * Shows in the list only while conversation is null, since getDataCount and getMessage ignore
     * this list otherwise.
     */
    public void addMessage(Message message) {
        this.messages.add(message);
        notifyDataSetChanged();
    }

    public void setConversation(final Conversation conversation) {
        this.conversation = conversation;
        // The previous controller is dropped, and a new one is built and executed for the new
        // conversation.
        queryController = LayerChatManager.INSTANCE.newMessageList(this.conversation, this);
        queryController.execute();
        this.messages.clear();
        // new Handler() binds to the calling thread's looper, so this must be called on a looper
        // thread; the full refresh runs as that loop's next message, not inside this call.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getDataCount() {
        return conversation == null ? messages.size() : queryController.getItemCount();
    }

    protected Message getMessage(final int position) {
        return conversation == null ? messages.get(position) : queryController.getItem(position);
    }

    public void setDataChangedListener(OnDataChangedListener dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
    }

    @Override
    public void onQueryDataSetChanged(final RecyclerViewController controller) {
        // This is a full reset; dataChangedListener is told afterwards, so it sees the refreshed
        // adapter.
        notifyDataSetChanged();

        if (dataChangedListener != null) {
            dataChangedListener.onDataChanged();
        }
    }

    @Override
    public void onQueryItemChanged(final RecyclerViewController controller, final int position) {
        // Controller positions are converted with toAdapterPosition before each notify, here and
        // in the callbacks below.
        notifyItemChanged(toAdapterPosition(position));
    }

    @Override
    public void onQueryItemRangeChanged(final RecyclerViewController controller, final int positionStart, final int positionEnd) {
        notifyItemRangeChanged(toAdapterPosition(positionStart), toAdapterPosition(positionEnd));
    }

    @Override
    public void onQueryItemInserted(final RecyclerViewController controller, final int position) {
        notifyItemInserted(toAdapterPosition(position));

        // The listener receives the adapter position, not the controller's position.
        if (itemInsertedListener != null) {
            itemInsertedListener.onItemInserted(toAdapterPosition(position));
        }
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

    public void setItemInsertedListener(final OnItemInsertedListener itemInsertedListener) {
        this.itemInsertedListener = itemInsertedListener;
    }

    public interface OnDataChangedListener {
        void onDataChanged();
    }

    public interface OnItemInsertedListener {
        void onItemInserted(int position);
    }

    /**
     * Looks up the text, timestamp and status views once so binding doesn't search the layout;
     * both message layouts need all three ids, or the setters in onBindViewHolder fail on null.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView messageText;
        public TextView timestampText;
        public ImageView statusIcon;

        public MessageViewHolder(final View itemView) {
            super(itemView);

            messageText = (TextView) itemView.findViewById(R.id.message_text);
            timestampText = (TextView) itemView.findViewById(R.id.message_timestamp);
            statusIcon = (ImageView) itemView.findViewById(R.id.message_status);
        }
    }
}
