/*
 * Mutable record of the logged-in user; session and time start null.
 */
package com.obvovik.zuijsapi;

/**
 * 已登录账号的信息，供JS桥和签名使用
 */
public class AccountSession {
    public int userId = 0;
    public String account = "";
    /**
     * 登录密码的MD5
     */
    public String password = "";
    public String session = null;
    public String time = null;
}
