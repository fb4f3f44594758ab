/*
 * Serializable snapshot of one crash, which MyCrashHandler builds, writes to a file with Java
 * object streams and reads back later. The constructor fills only the values the handler knows at
 * crash time. Every other field starts from its initializer, and with no setters those values
 * never change, so each report carries the same platform values.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import java.io.Serializable;

/**
 * One uncaught exception as kept on disk until it is reported: the device, the app, the game and
 * the stack trace, with the platform values that the update check also sends.
 */
public class CarshReportEntity implements Serializable {

    /**
     * Pinned, so adding or removing fields does not by itself make a report saved earlier
     * unreadable, as an automatically computed id would.
     */
    private static final long serialVersionUID = 1L;

    private String source;
    private String deviceModel;
    private String deviceSystem;
    /**
     * Field initializers run before the constructor body, and the constructor never touches these
     * fields, so every report carries these exact values.
     */
    private int terminalType = 1;
    /**
     * No constructor argument or setter assigns it, so it is always 0.
     */
    private int userId;
    private int gameId;
    /**
     * MyCrashHandler fills this with the app's PackageInfo.versionName.
     */
    private String version;
    /**
     * A fixed string, unrelated to the numeric version passed in as edition.
     */
    private String versionCode = "2.8.0";
    /**
     * MyCrashHandler fills this with the app's numeric PackageInfo.versionCode.
     */
    private int edition;
    private int errorCode;
    /**
     * Full stack trace text, including causes, so it can be long.
     */
    private String logInfo;
    private int platformId = 1;
    private int productId = 4;
    private String statisticsNo = "35";
    private String terminal = "android";

    public CarshReportEntity(String source, String deviceModel, String deviceSystem, int gameId,
                             String version, int edition, int errorCode, String logInfo) {
        this.source = source;
        this.deviceModel = deviceModel;
        this.deviceSystem = deviceSystem;
        this.gameId = gameId;
        this.version = version;
        this.edition = edition;
        this.errorCode = errorCode;
        this.logInfo = logInfo;
    }

    public String getSource() {
        return source;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceSystem() {
        return deviceSystem;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public int getUserId() {
        return userId;
    }

    public int getGameId() {
        return gameId;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public int getEdition() {
        return edition;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public int getPlatformId() {
        return platformId;
    }

    public int getProductId() {
        return productId;
    }

    public String getStatisticsNo() {
        return statisticsNo;
    }

    public String getTerminal() {
        return terminal;
    }
}
