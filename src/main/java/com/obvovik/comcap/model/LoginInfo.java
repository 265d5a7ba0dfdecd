/*
 * Plain holder of login data, filled in by LoginController.setCredentials; password holds an MD5
 * digest, not the typed text.
 */
package com.obvovik.comcap.model;

/**
 * 表示一个登录用于登录所要的信息
 */
public class LoginInfo {

    /**
     * 账号
     */
	public String account = "";

    /**
     * 登录密码的MD5
     */
	public String password = "";

    /**
     * 登录类型，默认为1
     */
	public int loginType = 1;

    /**
     * 登录的设备信息
     */
	public String device = "";

    /**
     * 手机Android设备的识别码
     */
	public String identify = "";

	public String getAccount() {
		return this.account;
	}
}
