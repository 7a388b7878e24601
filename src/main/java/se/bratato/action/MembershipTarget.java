/*
 * Action for a membership deep link; it carries no data, only its type.
 */
package se.bratato.action;

/**
 * Membership target.
 */
public class MembershipTarget implements Action {

    MembershipTarget() {
    }

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.MEMBERSHIP;
    }

}
