/*
 * Single-method callback that the managers invoke synchronously from their send methods, each time
 * with one BaseEntity.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * Result listener that the SDK registers with the managers; the plug-in's results arrive here.
 */
public interface SDKCallBackListener<T> {

    void onSccueess(T result);
}
