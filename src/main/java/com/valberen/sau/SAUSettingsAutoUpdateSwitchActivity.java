/*
 * An Activity with no behaviour beyond the platform base class.
 */
package com.valberen.sau;

import android.app.Activity;

public class SAUSettingsAutoUpdateSwitchActivity extends Activity {
}
