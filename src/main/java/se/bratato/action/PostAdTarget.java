/*
 * Action for the post-ad deep link; it holds no state at all.
 */
package se.bratato.action;

/**
 * Post ad target.
 */
public class PostAdTarget implements Action {

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.POST_AD;
    }

}
