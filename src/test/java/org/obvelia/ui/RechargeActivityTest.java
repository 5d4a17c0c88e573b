/*
 * Drives the recharge screen on a logged-in session. It reads the balance and submits card number
 * and password pairs, checking the dialog each one gives. It then refreshes the balance and sees
 * the new value reach the dialer too. The helpers read the balance field, or fill both fields
 * before pressing submit. A second test follows the online-recharge link into the web page
 * activity.
 */
package org.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.ui.more.MoreWebInfoActivity;
import org.robolectric.Robolectric;

public class RechargeActivityTest extends AppTest {

	private RechargeActivity recharge;

	private String balance() {
		return ((TextView) recharge.findViewById(R.id.balancevalue)).getText().toString();
	}

	private void recharge(String card, String password) {
		type(recharge, R.id.r_et1, card);
		type(recharge, R.id.r_et2, password);
		recharge.findViewById(R.id.r_btn1).performClick();
	}

	@Test
	public void balanceAndCardRecharge() throws Exception {
		startMain();
		// Built up front because the last wait expects its balance text to follow the recharge
		// screen's refreshed value.
		TwelveKeyDialer dialer = Robolectric.buildActivity(TwelveKeyDialer.class).setup().get();
		recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		waitFor(() -> "25.50元".equals(balance()));

		// An empty card number or an empty password is refused with a prompt that is already
		// showing after the click, so dialogText is read without waiting, unlike the server
		// answers below.
		recharge("", "111111");
		assertEquals(recharge.getString(R.string.please_input_cardnum), dialogText());
		recharge("8800001", "");
		assertEquals(recharge.getString(R.string.please_input_cardpsw), dialogText());
		recharge("8800001", "999999");
		waitForDialog("卡号或密码错误");
		recharge("8800001", "111111");
		waitForDialog("充值成功，金额50元");
		// A successful recharge empties the card number field.
		assertEquals("", ((TextView) recharge.findViewById(R.id.r_et1)).getText().toString());
		recharge("8800001", "111111");
		waitForDialog("该卡已使用");
		// A different card can also come back as already used, so this message is not tied to the
		// card just spent.
		recharge("8800003", "333333");
		waitForDialog("该卡已使用");

		ImageView coin = (ImageView) recharge.findViewById(R.id.balanceimg);
		Drawable still = coin.getDrawable();
		recharge.findViewById(R.id.showbalance).performClick();
		// The coin image is swapped while the refresh runs; the balance then reads 25.50 plus the
		// 50 recharged, 75.50.
		waitFor(() -> coin.getDrawable() != still);
		waitFor(() -> "75.50元".equals(balance()));
		waitFor(() -> "75.50元".equals(((TextView) dialer.findViewById(R.id.yuetext)).getText().toString()));
	}

	@Test
	public void webPayOpensItsPage() throws Exception {
		startMain();
		recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		// r_tv3 starts MoreWebInfoActivity with the web-pay type; the page built from that
		// recorded intent shows its title and loads WEB_WEB_PAY.
		recharge.findViewById(R.id.r_tv3).performClick();
		Intent web = shadowOf(recharge).getNextStartedActivity();
		assertEquals(MoreWebInfoActivity.TYPE_WEB_PAY, web.getIntExtra(MoreWebInfoActivity.WEB_TYPE, -1));
		MoreWebInfoActivity page = Robolectric.buildActivity(MoreWebInfoActivity.class, web).setup().get();
		assertEquals("网上充值", ((TextView) page.findViewById(R.id.infotoptitle)).getText().toString());
		assertEquals(MoreWebInfoActivity.WEB_WEB_PAY,
				shadowOf((WebView) page.findViewById(R.id.more_webview_id)).getLastLoadedUrl());
	}
}
