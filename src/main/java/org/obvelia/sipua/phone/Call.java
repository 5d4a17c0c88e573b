package org.obvelia.sipua.phone;

import android.content.Context;

import org.obvelia.sipua.ui.Receiver;

/**
 * Places a VoIP call through the SIP engine and shows the call screen.
 */
public class Call {

	/**
	 * The number is dialled at the operator's SIP server; a "sip:" address is called as it is.
	 * Returns false when the engine cannot place the call now.
	 */
	public static boolean call(Context context, String number) {
		// The call screen is shown only when the engine has accepted the call.
		if (!Receiver.engine(context).call(number)) {
			return false;
		}
		Receiver.moveTop();
		return true;
	}
}
