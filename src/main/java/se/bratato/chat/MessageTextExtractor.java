/*
 * Returns the text of a message's first text/plain part, with line breaks turned into spaces, or
 * null when no part has that type.
 */
package se.bratato.chat;

import com.calroto.sdk.messaging.Message;
import com.calroto.sdk.messaging.MessagePart;

public class MessageTextExtractor {
    public static CharSequence getMessageText(Message message) {
        CharSequence text = null;
        for (MessagePart part : message.getMessageParts()) {
            switch (part.getMimeType()) {
                case "text/plain": {
                    // The bytes are decoded with the platform default charset. Each run of CR and
                    // LF characters becomes one space, so "a\r\n\nb" becomes "a b".
                    text = new String(part.getData())
                            .replaceAll("[\r\n]+", " ");
                    break;
                }
                default:
                    // Parts of other types are skipped, and the loop keeps looking.
                    continue;
            }
            // Stops at the first text part, so later text parts are ignored.
            break;
        }
        return text;
    }
}
