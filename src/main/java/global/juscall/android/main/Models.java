/*
 * Groups the payload classes posted on the EventBus between screens. Eight of the eleven are
 * empty, so the event type alone is the signal; the other three carry plain public fields.
 * MoneyFragment subscribes to CreditsRefreshedEvent and CodeInviterRefreshedEvent and posts
 * ShowInvitationTabEvent.
 */
package global.juscall.android.main;

public class Models {
    public static final class LotteryResultEvent {
        /**
         * All fields are public and mutable; the constructor only copies its arguments into them.
         */
        public float credits;
        public boolean isWinner;
        public String lotteryName;
        public int awardCredits;
        public boolean adShown;

        public LotteryResultEvent(float credits, boolean isWinner, String lotteryName, int awardCredits, boolean adShown) {
            this.credits = credits;
            this.isWinner = isWinner;
            this.lotteryName = lotteryName;
            this.awardCredits = awardCredits;
            this.adShown = adShown;
        }
    }

    /**
     * There is no constructor, so fields left unset by the sender stay 0 or null.
     */
    public static final class InviteCreditsDoneEvent {
        public int credits;
        public String type;
        public String ownerPhone;
    }

    public static final class TaskCreditsDoneEvent {
        /**
         * The fields are set here but stay public, so a receiver can still change them.
         */
        public TaskCreditsDoneEvent(String type, int credits) {
            this.type = type;
            this.credits = credits;
        }

        public String type;
        public int credits;
    }

    public static final class LotteryCreditsDoneEvent {

    }

    public static final class WheelCreditsDoneEvent {

    }

    public static final class ReloadCreditsWebEvent {

    }


    /**
     * Carries no balance; MoneyFragment re-reads the count from CreditManager on receipt.
     */
    public static final class CreditsRefreshedEvent {
    }

    /**
     * On receipt MoneyFragment rebuilds its menu, since the inviter decides which entries show.
     */
    public static final class CodeInviterRefreshedEvent {
    }


    public static final class ShowCreditsTabEvent {
    }

    public static final class InterstitialAdClosedEvent {
    }


    public static final class ShowIntroduceCreditsEvent {
    }

    /**
     * The invite entries of the me, contacts and credits tabs post this; MainActivity then
     * switches to the invitation tab.
     */
    public static final class ShowInvitationTabEvent {
    }

}
