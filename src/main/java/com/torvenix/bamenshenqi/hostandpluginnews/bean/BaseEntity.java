/*
 * Immutable pair of status and content; the receiver reads status to decide what type content
 * holds.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * A plug-in result: 256 for login, 512 for payment, with its content.
 */
public class BaseEntity<T> {

    /**
     * Not checked here: any int is accepted, so a receiver must cope with other values.
     */
    private final int status;
    private final T content;

    public BaseEntity(int status, T content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public T getContent() {
        return content;
    }
}
