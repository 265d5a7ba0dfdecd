// Stand-in for the QQ sign-in SDK (a sign-in service, not had here): the listener of its answers.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
