/*
 * Runs a JAIN-SIP stack over UDP for one account. StartEngine reads the saved account, finds the
 * local address, starts the stack and queues a REGISTER; register() renews it, and halt()
 * unregisters and stops. call() builds an INVITE with an SDP offer of the loaded codecs.
 * processResponse answers a digest challenge once, tracks the registration's expiry and, on a 2xx
 * to INVITE, acks it and records the dialog and codec. Requests are built and sent on one sender
 * thread, and the engine's monitor guards the shared call and registration fields. Call state is
 * published through Receiver.call_state, and endCall writes each finished call to the call log.
 */
package org.obvelia.sipua;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.util.Log;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.obvelia.codecs.Codec;
import org.obvelia.codecs.CodecBase;
import org.obvelia.phone.CallLogs;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.RegisterService;

/**
 * The SIP user agent. It registers the account Login saved (username, password, server, port)
 * with digest authentication, keeps the registration, and places calls through the operator's
 * SIP server with the loaded codecs offered in the SDP. Messages go out on a sender thread.
 */
public class ObveliaEngine implements SipListener, AccountManager {

	private static final String TAG = "ObveliaEngine";

	/** Seconds a registration is asked for; it is renewed at half of what the server grants. */
	public static final int EXPIRES = 300;

	/**
	 * Counts the stacks created in this process, so each restart after halt gets a distinct
	 * STACK_NAME.
	 */
	private static int sStacks = 0;

	private final Context mContext;
	/**
	 * One thread, so requests leave in the order they were queued and off the caller's thread;
	 * created in startStack and shut down in stopStack.
	 */
	private ExecutorService mSender;
	private final Random mRandom = new Random();

	private SipStack mStack;
	private SipProvider mProvider;
	private AddressFactory mAddressFactory;
	private HeaderFactory mHeaderFactory;
	private MessageFactory mMessageFactory;
	/**
	 * Answers 401/407 challenges, taking credentials from this engine as its AccountManager.
	 */
	private AuthenticationHelper mAuthentication;

	private String mUser;
	private String mPassword;
	private String mServer;
	private int mPort;
	/**
	 * The local address that routes to the server and a free UDP port; both go into the Via,
	 * Contact and SDP.
	 */
	private String mLocalIp;
	private int mLocalPort;
	/**
	 * One Call-ID serves every REGISTER of a run, so refreshes and the unregister address the same
	 * binding; the CSeq rises by one per REGISTER.
	 */
	private String mRegisterCallId;
	private long mRegisterCSeq = 1;
	/**
	 * Volatile because it is written under the monitor on the stack's thread and read without the
	 * monitor by isRegistered.
	 */
	private volatile boolean mRegistered;

	private ClientTransaction mInvite;
	private Dialog mDialog;
	private String mRemoteNumber = "";
	private long mCallStart;
	/**
	 * Answer time in ms, 0 while unanswered; it decides BYE versus CANCEL and the logged duration.
	 */
	private long mAnswered;
	private Codec mCodec;

	public ObveliaEngine(Context context) {
		mContext = context;
	}

