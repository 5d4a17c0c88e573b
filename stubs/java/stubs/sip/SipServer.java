package stubs.sip;

import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import stubs.operator.OperatorServer;

/**
 * Stand-in for the operator's SIP server, on this machine only (UDP, at the host and port of the
 * operator stand-in's data file). As registrar it challenges every REGISTER and checks the digest
 * against the password of the operator account with that SIP name. It answers an INVITE of a
 * registered account that offers A-law (PCMA) at once, as the operator's network would once the
 * callee picks up, and reports each call ended by BYE to the operator stand-in for its records.
 */
public class SipServer implements SipListener {

	private static final String REALM = "lg.example";
	private static SipServer sServer;

	private final Map<String, Long> bindings = new ConcurrentHashMap<String, Long>();
	private final Map<String, Object[]> calls = new ConcurrentHashMap<String, Object[]>();
	private SipProvider provider;
	private AddressFactory addresses;
	private HeaderFactory headers;
	private MessageFactory messages;
	private DigestServerAuthenticationHelper digest;
	private String host;
	private int port;

	/** Starts the server once for this JVM; a later call forgets all registrations. */
	public static synchronized SipServer start(OperatorServer operator) throws Exception {
		if (sServer == null) {
			SipServer server = new SipServer();
			SipFactory factory = SipFactory.getInstance();
			factory.setPathName("gov.nist");
			Properties properties = new Properties();
			properties.setProperty("javax.sip.STACK_NAME", "operator-sip");
			SipStack stack = factory.createSipStack(properties);
			server.addresses = factory.createAddressFactory();
			server.headers = factory.createHeaderFactory();
			server.messages = factory.createMessageFactory();
			server.digest = new DigestServerAuthenticationHelper();
			server.host = operator.sipHost();
			server.port = operator.sipPort();
			ListeningPoint point = stack.createListeningPoint(server.host, server.port, ListeningPoint.UDP);
			server.provider = stack.createSipProvider(point);
			server.provider.addSipListener(server);
			stack.start();
			sServer = server;
		}
		sServer.bindings.clear();
		return sServer;
	}

	public static SipServer get() {
		return sServer;
	}

	public boolean isRegistered(String user) {
		Long expiry = bindings.get(user);
		return expiry != null && expiry > System.currentTimeMillis();
	}

	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		if (method.equals(Request.ACK)) {
			return;
		}
		try {
			ServerTransaction transaction = event.getServerTransaction();
			if (transaction == null) {
				transaction = provider.getNewServerTransaction(request);
			}
			String user = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
			String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
			if (method.equals(Request.REGISTER)) {
				transaction.sendResponse(register(request, user));
			} else if (method.equals(Request.INVITE)) {
				String offer = request.getRawContent() == null ? "" : new String(request.getRawContent());
				if (!isRegistered(user)) {
					transaction.sendResponse(messages.createResponse(Response.FORBIDDEN, request));
				} else if (!offer.matches("(?s).*m=audio \\d+ RTP/AVP( \\d+)* 8\\b.*")) {
					transaction.sendResponse(messages.createResponse(Response.NOT_ACCEPTABLE_HERE, request));
				} else {
					Response ok = messages.createResponse(Response.OK, request);
					((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(Long.toHexString(System.nanoTime()));
					SipURI contact = addresses.createSipURI(null, host);
					contact.setPort(port);
					ok.addHeader(headers.createContactHeader(addresses.createAddress(contact)));
					ok.setContent("v=0\r\no=operator 1 1 IN IP4 " + host + "\r\ns=call\r\nc=IN IP4 " + host
							+ "\r\nt=0 0\r\nm=audio 40000 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\n",
							headers.createContentTypeHeader("application", "sdp"));
					calls.put(callId, new Object[] { user, ((SipURI) request.getRequestURI()).getUser(),
							System.currentTimeMillis() });
					transaction.sendResponse(ok);
				}
			} else {
				transaction.sendResponse(messages.createResponse(Response.OK, request));
				Object[] call = method.equals(Request.BYE) ? calls.remove(callId) : null;
				if (call != null) {
					long start = (Long) call[2];
					OperatorServer.get().recordCall((String) call[0], (String) call[1], start,
							(System.currentTimeMillis() - start) / 1000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Response register(Request request, String user) throws Exception {
		String password = OperatorServer.get().sipPassword(user);
		if (request.getHeader(ProxyAuthorizationHeader.NAME) == null) {
			// The REGISTER challenge goes out as 407 with a Proxy-Authenticate header, and only a
			// Proxy-Authorization header is looked for, whereas an RFC 3261 registrar challenges
			// with 401 and WWW-Authenticate.
			Response challenge = messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
			digest.generateChallenge(headers, challenge, REALM);
			return challenge;
		}
		if (password == null || !digest.doAuthenticatePlainTextPassword(request, password)) {
			return messages.createResponse(Response.FORBIDDEN, request);
		}
		// Only the request's Expires header is read here, with 3600 when it is absent. An RFC 3261
		// registrar would first take the expires parameter of each Contact. No Contact address is
		// stored either, so a binding records only the time until which the user counts as
		// registered.
		int expires = request.getExpires() == null ? 3600 : request.getExpires().getExpires();
		if (expires == 0) {
			bindings.remove(user);
		} else {
			bindings.put(user, System.currentTimeMillis() + expires * 1000L);
		}
		Response ok = messages.createResponse(Response.OK, request);
		ok.setExpires(headers.createExpiresHeader(expires));
		return ok;
	}

	public void processResponse(ResponseEvent event) {
	}

	public void processTimeout(TimeoutEvent event) {
	}

	public void processIOException(IOExceptionEvent event) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
