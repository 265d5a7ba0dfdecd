/*
 * Serializable message record whose natural order is by creation time; items with no time sort
 * after timed ones.
 */
package com.obvovik.comcap.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 表示一个消息
 */
public class MessageItem implements Serializable, Cloneable, Comparable{
	/**
	 * 消息的id
	 */
	public int messageId = 0;

    /**
     * 消息的创建时间
     */
	public Date time = null;

    /**
     * 消息的标题
     */
	public String title = "";

    /**
     * 消息的内容
     */
	public String content = "";

    /**
     * 是否已读
     */
	public boolean read = true;

    /**
     * 消息的等级
     */
	public int level = 0;

    /**
     * 消息的来源
     */
	public String source = "";

    /**
     * 消息的链接
     */
	public String url = "";

    /**
     * 消息类型type
     */
	public int type = 0;

    /**
     * 根据时间比较两个消息的先后顺序，没有时间的消息排在后面
     * @param messageItem 比较的另一个消息
     * @return 比较的结果
     */
	public int compareByTime(MessageItem messageItem) {
		// If this item has no time and the other does, the result is 1, so this item sorts after
		// the other in ascending order. If both times are null, the result is 0.
		if(this.time == null && messageItem.time == null)
			return 0;
		else if(this.time == null && messageItem.time != null)
			return 1;
        else if(this.time != null && messageItem.time == null)
        	return -1;
        else
    		return this.time.compareTo(messageItem.time);
	}
 
	/**
	 * 默认是根据消息创建的时间比较顺序
	 */
	@Override
	public int compareTo(Object o) {
		// This uses the raw Comparable type, so a non-MessageItem argument throws
		// ClassCastException and a null argument throws NullPointerException.
		return this.compareByTime((MessageItem)o);
	}
	
	/**
	 * 返回消息的时间和内容
	 */
	@Override
	public String toString() {
		// Only the time and content are printed; the id, title and other fields are left out.
		return "MessageItem{" +
				"time='" + time + '\'' +
				", content='" + content + '\'' +
				'}';
	}
}
