/*
 * A plain Socket subclass: the constructor connects to the given host and port, and
 * getOutputStream simply delegates to Socket.
 */
package org.obvelia.login;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class SipSocket extends Socket {

	public SipSocket(String dstName, int dstPort)
			throws UnknownHostException, IOException {
		super(dstName, dstPort);

	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return super.getOutputStream();
	}

}
