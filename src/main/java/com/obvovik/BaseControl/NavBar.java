/*
 * Plain data for one navigation-bar button: its title, icon name, the id passed back when tapped,
 * and which side it sits on.
 */
package com.obvovik.BaseControl;

/**
 * 导航栏按钮的数据
 */
public class NavBar {

    public enum ButtonSide {
        LEFT,
        RIGHT
    }

    public static class NavButtonItem {
        public String title;
        /**
         * 图标名称，如back、close、navmore、home、add、exchange
         */
        public String image;
        /**
         * 点击时回传给页面的值，为空表示没有按钮
         */
        public String id;
        public ButtonSide side;
    }
}