	/** Starts the SIP stack for the saved account and registers it. */
	public synchronized void StartEngine() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		mUser = settings.getString("username", "");
		mPassword = settings.getString("password", "");
		mServer = settings.getString("server", "");
		// Back in service, so re-register alarms are acted on again.
		Receiver.pos(false);
		try {
			// A non-numeric port throws here and is handled like a stack failure: logged, stack
			// torn down, no registration.
			mPort = Integer.parseInt(settings.getString("port", "5060"));
			startStack();
		} catch (Exception e) {
			Log.w(TAG, "SIP stack not started", e);
			stopStack();
			return;
		}
		register();
		mContext.startService(new Intent(mContext, RegisterService.class));
	}

	/** Ends a call, unregisters (waiting briefly for the answer) and stops the SIP stack. */
	public synchronized void halt() {
		if (mStack == null) {
			return;
		}
		// Hangs up first, so a running call is cancelled or ended before the unregister.
		hangup();
		if (mRegistered) {
			send(new SipTask() {
				public void run() throws Exception {
					// Expires 0 asks the server to remove the binding.
					sendRegister(0);
				}
			});
			// Waits at most 20 × 100 ms = 2 s. wait releases the monitor, so onRegistered or
			// processTimeout can clear mRegistered and notifyAll.
			for (int i = 0; i < 20 && mRegistered; i++) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// Shutting the sender down waits up to 1 s for queued requests, such as the BYE or CANCEL
		// and the unregister, to go out.
		stopStack();
	}

	public boolean isRegistered() {
		return mRegistered;
	}

	/** Sends a REGISTER for the account, renewing the registration. */
	public synchronized void register() {
		if (mStack == null) {
			return;
		}
		send(new SipTask() {
			public void run() throws Exception {
				sendRegister(EXPIRES);
			}
		});
	}

	/**
	 * Calls the number (or "sip:" address) through the server. Returns false when the engine is
	 * not started or a call is already going on.
	 */
	public synchronized boolean call(final String target) {
		// Only one call at a time: any state other than idle refuses.
		if (mStack == null || Receiver.call_state != Receiver.UA_STATE_IDLE) {
			return false;
		}
		mRemoteNumber = target;
		mCallStart = System.currentTimeMillis();
		mAnswered = 0;
		// State is set before the INVITE is queued, so a second call() is refused at once and the
		// call screen shows dialing.
		Receiver.onState(Receiver.UA_STATE_OUTGOING_CALL);
		send(new SipTask() {
			public void run() throws Exception {
				SipURI uri;
				// A plain number becomes sip:number@server:port; a full sip: URI is used
				// unchanged.
				if (target.startsWith("sip:")) {
					uri = (SipURI) mAddressFactory.createURI(target);
				} else {
					uri = mAddressFactory.createSipURI(target, mServer);
					uri.setPort(mPort);
				}
				// Each call gets a new Call-ID and CSeq 1, and its To address is the request URI.
				Request invite = newRequest(Request.INVITE, uri, mAddressFactory.createAddress(uri),
						mProvider.getNewCallId().getCallId(), 1);
				invite.setContent(offer(), mHeaderFactory.createContentTypeHeader("application", "sdp"));
				ClientTransaction transaction = mProvider.getNewClientTransaction(invite);
				// Set under the monitor because hangup reads it from the caller's thread.
				synchronized (ObveliaEngine.this) {
					mInvite = transaction;
				}
				transaction.sendRequest();
			}
		});
		return true;
	}

	/** Hangs up: BYE once answered, CANCEL before; the call is written to the call log. */
	public synchronized void hangup() {
		if (Receiver.call_state == Receiver.UA_STATE_IDLE) {
			return;
		}
		// Snapshots are taken now because endCall below clears these fields before the sender
		// thread runs the task.
		final Dialog dialog = mDialog;
		final ClientTransaction invite = mInvite;
		final boolean answered = mAnswered > 0;
		send(new SipTask() {
			public void run() throws Exception {
				// Once answered, a BYE is sent inside the dialog; otherwise the pending INVITE is
				// cancelled. If neither exists, nothing is sent.
				if (answered && dialog != null) {
					Request bye = dialog.createRequest(Request.BYE);
					dialog.sendRequest(mProvider.getNewClientTransaction(bye));
				} else if (invite != null) {
					mProvider.getNewClientTransaction(invite.createCancel()).sendRequest();
				}
			}
		});
		// Local state goes idle and the call is logged at once, without waiting for the server's
		// reply.
		endCall();
	}

	/** The number or address of the current or last call. */
	public String getRemoteNumber() {
		return mRemoteNumber;
	}

	private void startStack() throws Exception {
		// Connecting a UDP socket sends nothing, but the OS picks the local interface that routes
		// to the server; its address becomes mLocalIp.
		InetAddress server = InetAddress.getByName(mServer);
		DatagramSocket socket = new DatagramSocket();
		socket.connect(server, mPort);
		mLocalIp = socket.getLocalAddress().getHostAddress();
		socket.close();
		// Binding port 0 lets the OS pick a free port, which the listening point then uses.
		socket = new DatagramSocket(0, InetAddress.getByName(mLocalIp));
		mLocalPort = socket.getLocalPort();
		socket.close();

		mSender = Executors.newSingleThreadExecutor();
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		// For example, the first start is named obvelia1 and a restart after halt is named
		// obvelia2.
		properties.setProperty("javax.sip.STACK_NAME", "obvelia" + (++sStacks));
		mStack = factory.createSipStack(properties);
		mAddressFactory = factory.createAddressFactory();
		mHeaderFactory = factory.createHeaderFactory();
		mMessageFactory = factory.createMessageFactory();
		ListeningPoint point = mStack.createListeningPoint(mLocalIp, mLocalPort, ListeningPoint.UDP);
		mProvider = mStack.createSipProvider(point);
		mProvider.addSipListener(this);
		mAuthentication = ((SipStackExt) mStack).getAuthenticationHelper(this, mHeaderFactory);
		mStack.start();
		// Created once per stack, so all REGISTERs of this run share it.
		mRegisterCallId = mProvider.getNewCallId().getCallId();
	}

	private void stopStack() {
		if (mSender != null) {
			mSender.shutdown();
			try {
				mSender.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
		if (mStack != null) {
			mStack.stop();
		}
		mStack = null;
		mProvider = null;
		mRegistered = false;
	}

	private void sendRegister(int expires) throws Exception {
		// The request URI is the registrar host with no user; To and From are the account's
		// address.
		SipURI registrar = mAddressFactory.createSipURI(null, mServer);
		registrar.setPort(mPort);
		Address account = mAddressFactory.createAddress(mAddressFactory.createSipURI(mUser, mServer));
		Request request;
		synchronized (this) {
			// Read and incremented under the monitor because processResponse also moves
			// mRegisterCSeq after a challenge.
			request = newRequest(Request.REGISTER, registrar, account, mRegisterCallId, mRegisterCSeq++);
		}
		request.addHeader(mHeaderFactory.createExpiresHeader(expires));
		mProvider.getNewClientTransaction(request).sendRequest();
	}

	private Request newRequest(String method, SipURI requestUri, Address to, String callId, long cseq)
			throws Exception {
		// From gets a fresh random hex tag on each request; To has no tag, since these requests
		// start new transactions or dialogs.
		Address from = mAddressFactory.createAddress(mAddressFactory.createSipURI(mUser, mServer));
		SipURI contact = mAddressFactory.createSipURI(mUser, mLocalIp);
		contact.setPort(mLocalPort);
		Request request = mMessageFactory.createRequest(requestUri, method,
				mHeaderFactory.createCallIdHeader(callId), mHeaderFactory.createCSeqHeader(cseq, method),
				mHeaderFactory.createFromHeader(from, Long.toHexString(mRandom.nextLong())),
				mHeaderFactory.createToHeader(to, null),
				Collections.singletonList(mHeaderFactory.createViaHeader(mLocalIp, mLocalPort, ListeningPoint.UDP, null)),
				mHeaderFactory.createMaxForwardsHeader(70));
		request.addHeader(mHeaderFactory.createContactHeader(mAddressFactory.createAddress(contact)));
		return request;
	}

	/** The SDP offer: one audio stream carrying every loaded codec. */
	private String offer() {
		// Each loaded codec n named X adds " n" to the m= line and "a=rtpmap:n X/8000"; every
		// codec is announced at 8000 Hz.
		StringBuilder payloads = new StringBuilder();
		StringBuilder maps = new StringBuilder();
		for (Codec codec : CodecBase.loaded()) {
			payloads.append(' ').append(codec.number());
			maps.append("a=rtpmap:").append(codec.number()).append(' ').append(codec.name()).append("/8000\r\n");
		}
		// The current time serves as both the session id and the version.
		long session = System.currentTimeMillis();
		// The RTP port is announced as the SIP port plus 2, for example 40002 when SIP listens on
		// 40000.
		return "v=0\r\n" + "o=" + mUser + " " + session + " " + session + " IN IP4 " + mLocalIp + "\r\n"
				+ "s=call\r\n" + "c=IN IP4 " + mLocalIp + "\r\n" + "t=0 0\r\n" + "m=audio " + (mLocalPort + 2)
				+ " RTP/AVP" + payloads + "\r\n" + maps;
	}

	/** The codec the answer chose: the first payload of its audio line. */
	private static Codec answered(byte[] sdp) {
		if (sdp == null) {
			return null;
		}
		// Splits on CRLF or a bare LF. In "m=audio 4000 RTP/AVP 8 0", fields[3] is 8, the first
		// payload the answer lists.
		for (String line : new String(sdp).split("\r?\n")) {
			String[] fields = line.trim().split(" ");
			if (line.startsWith("m=audio") && fields.length > 3) {
				// Null if that number is no loaded codec. A non-numeric field throws, and
				// processResponse's catch logs it.
				return CodecBase.get(Integer.parseInt(fields[3]));
			}
		}
		return null;
	}

	/**
	 * Returns at once when already idle, so the BYE, timeout, failure and hangup paths can each
	 * call it.
	 */
	private synchronized void endCall() {
		if (Receiver.call_state == Receiver.UA_STATE_IDLE) {
			return;
		}
		// Counts whole seconds from the answer, and 0 for unanswered calls; for example, answered
		// at 10 000 ms and ended at 73 500 ms gives 63.
		int duration = mAnswered > 0 ? (int) ((System.currentTimeMillis() - mAnswered) / 1000) : 0;
		if (mCodec != null) {
			mCodec.close();
		}
		mCodec = null;
		mDialog = null;
		mInvite = null;
		mAnswered = 0;
		Receiver.onState(Receiver.UA_STATE_IDLE);
		CallLogs.Calls.addCall(null, mContext, mRemoteNumber, TelecomManager.PRESENTATION_ALLOWED,
				CallLogs.Calls.OUTGOING_TYPE, mCallStart, duration);
	}

	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		ClientTransaction transaction = event.getClientTransaction();
		// Responses with no matching client transaction are ignored.
		if (transaction == null) {
			return;
		}
		int status = response.getStatusCode();
		String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
		try {
			// Only the first 401/407 of a request is answered. A challenge to a request already
			// carrying credentials falls through and is handled as a final failure.
			if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
					&& transaction.getRequest().getHeader(AuthorizationHeader.NAME) == null
					&& transaction.getRequest().getHeader(ProxyAuthorizationHeader.NAME) == null) {
				ClientTransaction retry = mAuthentication.handleChallenge(response, transaction, mProvider, 5);
				synchronized (this) {
					if (method.equals(Request.INVITE)) {
						// The retried INVITE replaces mInvite, so a CANCEL targets the transaction
						// actually pending.
						mInvite = retry;
					} else if (method.equals(Request.REGISTER)) {
						// The retry has its own CSeq, so the next REGISTER starts above it and
						// CSeqs keep rising within the one Call-ID.
						mRegisterCSeq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber() + 1;
					}
				}
				retry.sendRequest();
			} else if (method.equals(Request.REGISTER)) {
				onRegistered(status, response, transaction.getRequest());
			} else if (method.equals(Request.INVITE)) {
				onInviteAnswered(status, response, transaction);
			}
		} catch (Exception e) {
			Log.w(TAG, "response " + status + " to " + method, e);
		}
	}

	private synchronized void onRegistered(int status, Response response, Request request) {
		if (status < 200) {
			return;
		}
		// The granted time comes from the response's Expires header, else from the one sent.
		ExpiresHeader expires = response.getExpires() != null ? response.getExpires() : request.getExpires();
		// A final failure (300 and up) and a grant of 0 both count as unregistered. For example,
		// 200 with Expires 300 schedules a renewal after 150 s.
		int seconds = status < 300 && expires != null ? expires.getExpires() : 0;
		mRegistered = seconds > 0;
		if (mRegistered) {
			Receiver.reRegister(seconds / 2);
		}
		// Wakes halt(), which may be waiting for the unregister reply.
		notifyAll();
	}

	private void onInviteAnswered(int status, Response response, ClientTransaction transaction)
			throws Exception {
		if (status < 200) {
			return;
		}
		// Any final failure, for example 404 or 486, ends and logs the call.
		if (status >= 300) {
			endCall();
			return;
		}
		Dialog dialog = transaction.getDialog();
		dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
		synchronized (this) {
			// If the call was hung up before the answer arrived, the answered call is ended with a
			// BYE straight away.
			if (Receiver.call_state != Receiver.UA_STATE_OUTGOING_CALL) {
				dialog.sendRequest(mProvider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
				return;
			}
			mDialog = dialog;
			mAnswered = System.currentTimeMillis();
			// Null when the answer has no body or names an unknown payload.
			mCodec = answered(response.getRawContent());
			if (mCodec != null) {
				mCodec.init();
			}
			Receiver.onState(Receiver.UA_STATE_INCALL);
		}
	}

	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		// Only BYE is handled; other requests are left unanswered here.
		if (!request.getMethod().equals(Request.BYE)) {
			return;
		}
		try {
			// 200 OK to the BYE, then the call ends; endCall does nothing if the call was already
			// idle.
			event.getServerTransaction().sendResponse(mMessageFactory.createResponse(Response.OK, request));
		} catch (Exception e) {
			Log.w(TAG, "BYE not answered", e);
		}
		endCall();
	}

	public void processTimeout(TimeoutEvent event) {
		// A timeout with no client transaction maps to an empty method and is ignored.
		String method = event.getClientTransaction() == null ? ""
				: event.getClientTransaction().getRequest().getMethod();
		if (method.equals(Request.INVITE)) {
			// The INVITE got no final answer, so the call ends.
			endCall();
		} else if (method.equals(Request.REGISTER)) {
			synchronized (this) {
				// A REGISTER timeout counts as unregistered and also wakes halt().
				mRegistered = false;
				notifyAll();
			}
		}
	}

	public void processIOException(IOExceptionEvent event) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	/**
	 * The same account serves every realm. The fields are read when the helper asks, so the
	 * account loaded by the last StartEngine is used.
	 */
	public UserCredentials getCredentials(ClientTransaction challenged, String realm) {
		return new UserCredentials() {
			public String getUserName() {
				return mUser;
			}

			public String getPassword() {
				return mPassword;
			}

			public String getSipDomain() {
				return mServer;
			}
		};
	}

	/**
	 * Like Runnable but allowed to throw, so send can log every SIP exception in one place.
	 */
	private interface SipTask {
		void run() throws Exception;
	}

	/**
	 * Queues the task on the sender thread; any exception is logged and not rethrown.
	 */
	private void send(final SipTask task) {
		mSender.execute(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					Log.w(TAG, "SIP message not sent", e);
				}
			}
		});
	}
}
