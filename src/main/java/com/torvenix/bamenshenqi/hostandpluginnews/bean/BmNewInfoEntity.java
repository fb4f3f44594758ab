/*
 * Immutable user record for the 2.8.0 login. It carries bmCode where BmInfoEntity carries a token;
 * the other three values mean the same.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * A 2.8.0 login's user: uid, login code, and real-name authentication with a birthday.
 */
public class BmNewInfoEntity {

    private final int uuid;
    /**
     * Stored as given, with no format or emptiness check here.
     */
    private final String bmCode;
    private final boolean auth;
    private final String birthday;

    public BmNewInfoEntity(int uuid, String bmCode, boolean auth, String birthday) {
        this.uuid = uuid;
        this.bmCode = bmCode;
        this.auth = auth;
        this.birthday = birthday;
    }

    public int getUuid() {
        return uuid;
    }

    public String getBmCode() {
        return bmCode;
    }

    public boolean isAuth() {
        return auth;
    }

    public String getBirthday() {
        return birthday;
    }
}
