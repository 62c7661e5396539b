/*
 * Handles a push registration result: logs the code and id when the OTA test mode is 1. Only for
 * code 0 does it save the id under regisid in the app's default SharedPreferences; otherwise any
 * earlier id stays in place.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.heytap.mcssdk.callback.PushAdapter;

import app.opex.common.CommonUtil;
import app.opex.common.Logger;

public final class PushRegisterListener extends PushAdapter {
	public final Context context;
	
	public PushRegisterListener(Context context) {
		this.context = context;
	}
	
	
	@Override
	public final void onRegister(int code, String registerId) {
		int mode = CommonUtil.getOtaTestMode();
		if (mode == 1) Logger.logC("PushUtil", "code = " + code + ", register id is: " + registerId);
		if (code == 0) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("regisid", registerId);
			editor.apply();
		}
	}
}
