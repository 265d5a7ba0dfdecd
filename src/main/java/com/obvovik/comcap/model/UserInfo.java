/*
 * Mutable holder for the logged-in account name, user id and identify.
 */
package com.obvovik.comcap.model;

/**
 * 当前登录的用户
 */
public class UserInfo {
    public String account = "";
    public int userId = 0;
    /**
     * 第三方登录的用户标识
     */
    public String identify = "";
}
