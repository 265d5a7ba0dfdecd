// Stand-in for the Huawei push SDK (a push service, not had here): receives a pending result.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
