package se.bratato.action;

/**
 * A deep link resolved into what the app should do; the type tells which target it is.
 */
public interface Action {

    DeepLinkType getType();

}
