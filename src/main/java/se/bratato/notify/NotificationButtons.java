/*
 * Maps fixed uppercase button names to pairs of text and icon resources in a static table that is
 * filled once, when the class loads. Callers check a name with hasButton or look it up with
 * getButton.
 */
package se.bratato.notify;

import com.efritin.R;

import java.util.HashMap;

public class NotificationButtons {

    /**
     * Written only in the static block below, so after class loading every call just reads from
     * it.
     */
    private final static HashMap<String, ButtonInfo> buttons = new HashMap<>();

    static {
        buttons.put("EDIT", new ButtonInfo(R.string.notification_button_edit_ad, R.drawable.icon_notif_edit));
        buttons.put("DELETE", new ButtonInfo(R.string.notification_button_delete_ad, R.drawable.icon_notif_delete));
        buttons.put("GOTO", new ButtonInfo(R.string.notification_button_goto_ad, R.drawable.icon_notif_goto_ad));
        buttons.put("NEW", new ButtonInfo(R.string.notification_button_post_another_ad, R.drawable.icon_notif_post_another_ad));
        buttons.put("BROWSE", new ButtonInfo(R.string.notification_button_browse_ads, R.drawable.icon_notif_browse_ad));
        // ORIGINAL and MEMBERSHIP reuse the goto icon, so several entries share an iconRes and
        // differ only by text.
        buttons.put("ORIGINAL", new ButtonInfo(R.string.notification_button_view_original_ad, R.drawable.icon_notif_goto_ad));
        buttons.put("MEMBERSHIP", new ButtonInfo(R.string.notification_button_go_to_membership, R.drawable.icon_notif_goto_ad));
    }

    /**
     * Keys are exact uppercase strings, so an unknown or lowercase name such as "edit" returns
     * null rather than a button.
     */
    public static ButtonInfo getButton(String name) {
        return buttons.get(name);
    }

    public static boolean hasButton(String name) {
        return buttons.containsKey(name);
    }

    public static class ButtonInfo {

        private final int textRes;
        private final int iconRes;

        ButtonInfo(int textRes, int iconRes) {
            this.textRes = textRes;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTextRes() {
            return textRes;
        }

        /**
         * Two ButtonInfo objects are equal only when both the text and the icon resource match, so
         * GOTO and ORIGINAL are not equal despite sharing an icon.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ButtonInfo)) {
                return false;
            }

            ButtonInfo that = (ButtonInfo) o;

            return iconRes == that.iconRes && textRes == that.textRes;
        }

        /**
         * Combines the same two fields used by equals, keeping equal objects on equal hashes.
         */
        @Override
        public int hashCode() {
            int result = iconRes;
            result = 31 * result + textRes;
            return result;
        }
    }
}
