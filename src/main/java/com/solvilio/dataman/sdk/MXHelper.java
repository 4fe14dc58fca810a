package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Helper class for the MX Connect service.
 */
public final class MXHelper {
	/** Intent action for an attached MX reader */
	public static final String ACTION_MX_ATTACHED = "com.solvilio.mxconnect.action.MX_ATTACHED";

	/** Intent action for a detached MX reader */ 
	public static final String ACTION_MX_DETACHED = "com.solvilio.mxconnect.action.MX_DETACHED";
	
	/**
	 * True when the package manager resolves the same service component that connectImpl starts.
	 * Does not check whether it runs or which version is present.
	 */
	public static boolean isMXConnectInstalled(Context context) {
		ComponentName serviceComponent = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
		Intent startServiceIntent = new Intent();
		startServiceIntent.setComponent(serviceComponent);
		PackageManager pm =context.getPackageManager();
		List<ResolveInfo> services = pm.queryIntentServices(startServiceIntent,0);		
		if (services.size() > 0) {			
			return true;
		}
		return false;
	}
}
