/*
 * Immutable payment outcome handed on as a result's content, with code choosing among paid, failed
 * and cancelled.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * A payment's result: code 0 paid, -1 failed, -400 cancelled, with the order number and message.
 */
public class BmPayEntity {

    /**
     * Codes other than the three listed are accepted without complaint, so a reader should not
     * assume only those arrive.
     */
    private final int code;
    private final String orderNum;
    private final String msg;

    public BmPayEntity(int code, String orderNum, String msg) {
        this.code = code;
        this.orderNum = orderNum;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getMsg() {
        return msg;
    }
}
