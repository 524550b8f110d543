/*
 * App-wide settings and identifiers kept as public fields; DownloadRequestModel reads companyId
 * and speedUrl from the instance held by MyApplication.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class AppInfo implements Serializable {
        public String appToken;

        public String deviceToken;

        public int osId;

        public String osVersion;

    /** 公司id */
    public int companyId;

    /** 应用id */
    public String appIdentifier;

    /** APP CODE */
    public int appType;

    /** 应用当前版本名 */
    public String curVersionName;

    /** 公司标识 */
    public String companyIdentifier;

    /** 早期的版本名 */
    public String oldVersionName;

    public String lastSrcVersion;

    /** 应用虚拟货币名称 */
    public String coinName;

    /** 包名 */
    public String packageName;

    /** openAppId */
    public String openAppId;


    /** 下载链接 */
    public String speedUrl;

    /** 分享链接 */
    public String shareUrl;

}
