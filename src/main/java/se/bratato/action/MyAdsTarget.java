/*
 * Data-free action that marks a deep link to the user's ads list.
 */
package se.bratato.action;

/**
 * My ads target.
 */
public class MyAdsTarget implements Action {

    MyAdsTarget() {
    }

    @Override
    public DeepLinkType getType() {
        return DeepLinkType.MY_ADS;
    }

}
