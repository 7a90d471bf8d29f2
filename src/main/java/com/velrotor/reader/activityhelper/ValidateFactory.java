/*
 * Chooses the ValidationProvider and returns a new instance on every call. A class named in the
 * validate_class resource is loaded by reflection, and any failure to load it becomes a
 * RuntimeException. Otherwise it tries the SPID wrapper and then the Infosoft wrapper, each only
 * when the debug preferences select that auth provider. If neither is selected or loadable, it
 * uses StandardValidationProvider.
 */
package com.velrotor.reader.activityhelper;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;

public class ValidateFactory {

	private static final String TAG = ValidateFactory.class.getSimpleName();

	public static ValidationProvider getValidationProvider() {
		ValidationProvider validationProvider;

		String validateClass = Application.getVR().getString(R.string.validate_class);
		if (validateClass.length() > 0) {
			try {
				Class<?> wrapperClass = Class.forName(validateClass);
				// newInstance needs an accessible no-argument constructor; a missing class, a
				// failed constructor or a class that does not implement ValidationProvider all end
				// in the RuntimeException below.
				validationProvider = (ValidationProvider) wrapperClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException("Custom validation provider could not be instantiated: " + validateClass);
			}
		} else {
			if (DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "SPID")) {
				try {
					Class<?> wrapperClass = Class.forName("com.velrotor.reader.spid.ValidateWrapper");
					validationProvider = (ValidationProvider) wrapperClass.newInstance();
					return validationProvider;
				} catch (Exception e) {
					// A wrapper that cannot be loaded is not fatal; control falls through to the
					// next provider and finally to the standard one.
					L.d(TAG, "No SPiD validation wrapper available");
				}
			}

			if (DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "INFOSOFT")) {
				try {
					Class<?> wrapperClass = Class.forName("com.velrotor.reader.infosoft.ValidateWrapper");
					validationProvider = (ValidationProvider) wrapperClass.newInstance();
					return validationProvider;
				} catch (Exception e) {
					L.d(TAG, "No Infosoft validation wrapper available");
				}
			}

			validationProvider = new StandardValidationProvider();
		}
		return validationProvider;
	}
}
