package global.juscall.android.main;

/**
 * Event classes carry no data. EventBus subscribers are selected only by the event type.
 */
public class Models {
    public static final class PriceItem {
        public float price;
        public boolean highlighted;
        public String title;
        public int iconRes;
        public boolean enabled;

        public PriceItem(float price, boolean highlighted, String title, int iconRes, boolean enabled) {
            this.price = price;
            this.highlighted = highlighted;
            this.title = title;
            this.iconRes = iconRes;
            this.enabled = enabled;
        }
    }

    /**
     * Has no constructor, so fields stay at their defaults until assigned.
     */
    public static final class PurchaseRecord {
        public int amount;
        public String title;
        public String subtitle;
    }

    public static final class LabelValue {
        public LabelValue(String label, int value) {
            this.label = label;
            this.value = value;
        }

        public String label;
        public int value;
    }

    public static final class InviteEvent {

    }

    public static final class PurchaseEvent {

    }

    public static final class ReferralEvent {

    }


    public static final class CreditsRefreshedEvent {
    }

    public static final class CodeInviterRefreshedEvent {
    }


    public static final class ShowCreditsTabEvent {
    }

    public static final class HistoryEvent {
    }


    public static final class SettingsEvent {
    }

    /**
     * The invite entries of the me, contacts and credits tabs post this; MainActivity then
     * switches to the invitation tab.
     */
    public static final class ShowInvitationTabEvent {
    }

}
