// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib: a fixed attribution id; events are kept in memory.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** events tracked so far, each entry: {event name, values map} */
    public static final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(android.app.Application application, String devKey) {
    }

    public String getAppsFlyerUID(Context context) {
        return "1000000000000-1000000000000000000";
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Object[]{eventName, eventValues});
    }
}
