// Stand-in for an outside progress-HUD library (no registry serves it): a modal spinner
// dialog. b(Context) makes it, d() shows it, f() dismisses it.
package com.thirdpart.SVProgressHUD;

import android.app.ProgressDialog;
import android.content.Context;

public class b {
    private final ProgressDialog dialog;

    public b(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setMessage("请稍候…");
        dialog.setCancelable(false);
    }

    public void d() {
        dialog.show();
    }

    public void f() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
