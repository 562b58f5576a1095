/*
 * Checks that the app's launcher intent resolves to LoadingScreenActivity, and that starting that
 * screen requests fine location permission with request code 184.
 */
package com.raldanex.client.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensSplashAndAsksForLocation() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.raldanex.client");
		// Resolving through the package manager checks the manifest's launcher entry, not only the
		// class itself.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		assertEquals(LoadingScreenActivity.class.getName(), info.activityInfo.name);

		// setup takes the activity through create, start and resume, after which the permission
		// request must already be recorded.
		LoadingScreenActivity activity = Robolectric.buildActivity(LoadingScreenActivity.class, launcher).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(184, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
	}
}
