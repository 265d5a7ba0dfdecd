/*
 * A single-method callback through which a page receives refresh data.
 */
package com.obvovik.comcap.base;

/**
 * 可由MainActivity刷新的页面，data可以是字符串、消息数组、标题按钮数据或Intent
 */
public interface Refreshable {
    void refresh(Object data);
}
