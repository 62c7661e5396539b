/*
 * An Activity that adds nothing to the platform base class.
 */
package com.valberen.sau;

import android.app.Activity;

public class SAUBootregAutoUpdateSwitchActivity extends Activity {
}
