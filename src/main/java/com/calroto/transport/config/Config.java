/*
 * Settings of the chat service that the SDK keeps and refreshes (FetchConfigTask). The chat service
 * here has no such settings, so nothing makes one.
 */
package com.calroto.transport.config;

public interface Config {
}
