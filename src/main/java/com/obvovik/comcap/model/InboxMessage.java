/*
 * Serializable record of one system message. Strings default to empty, numbers to zero, createTime
 * to null and read to false, so unset text fields never hold null.
 */
package com.obvovik.comcap.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 服务器下发的系统消息，随广播传递，因此可序列化
 */
public class InboxMessage implements Serializable {
    public int messageId = 0;
    public int createId = 0;
    public int receiveId = 0;
    public String title = "";
    public String content = "";
    public String url = "";
    public String source = "";
    public Date createTime = null;
    public int msgType = 0;
    public int msgGroup = 0;
    public int msgLevel = 0;
    public boolean read = false;
}
