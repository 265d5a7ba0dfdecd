package com.obvovik.util;

/**
 * 数据库帮助类的基类
 */
public class BaseDbHelper {
}
