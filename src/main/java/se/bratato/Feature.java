package se.bratato;

/**
 * Client feature flags of this market. Each flag turns a part of the app on or off: screens,
 * drawer entries and sections of the terms that only apply where the market offers the service.
 */
public enum Feature {
    BUY_NOW(true),
    BUY_NOW_FORM_FALSE_DELIVERY_FIELDS(false),
    CALL_HELPLINE(true),
    DEALS(false),
    JOB_AD_PRICE_NOTE(true),
    MEMBERSHIP(true),
    PAID_SERVICE(true);

    private final boolean enabled;

    Feature(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
