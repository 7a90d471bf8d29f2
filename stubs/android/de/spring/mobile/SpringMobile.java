// Stand-in for the spring/TNS audience measurement SDK (de.spring.mobile): each commit is
// printed and logged (tag "SpringMobile") instead of being sent.
package de.spring.mobile;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SpringMobile {

    private final String site;
    private final String app;

    public SpringMobile(String site, String app, Context context) {
        this.site = site;
        this.app = app;
    }

    public void commit(Map<String, Object> values) {
        String line = "site=" + site + " app=" + app + " " + values;
        System.out.println("[spring] commit " + line);
        Log.i("SpringMobile", line);
    }
}
