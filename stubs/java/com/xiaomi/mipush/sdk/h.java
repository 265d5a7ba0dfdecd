// Stand-in for the Xiaomi push SDK (a push service, not had here): a command result.
// a() the command, b() its arguments, c() the result code (0 is success), d() the reason.
package com.xiaomi.mipush.sdk;

import java.util.List;

public class h {
    private final String command;
    private final List<String> arguments;
    private final long resultCode;
    private final String reason;

    public h(String command, List<String> arguments, long resultCode, String reason) {
        this.command = command;
        this.arguments = arguments;
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public String a() {
        return command;
    }

    public List<String> b() {
        return arguments;
    }

    public long c() {
        return resultCode;
    }

    public String d() {
        return reason;
    }
}
