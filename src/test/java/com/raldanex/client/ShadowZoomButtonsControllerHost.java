package com.raldanex.client;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host shadow: Robolectric's own shadow of ZoomButtonsController leaves its buttons null, while
 * osmdroid's MapView enables and disables them on every zoom, so these calls do nothing here.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsControllerHost extends ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
