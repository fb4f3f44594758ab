/*
 * Lazily created singleton that holds update-package details: checksum, size, URL, update text,
 * type and a remark. getInstance uses double-checked locking to build it.
 */
package com.torvenix.sdk;

/**
 * Process-wide holder whose package-private fields are set within com.torvenix.sdk.
 */
public class DownloadBean {

    private DownloadBean(){}

    private static DownloadBean instance = null;

    public static DownloadBean getInstance(){
        if(instance==null){
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (DownloadBean.class){
                if(instance == null){
                    instance = new DownloadBean();
                }
            }
        }
        return instance;
    }

    String md5;
    int packageSize;
    String packageUrl;
    String updateContent;
    int updateType;
    String remark;

    @Override
    public String toString() {
        // The remark field is left out of this string, and the checksum is labelled "mD5".
        return "DownloadBean{" +
                "mD5='" + md5 + '\'' +
                ", packageSize=" + packageSize +
                ", packageUrl='" + packageUrl + '\'' +
                ", updateContent='" + updateContent + '\'' +
                ", updateType=" + updateType +
                '}';
    }
}
