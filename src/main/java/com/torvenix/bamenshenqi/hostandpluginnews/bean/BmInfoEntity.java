/*
 * Immutable user record carried as the content of a login result. All four values are fixed at
 * construction and never change.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * A login's user: uid, token, and whether real-name authentication was given with a birthday.
 */
public class BmInfoEntity {

    private final int uuid;
    private final String token;
    private final boolean auth;
    /**
     * Neither validated nor parsed: any string, or null, passes through exactly as given, whatever
     * auth says.
     */
    private final String birthday;

    public BmInfoEntity(int uuid, String token, boolean auth, String birthday) {
        this.uuid = uuid;
        this.token = token;
        this.auth = auth;
        this.birthday = birthday;
    }

    public int getUuid() {
        return uuid;
    }

    public String getToken() {
        return token;
    }

    public boolean isAuth() {
        return auth;
    }

    public String getBirthday() {
        return birthday;
    }
}
