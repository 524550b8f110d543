package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A user of the app: a registered account (type 1), the device guest (type 2) or a QQ / WeChat
 * login (3 / 4). Serializable because it travels in Intent extras. loginStatus and loginTime are
 * kept with the stored row so the last logged-in member can be restored at start.
 */
public class Member implements Serializable {

    /** 用户id */
    public int id;

    /** 用户类型 1用户 2游客 3QQ 4微信 */
    public int type;

    /** 性别 */
    public int gender;

    /** 生日 (ms) */
    public long birthday;

    /** 余额 */
    public double yue;

    /** 用户标识 */
    public String identifier;

    /** 登录token */
    public String loginToken;

    /** 昵称 */
    public String nickname;

    /** 账号 */
    public String account;

    /** 手机号 */
    public String mobile;

    /** 邮箱 */
    public String mail;

    /** 头像 */
    public String logoUrl;

    /** 省份id */
    public int province;

    /** 登录状态 1登录 2注销 */
    public int loginStatus;

    /** 登录时间 */
    public long loginTime;

    public Member(int id, int type, int gender, long birthday, double yue, String identifier,
                  String loginToken, String nickname, String account, String mobile, String mail,
                  String logoUrl, int province, int loginStatus, long loginTime) {
        this.id = id;
        this.type = type;
        this.gender = gender;
        this.birthday = birthday;
        this.yue = yue;
        this.identifier = identifier;
        this.loginToken = loginToken;
        this.nickname = nickname;
        this.account = account;
        this.mobile = mobile;
        this.mail = mail;
        this.logoUrl = logoUrl;
        this.province = province;
        this.loginStatus = loginStatus;
        this.loginTime = loginTime;
    }
}
