// Stand-in for the Xiaomi push SDK (a push service, not had here): a pushed message. The app
// reads none of its members.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class i implements Serializable {
}
