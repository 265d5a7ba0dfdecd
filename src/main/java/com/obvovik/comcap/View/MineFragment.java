/*
 * Shows the logged-in account on the "mine" tab and opens SettingActivity from the settings
 * button. The account text is read from AppConfig.userInfo when the view is created, and again
 * when refresh is called with the string "refresh".
 */
package com.obvovik.comcap.View;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvovik.comcap.R;
import com.obvovik.comcap.base.Refreshable;
import com.obvovik.comcap.config.AppConfig;

/**
 * “我的”标签页：显示当前账号，右上角进入设置
 */
public class MineFragment extends Fragment implements Refreshable {

    /**
     * Stays null until onCreateView runs, which is why showAccount checks it before writing.
     */
    private TextView accountView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        accountView = (TextView) rootView.findViewById(R.id.mine_account);
        rootView.findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });
        showAccount();
        return rootView;
    }

    /**
     * 只有"refresh"会刷新显示的账号
     */
    @Override
    public void refresh(Object data) {
        if ("refresh".equals(data)) {
            showAccount();
        }
    }

    private void showAccount() {
        // Does nothing if refresh arrives before the view exists or nobody is logged in, so the
        // view keeps its old text.
        if (accountView != null && AppConfig.userInfo != null) {
            accountView.setText(AppConfig.userInfo.account);
        }
    }
}
