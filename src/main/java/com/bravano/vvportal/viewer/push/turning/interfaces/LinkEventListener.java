package com.bravano.vvportal.viewer.push.turning.interfaces;

/**
 * Callbacks for the three kinds of link target: a page, a service or a URL.
 */
public interface LinkEventListener
{
    /**
     * 跳转到某页
     * @param page
     */
    void onLinkToPage(String page);
    
    /**
     * 跳转到某个服务
     * @param service
     */
    void onLinkToService(String service);
    
    /**
     * 跳转到某个url
     * @param url
     */
    void onLinkToUrl(String url);
}
