/*
 * Stand-in for the WeChat SDK's BaseReq class: the common base of requests sent to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * A request to WeChat. transaction is the caller's id for matching the answer.
 */
public abstract class BaseReq {
    public String transaction;
}
