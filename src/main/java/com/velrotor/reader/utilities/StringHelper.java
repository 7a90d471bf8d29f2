package com.velrotor.reader.utilities;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

public class StringHelper {

    /**
     * The customer (publisher) this build reads for, as the servers know it.
     */
    public static String getCustomerPrefix() {
        return Application.getVR().getString(R.string.customer);
    }
}
