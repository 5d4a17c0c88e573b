/*
 * Sends a message text to the given numbers: it builds an XML request with XMLHelp and writes it,
 * on a new background thread, to the socket returned by Login.getLoginSocket.
 */
package org.obvelia.login;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.obvelia.util.XMLHelp;

public class SendAndGetMms {

	/**
	 * 发送短信
	 */
	public static void sendMMs(final Context mContext, final String msg, final String numbers) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Gives this fresh thread a Looper; each call starts a new thread, so prepare
					// never runs twice on one thread.
					Looper.prepare();
					StringBuilder outString = new StringBuilder();
					XMLHelp.buildString(new String[] { XMLHelp.NodeNames.TYPE, XMLHelp.NodeNames.MS_NUMBER,
							XMLHelp.NodeNames.MS_TEXT }, new String[] { XMLHelp.TextContentValues.ROOT_MS, numbers,
							msg }, outString);

					Socket loginSocket = Login.getLoginSocket();
					OutputStream ops = loginSocket.getOutputStream();
					OutputStreamWriter opsw = new OutputStreamWriter(ops);
					BufferedWriter bw = new BufferedWriter(opsw);
					String netString = new String(outString.toString().getBytes(), "utf-8");
					bw.write(netString);
					// The writer is flushed but not closed, so the shared socket stays open.
					bw.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}.start();
	}
}
