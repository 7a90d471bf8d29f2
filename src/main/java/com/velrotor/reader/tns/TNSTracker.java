/*
 * Reports application lifecycle events to a SpringMobile tracker through a lazily created single
 * instance. The constructor builds the SpringMobile object from the site and application strings
 * in resources. Each event is committed as a one-entry map whose "ac" value names the event:
 * started, foreground or background.
 */
package com.velrotor.reader.tns;

import android.content.Context;
import android.support.annotation.Keep;

import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.AbstractTracker;

import de.spring.mobile.SpringMobile;

import java.util.HashMap;
import java.util.Map;

@Keep
public class TNSTracker extends AbstractTracker {

	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	static TNSTracker mTracker;
	
    /**
     * Assigned only by the constructor, so every event method relies on getInstance having run
     * first.
     */
    private static SpringMobile spring = null;

    private TNSTracker() {
        /*
         * Initializes the spring Mobile object.
         */
        Context context = Application.getAppContext();
        spring = new SpringMobile(Application.getVR().getString(R.string.tns_site), Application.getVR().getString(R.string.tns_application), context);    	
    }
    
    public static TNSTracker getInstance() {
    	
    	if (mTracker == null) {
    		mTracker = new TNSTracker();
    	}
    	return mTracker;
    	
    }

	@Override
	public void applicationStarted(boolean firstStartForApp, StartingMethods startingMethod, boolean firstStartForThisVersion) {
		Map<String, Object> map = new HashMap<String, Object>();
		String text = startingMethod.getText();
    	// Only the User starting method counts as a fresh start. Example: a User start commits
    	// spring.STARTED, and any other method commits spring.FOREGROUND. Both first-start flags
    	// are ignored.
    	if (text.equals(StartingMethods.User.toString())) {
    		map.put("ac", "spring.STARTED");
    	} else {
    		map.put("ac", "spring.FOREGROUND");
    	}
        spring.commit(map);
	}

	@Override
	public void applicationStopped(long durationOfApplicationSession) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ac", "spring.BACKGROUND");
        spring.commit(map);		
	}

}
