/*
 * Keeps one shared TCP session with the account server and exchanges XML packets over it, with
 * replies decoded as GB2312. login and relogin write a login packet on a new socket and read until
 * the end root tag arrives. On success they pass that socket to setSocketLoop, whose thread cuts
 * the stream into root-tagged packets and hands each to manageInputInfo, which routes it by its
 * type field to the static handlers of the screens. Most other requests only write a packet on
 * loginSocket from a new thread, and their answer comes back through that loop. regist,
 * findPassword, getServPsw and chkServPsw open their own socket and read their single reply
 * directly; network errors everywhere go through showDialog, which uses the mContex stored by the
 * last login or relogin.
 */
package org.obvelia.login;

import static org.obvelia.util.XMLHelp.END_ROOT_TAG;
import static org.obvelia.util.XMLHelp.END_ROOT_TAG_LENGTH;
import static org.obvelia.util.XMLHelp.START_ROOT_TAG;
import static org.obvelia.util.XMLHelp.NodeNames.*;
import static org.obvelia.util.XMLHelp.TextContentValues.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.android.contacts.SmsCreateNew;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.RegisterService;
import org.obvelia.ui.LoginActivity;
import org.obvelia.ui.MainActivity;
import org.obvelia.ui.MoreActivity;
import org.obvelia.ui.NetStorage;
import org.obvelia.ui.RechargeActivity;
import org.obvelia.ui.TongbuNetEdit;
import org.obvelia.ui.TongbuNetLook;
import org.obvelia.ui.TwelveKeyDialer;
import org.obvelia.ui.UiUtil;
import org.obvelia.ui.more.MoreInfoListActivity;
import org.obvelia.ui.more.PasswordProtectionActivity;
import org.obvelia.ui.more.PasswordProtectionBackActivity;
import org.obvelia.ui.more.PasswordProtectionBackActivity.PassState;
import org.obvelia.util.VerInfo;
import org.obvelia.util.XMLHelp;
import org.obvelia.util.XMLInfo;
import org.miroro.sipua.R;

public class Login {

	/**
	 * The session socket shared by every request method and by the read loop; null means no
	 * session, and the methods that write on it do nothing then.
	 */
	private static SipSocket loginSocket = null;
	private static StringBuilder hb = new StringBuilder();
	/**
	 * Only ever raised: a successful login replaces it with the server's heartbeat value when that
	 * value is larger.
	 */
	public static int HB_TIME = 30;
	/**
	 * Uptime in milliseconds of the last data seen: the read loop stamps it on every chunk, and
	 * setSocketLoop and a successful login reset it.
	 */
	public static long mlLastTime = SystemClock.uptimeMillis();
	/**
	 * Only stored and returned through getCheckTime and setCheckTime; nothing else in this class
	 * reads it.
	 */
	public static long mlCheckTime = SystemClock.uptimeMillis();
	/**
	 * Read buffer used by relogin; it is cleared before each relogin reads.
	 */
	public static byte[] mBuffer = new byte[1024];
	public static String mApkAddr = "";
	/**
	 * Set from every contact-count reply, together with netContactsRefreshed, which is set to true
	 * and never reset here.
	 */
	public static int netContactsCount = 0;
	public static boolean netContactsRefreshed = false;
	/**
	 * Set to true by login only; relogin leaves it as it is.
	 */
	public static boolean normalLogIn = false;
	// set by the more entry that recovers a password, so the protection state opens the recovery
	public static boolean getPass = false;

	/**
	 * Preference keys for the saved credentials. LG_SUCCEED holds the strings "true" or "false",
	 * not a boolean.
	 */
	public static final String LG_USERNAME = "lg_username";
	public static final String LG_PASSWORLD = "lg_passworld";
	public static final String LG_SUCCEED = "lg_succeed";
	public static final String LG_SAVEPASS = "lg_savepass";
	public static final String LG_APPVER = "lg_appver";

	/**
	 * Context used by showDialog and by received-message storage in manageInputInfo; login and
	 * relogin overwrite it on every call.
	 */
	static Context mContex;

	/**
	 * Filled only after the server accepts a login, by login or relogin.
	 */
	public static String username = null;
	/**
	 * Message codes for showDialog; any other value falls into its unknown-error branch.
	 */
	private static final int SUCCEED = 0;
	private static final int NETEORK_ERROR = 1;
	private static final int LOGIN_ERROR = 2;
	private static final int LG_FAIL = 3;
	private static final int UNKNOW_ERROR = 4;
	/**
	 * Text for the failure dialog; login fills it from the reply before sending LOGIN_ERROR or
	 * LG_FAIL, because showDialog leaves it unchanged for those two codes.
	 */
	static String rgDesc;

	/**
	 * Filled from the login reply; sip_password keeps the password the user logged in with.
	 */
	public static String sip_username = null;
	public static String sip_password = null;
	public static String sip_ip = null;
	public static String sip_port = null;
	/**
	 * Set once a change-password packet has been written, before the server has answered.
	 */
	public static String newPassworld = null;
	public static String bindphone = null;

	/**
	 * Port for every connection this class opens, shared and one-off alike.
	 */
	public static final int PORT = 14000;
	/**
	 * Fallback address used when resolving DN fails or yields a too-short result.
	 */
	public static final String IP = "203.0.113.10";
	public static final String DN = "lg.example";

	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that first
	 * initialises Login. Worker threads post result codes here and the dialogs are shown on that
	 * thread.
	 */
	private static final Handler showDialog = new Handler() {

		public void handleMessage(Message msg) {
			// Kept in a final local so the OK-button listener below can still tell a network error
			// from a login failure.
			final int what = msg.what;
			switch (msg.what) {
			case NETEORK_ERROR:
				rgDesc = mContex.getResources().getString(
						R.string.logining_network_error);
				break;

			case SUCCEED:
				rgDesc = mContex.getResources().getString(
						R.string.logining_succeed);
				break;

			case LOGIN_ERROR:
			case LG_FAIL:
				// rgDesc has already been set from the server reply
				break;

			default:
				rgDesc = mContex.getResources().getString(
						R.string.logining_unknow_error);
				break;
			}

			// The progress dialog opened by login is dismissed for every outcome before the result
			// is shown.
			UiUtil.mDialog.dismiss();
			// When this context is an Activity, it is finished so Back does not return to it. A
			// non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
			if (msg.what == SUCCEED) {
				Intent mIntent = new Intent(mContex, MainActivity.class);
				if (mContex instanceof Activity)
					((Activity) mContex).finish();
				else
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContex.startActivity(mIntent);
			} else {
				// The OK button acts only if the last saved login succeeded; otherwise the dialog
				// just closes.
				UiUtil.showOkDialog(mContex, rgDesc, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(mContex);
						String lastSucceed = settings.getString(LG_SUCCEED,
								"false");
						if (lastSucceed.equals("true")) {
							final Intent intent = new Intent();
							// A network error opens the Wi-Fi settings. Any other failure writes
							// "false" to LG_SUCCEED and opens the login screen, so later failure
							// dialogs no longer redirect.
							if (what == Login.NETEORK_ERROR) {
								intent.setAction(Settings.ACTION_WIFI_SETTINGS);
							} else {
								intent.setClass(mContex, LoginActivity.class);
								SharedPreferences.Editor edit = settings.edit();
								edit.putString(LG_SUCCEED, "false");
								edit.commit();
							}
							mContex.startActivity(intent);
						}
					}
				});
			}
		}
	};

	/**
	 * Replaces loginSocket with a new connection but starts no reader; pass the result to
	 * setSocketLoop so replies get dispatched.
	 */
	static public SipSocket reSetNet() throws UnknownHostException, IOException {
		loginSocket = new SipSocket(Login.GetServerIp(), PORT);
		return loginSocket;
	}

	// closes a request's own socket, whether or not its request went through
	private static void closeSocket(Socket mSocket) {
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Does nothing without a session. Otherwise a background thread starts a ping to the server
	 * and waits for its first output line before reconnecting.
	 */
	static public void resetSocket() {
		new Thread() {
			public void run() {
				if (loginSocket == null)
					return;
				BufferedReader bReader = null;
				Process p = null;
				try {
					// wait for the first line of a ping before reconnecting
					p = Runtime.getRuntime().exec(
							"ping " + Login.GetServerIp());
					bReader = new BufferedReader(new InputStreamReader(p
							.getInputStream()));
					bReader.readLine();
				} catch (IOException e) {
				} finally {
					try {
						if (p != null)
							p.destroy();
						if (bReader != null)
							bReader.close();
						// The new connection is made in finally, so it is tried even when the ping
						// could not run. A loop thread that is already running only picks it up
						// after its current stream ends.
						loginSocket = new SipSocket(Login.GetServerIp(), PORT);
					} catch (IOException e) {
					}
				}
			}
		}.start();
	}

	// reads the login socket and dispatches every complete XML packet
	static public void setSocketLoop(final SipSocket mSocket) {
		// Passing null only clears the session and starts no thread; login and relogin use it that
		// way to drop an old session.
		loginSocket = mSocket;
		if (loginSocket != null) {
			// Resets the idle timestamp so timing for the new session starts now.
			mlLastTime = SystemClock.uptimeMillis();
			new Thread() {
				public void run() {
					// Buffer and text accumulator belong to this thread, so a packet split across
					// several reads is put back together here.
					byte[] buffer = new byte[1024];
					StringBuilder mBackString = new StringBuilder();
					try {
						String s;
						int nCount = 0;
						// Runs until loginSocket becomes null or a read throws; the check uses the
						// current static socket, not the argument.
						while (true)
						{
							Arrays.fill(buffer, (byte) 0);
							if (loginSocket == null)
								break;

							InputStream ips = loginSocket.getInputStream();
							// Reads chunks until end of stream; every chunk refreshes the idle
							// timestamp before it is parsed.
							while ((nCount = ips.read(buffer)) > 0) {
								mlLastTime = SystemClock.uptimeMillis();
								s = new String(buffer, 0, nCount, "GB2312");
								mBackString.append(s);
								String nowData = mBackString.toString();
								// Cuts out every complete packet in the buffer. With S and E as
								// the start and end tags and the buffer holding S a E S b, the
								// first pass dispatches S a E; the second finds S but no E after
								// it and stops, keeping S b for the next read.
								while (nowData.length() > 0) {
									int startRootTag = nowData
											.indexOf(START_ROOT_TAG);
									if (startRootTag >= 0) {
										// The end tag is searched only after the start tag, and
										// the packet runs through the end tag's last character.
										int endRootTag = nowData.indexOf(
												END_ROOT_TAG, startRootTag);
										if (endRootTag > 0) {
											endRootTag += END_ROOT_TAG_LENGTH;
											final String sPacket = (nowData
													.substring(startRootTag,
															endRootTag));
											// Dispatch runs on this reader thread, so
											// manageInputInfo posts to handlers to reach the UI.
											manageInputInfo(sPacket);
											// Only the dispatched packet is removed; any text
											// before its start tag stays in the buffer.
											mBackString.delete(startRootTag,
													endRootTag);
											nowData = mBackString.toString();
											continue;
										}
									}
									break;
								}
							}
							// After end of stream, waits 100 ms and goes round again with whatever
							// socket loginSocket then holds.
							Thread.sleep(100);
						}

					} catch (IOException | InterruptedException e) {
					}
				}
			}.start();
		}
	}

	/**
	 * Parses one complete packet and routes it by its TYPE value to the handler of the screen that
	 * asked for it. Packets with no TYPE or an unknown type are dropped, and several known types
	 * have empty branches, so they are accepted and ignored.
	 */
	private static void manageInputInfo(String inString) {
		XMLInfo mXMLInfo = XMLHelp.getInfoFromXml(inString);
		String infoType = mXMLInfo.getInfos().get(TYPE);
		if (infoType != null) {
			if (infoType.equals(ROOT_RM_BACK)) {// remain money

				// The balance and unit strings are joined into one display string, for example
				// "12.5" and a unit give "12.5" followed by that unit.
				String balance = mXMLInfo.getInfos().get(RM_MONEY);
				String unit = mXMLInfo.getInfos().get(RM_UNIT);
				if (balance != null) {
					// One Message cannot be queued twice, so the dialer gets a copy made by
					// Message.obtain and the recharge screen gets the original.
					Message mMessage = new Message();
					mMessage.what = 0;
					mMessage.obj = balance + unit;
					if (TwelveKeyDialer.mBanlanceHandler != null)
						TwelveKeyDialer.mBanlanceHandler.sendMessage(Message.obtain(mMessage));
					if (RechargeActivity.mMoneyValHandler != null)
						RechargeActivity.mMoneyValHandler.sendMessage(mMessage);
				}
			} else if (infoType.equals(ROOT_LC_BACK)) {// lc back

				// arg1 carries the contact count. It is parsed only for an OK reply, and a parse
				// failure, an error reply or any other value leaves it 0, since a new Message
				// starts with arg1 at 0.
				String rgBack = mXMLInfo.getInfos().get(LC_RET);
				Message msg = new Message();
				msg.what = NetStorage.SHOW_CONTACTS_COUNT;
				if (rgBack.equals(LC_OK)) {
					try {
						String rgNum = mXMLInfo.getInfos().get(LC_NUM);
						msg.arg1 = Integer.parseInt(rgNum);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = 0;
					}
				} else if (rgBack.equals(LG_RG_ERROR)) {
					msg.arg1 = 0;
				}
				// Cached for screens that read the count later, with the flag marking that a reply
				// has arrived.
				netContactsCount = msg.arg1;
				netContactsRefreshed = true;
				NetStorage.mHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_MR)) {// received message

				// A pushed text message is stored as an unread received SMS, using the context
				// kept in mContex.
				String number = mXMLInfo.getInfos().get(MR_NUMBER);
				String text = mXMLInfo.getInfos().get(MR_TEXT);
				String time = mXMLInfo.getInfos().get(MR_TIME);
				SmsCreateNew.insertMessage(mContex, time, text,
						SmsCreateNew.MessageType.RECEIVE.getValue(),
						SmsCreateNew.MessageStauts.UNREAD.getValue(), number);
			} else if (infoType.equals(ROOT_SD_BACK)) {// net contacts

				// Net contacts arrive one per packet, each with the total count. Type "look"
				// collects into the look list and anything else into the storage list.
				String name = mXMLInfo.getInfos().get(SD_NAME);
				String numbers = mXMLInfo.getInfos().get(SD_NUMBER);
				String type = mXMLInfo.getInfos().get(SD_TYPE);
				String total = mXMLInfo.getInfos().get(SD_TOTAL);
				String index = mXMLInfo.getInfos().get(SD_INDEX);

				int totalInt = Integer.parseInt(total);
				int indexInt = Integer.parseInt(index);

				// Completion is detected when the list size reaches the total. With a total of 3,
				// the third packet makes the size 3 and the screen is told. Since this class only
				// appends, this test relies on the list being empty when the transfer starts.
				if (totalInt > 0) {
					OneContact mPeople = new OneContact();
					mPeople.setName(name);
					mPeople.setNumbers(numbers);
					if (type.equals("look")) {
						Tongbu.allPeopleLinkedList.add(mPeople);
						if (totalInt == Tongbu.allPeopleLinkedList.size()) {
							TongbuNetLook.mHandler.sendEmptyMessage(totalInt);
						}
					} else {
						Tongbu.allPeopleStorage.add(mPeople);
						if (totalInt == Tongbu.allPeopleStorage.size()) {
							NetStorage.mHandler.sendEmptyMessage(NetStorage.MERGEING_CONTACTS);
						}
					}
				} else {
					// A total of 0 means no contacts, so the screen is told straight away.
					if (type.equals("look")) {
						TongbuNetLook.mHandler.sendEmptyMessage(totalInt);
					} else {
						NetStorage.mHandler.sendEmptyMessage(NetStorage.MERGE_CONTACTS_SUCCEED);
					}
				}
			} else if (infoType.equals(ROOT_SU_ALL_CONATCTS)) {

			} else if (infoType.equals(ROOT_SU_BACK)) {

			} else if (infoType.equals(ROOT_DB_NUM_BK)) {

			} else if (infoType.equals(ROOT_BD_BK)) {

			} else if (infoType.equals(ROOT_BD_NUM_BK)) {

			} else if (infoType.equals(ROOT_CZ_BK)) {// recharge back

				// what is 0 when the recharge succeeded and 1 otherwise; the server's description
				// goes along as obj.
				String result = mXMLInfo.getInfos().get(CZ_RET);
				String resultDesc = mXMLInfo.getInfos().get(CZ_DESC);
				Message msg = new Message();
				msg.obj = resultDesc;
				msg.what = result.equals(CZ_OK) ? 0 : 1;
				RechargeActivity.mRechargeHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_CB_BK)) {// callback back

				// Only the description is forwarded; MainActivity gets it under CALLBACK_STATE.
				String resultDesc = mXMLInfo.getInfos().get(CB_DESC);
				Message msg = new Message();
				msg.obj = resultDesc;
				msg.what = MainActivity.CALLBACK_STATE;
				MainActivity.mMainActivityHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_CD_BK)) {// callDirect back

				// On success cbInfo carries the number from the reply. Otherwise it carries an
				// empty string and false, with the description in both cases.
				final String result = mXMLInfo.getInfos().get(CD_RET);
				final String resultDesc = mXMLInfo.getInfos().get(CD_DESC);
				final String resultNumber = mXMLInfo.getInfos().get(CD_NUM);
				Message msg = new Message();
				cbInfo info = new cbInfo();
				info.mstrDesc = resultDesc;
				if (result.equals(CD_OK)) {
					info.mstrOther = resultNumber;
					info.mbRetVal = true;
				} else {
					info.mstrOther = "";
					info.mbRetVal = false;
				}
				msg.obj = info;
				msg.what = MainActivity.CALLDIRECT_STATE;
				MainActivity.mMainActivityHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_EO_BK)) {// eachother back

				// Same shape as the direct-call reply, but the success payload is the SIP value
				// from the reply.
				final String result = mXMLInfo.getInfos().get(EO_RET);
				final String resultDesc = mXMLInfo.getInfos().get(EO_DESC);
				final String resultSip = mXMLInfo.getInfos().get(EO_SIP);
				Message msg = new Message();
				cbInfo info = new cbInfo();
				info.mstrDesc = resultDesc;
				if (result.equals(EO_OK)) {
					info.mstrOther = resultSip;
					info.mbRetVal = true;
				} else {
					info.mstrOther = "";
					info.mbRetVal = false;
				}
				msg.obj = info;
				msg.what = MainActivity.EACHOTHER_STATE;
				MainActivity.mMainActivityHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_MP_BK)) {// change password back

				// what is 0 when the password change succeeded and 1 otherwise.
				String mpBack = mXMLInfo.getInfos().get(MP_RET);
				String mpDesc = mXMLInfo.getInfos().get(MP_DESC);

				Message msg = new Message();
				msg.obj = mpDesc;
				msg.what = mpBack.equals(MP_OK) ? 0 : 1;
				MoreActivity.mMoreActivityHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_SP_BK)
					|| infoType.equals(ROOT_DC_BK)) {

			} else if (infoType.equals(ROOT_PP_BK)) {// pp back

				// Only the description is sent; what stays at its default of 0.
				String spDesc = mXMLInfo.getInfos().get(PP_DESC);
				Message msg = new Message();
				msg.obj = spDesc;
				PasswordProtectionActivity.mHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_QV_BK)
					|| infoType.equals(ROOT_QC_BK)
					|| infoType.equals(ROOT_QS_BK)) {// qv back

				// Three list queries share this code: each type maps its own fields onto four
				// generic columns, and the first type has no fourth field, so it gets an empty
				// string.
				String info1 = null;
				String info2 = null;
				String info3 = null;
				String info4 = null;
				String total = null;
				String index = null;
				if (infoType.equals(ROOT_QV_BK)) {
					info1 = mXMLInfo.getInfos().get(QV_TIME);
					info2 = mXMLInfo.getInfos().get(QV_PASS);
					info3 = mXMLInfo.getInfos().get(QV_MONEY);
					info4 = "";
					total = mXMLInfo.getInfos().get(QV_TOTAL);
					index = mXMLInfo.getInfos().get(QV_INDEX);
				} else if (infoType.equals(ROOT_QC_BK)) {
					info1 = mXMLInfo.getInfos().get(QC_NUM);
					info2 = mXMLInfo.getInfos().get(QC_TIME);
					info3 = mXMLInfo.getInfos().get(QC_FEETIME);
					info4 = mXMLInfo.getInfos().get(QC_FEE);
					total = mXMLInfo.getInfos().get(QC_TOTAL);
					index = mXMLInfo.getInfos().get(QC_INDEX);
				} else if (infoType.equals(ROOT_QS_BK)) {
					info1 = mXMLInfo.getInfos().get(QS_NUM);
					info2 = mXMLInfo.getInfos().get(QS_TIME);
					info3 = mXMLInfo.getInfos().get(QS_NUMS);
					info4 = mXMLInfo.getInfos().get(QS_FEE);
					total = mXMLInfo.getInfos().get(QS_TOTAL);
					index = mXMLInfo.getInfos().get(QS_INDEX);
				}

				// Each packet with a non-zero total adds one row. The list counts as complete when
				// its size reaches the total, when the index is the last zero-based one, or when
				// the total is 0. With a total of 5, a packet with index 4 ends the list even if
				// an earlier row never arrived.
				int totalInt = Integer.parseInt(total);
				int indexInt = Integer.parseInt(index);
				if (totalInt != 0) {
					NetInfoItemInfo mNetInfoItemInfo = new NetInfoItemInfo();
					mNetInfoItemInfo.setInfo1(info1);
					mNetInfoItemInfo.setInfo2(info2);
					mNetInfoItemInfo.setInfo3(info3);
					mNetInfoItemInfo.setInfo4(info4);
					MoreInfoListActivity.mItemInfos.add(mNetInfoItemInfo);
				}
				if (totalInt == MoreInfoListActivity.mItemInfos.size()
						|| totalInt == indexInt + 1 || totalInt == 0) {
					MoreInfoListActivity.netInfoGetDone = true;
					MoreInfoListActivity.mHandler.sendEmptyMessage(totalInt);
				}
			} else if (infoType.equals(ROOT_QA_BK)) {// qa back

				String qaDesc = mXMLInfo.getInfos().get(QA_DESC);
				Message msg = new Message();
				msg.obj = qaDesc;
				msg.what = MoreActivity.PASSPORD_NUMBER_STATE;
				MoreActivity.mMoreActivityHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_QP_BK)) {// qp back

				// The progress dialog is closed before the protection state is built. The ret
				// field, not a description field, is what goes into setQpDesc.
				UiUtil.closeProgressDialog();
				String qpDesc = mXMLInfo.getInfos().get(QP_RET);
				String qpQ1 = mXMLInfo.getInfos().get(QP_Q1);
				String qpQ2 = mXMLInfo.getInfos().get(QP_Q2);
				String qpQ3 = mXMLInfo.getInfos().get(QP_Q3);
				PassState mPassState = new PassState();
				mPassState.setQuestion1(qpQ1);
				mPassState.setQuestion2(qpQ2);
				mPassState.setQuestion3(qpQ3);
				mPassState.setQpDesc(qpDesc);

				Message msg = new Message();
				msg.obj = mPassState;
				msg.what = MoreActivity.PASSPORD_STATE;
				MoreActivity.mMoreActivityHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_VP_BK)) {// vp back

				// The verify-protection result goes to the recovery screen with only the
				// description; what stays 0.
				String vpDesc = mXMLInfo.getInfos().get(VP_DESC);
				Message msg = new Message();
				msg.obj = vpDesc;
				PasswordProtectionBackActivity.mHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_MC_BK)) {// mc back

				// what is set only for the OK or FAIL values; any other reply leaves it 0 and
				// still sends the description.
				String mcRet = mXMLInfo.getInfos().get(MC_RET);
				String mcDesc = mXMLInfo.getInfos().get(MC_DESC);
				Message msg = new Message();
				msg.obj = mcDesc;
				if (mcRet.equals(MC_OK))
					msg.what = TongbuNetEdit.MC_OK;
				else if (mcRet.equals(MC_FAIL))
					msg.what = TongbuNetEdit.MC_FAIL;
				TongbuNetEdit.mHandler.sendMessage(msg);
			} else if (infoType.equals(ROOT_QU_BK)) {// qu back

				// The fields start empty, so VerInfo never receives nulls from a failed query.
				// Because subType also stays empty then, a failed reply is always routed to
				// MoreActivity, even when the query was the automatic one.
				String quVerno = "";
				String subType = "";
				String quVerstr = "";
				String quVerdesc = "";
				String quVeraddr = "";
				String quVertime = "";
				String quRet = mXMLInfo.getInfos().get(QU_RET);
				String quDesc = mXMLInfo.getInfos().get(QU_DESC);
				if (quRet.equals(QU_OK)) {
					quVerno = mXMLInfo.getInfos().get(QU_VERNO);
					subType = mXMLInfo.getInfos().get(QU_TYPE);
					quVerstr = mXMLInfo.getInfos().get(QU_VERSTR);
					quVerdesc = mXMLInfo.getInfos().get(QU_VERDESC);
					quVeraddr = mXMLInfo.getInfos().get(QU_VERADDR);
					quVertime = mXMLInfo.getInfos().get(QU_VERTIME);
				}
				VerInfo mVerInfo = new VerInfo();
				mVerInfo.setQuRet(quRet);
				mVerInfo.setQuDesc(quDesc);
				mVerInfo.setQuVerno(quVerno);
				mVerInfo.setQuVerstr(quVerstr);
				mVerInfo.setQuVerdesc(quVerdesc);
				mVerInfo.setQuVeraddr(quVeraddr);
				mVerInfo.setQuVertime(quVertime);
				// Only a successful reply with subtype "auto" goes to MainActivity; every other
				// reply goes to MoreActivity under its own VERSION_STATE.
				if (subType.equals("auto")) {
					Message msg = new Message();
					msg.obj = mVerInfo;
					msg.what = MainActivity.VERSION_STATE;
					MainActivity.mMainActivityHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.obj = mVerInfo;
					msg.what = MoreActivity.VERSION_STATE;
					MoreActivity.mMoreActivityHandler.sendMessage(msg);

				}
			}
		}

		return;
	}

	/**
	 * Closes and clears the session first, which ends the read loop, then halts the SIP engine
	 * through Receiver, drops it and stops RegisterService.
	 */
	static public void exitSystem(Context mContext) {// 退出系统

		try {
			if (loginSocket != null) {
				loginSocket.close();
				loginSocket = null;
			}
		} catch (IOException e) {
		}
		Receiver.pos(true);
		Receiver.engine(mContext).halt();
		Receiver.mObveliaEngine = null;
		Receiver.reRegister(0);
		mContext.stopService(new Intent(mContext, RegisterService.class));
		return;
	}

	/**
	 * Returns the live session socket, or null when no session is open.
	 */
	static public Socket getLoginSocket() {
		return loginSocket;
	}

	static public long getLastTime() {
		return mlLastTime;
	}

	/**
	 * Lets other code stamp activity time, the same field the read loop updates on every chunk.
	 */
	static public void setLastTime(long lLastTime) {
		mlLastTime = lLastTime;
	}

	static public long getCheckTime() {
		return mlCheckTime;
	}

	static public void setCheckTime(long lCheckTime) {
		mlCheckTime = lCheckTime;
	}

	/**
	 * Relogs in with the credentials login saved. The lock only serialises reading the preferences
	 * and starting relogin; the network work runs later on relogin's own thread. Missing
	 * preferences give empty strings, so relogin returns at once.
	 */
	public static void getInfoAndReLogin(String mLgType) {
		synchronized (Login.class) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(Receiver.mContext);
			String userName = settings.getString(LG_USERNAME, "");
			String mPassword = settings.getString(LG_PASSWORLD, "");
			String mAppver = settings.getString(LG_APPVER, "");
			// mLgType 登录类型
			relogin(Receiver.mContext, userName, mPassword, mAppver, mLgType);
		}
	}

	/**
	 * Null until a login has been accepted.
	 */
	static public String getUserName() {
		return username;
	}

	/**
	 * Returns the password of the last accepted login, not a separate SIP secret.
	 */
	static public String getPassword() {
		return sip_password;
	}

	/**
	 * 注册账户
	 * 
	 * @param mHandler
	 * @param strAreaCode
	 *            :地区代码
	 * @param strPhoneNum
	 *            ：手机号码
	 * @param strPassword
	 *            ：密码
	 * @return ：总是返回 true
	 */
	public static boolean regist(final Handler mHandler,
			final String strAreaCode, final String strPhoneNum,
			final String strPassword) {
		// Uses its own socket, so registration works without a session and leaves loginSocket
		// untouched.
		new Thread() {
			public void run() {

				SipSocket mSocket = null;

				try {
					mSocket = new SipSocket(GetServerIp(), PORT);
					StringBuilder outString = new StringBuilder();

					XMLHelp.buildString(new String[] { TYPE, RG_COUNTRY,
							RG_NUM, RG_PASS }, new String[] {
							ROOT_RG, strAreaCode, strPhoneNum, strPassword },
							outString);

					OutputStream ops = mSocket.getOutputStream();
					OutputStreamWriter opsw = new OutputStreamWriter(ops);
					BufferedWriter bw = new BufferedWriter(opsw);
					bw.write(outString.toString());
					bw.flush();

					InputStream ips = mSocket.getInputStream();
					byte[] replyBuffer = new byte[1024];
					StringBuilder mBackString = new StringBuilder();
					String s;
					int nCount;
					// Reads until the end root tag appears. If the stream ends first, no message
					// reaches mHandler.
					while ((nCount = ips.read(replyBuffer)) > 0) {
						s = (new String(replyBuffer, 0, nCount, "GB2312"));
						mBackString.append(s);

						if (mBackString.toString().contains(END_ROOT_TAG)) {
							Message mMessage = new Message();
							XMLInfo mXMLInfo = XMLHelp
									.getInfoFromXml(mBackString.toString());
							String strRet = mXMLInfo.getInfos().get(RG_DESC);
							String strAcct = mXMLInfo.getInfos().get(RG_ACCT);
							String rgBack = mXMLInfo.getInfos().get(RG_BACK);

							// what is 0 with the new account as obj, or 1 with the server's
							// description.
							if (rgBack.equals(RG_RG_OK)) {
								mMessage.what = 0;
								mMessage.obj = strAcct;
							} else {
								mMessage.what = 1;
								mMessage.obj = strRet;
							}
							mHandler.sendMessage(mMessage);
							break;
						}
					}
					mSocket.close();
				} catch (IOException e) {

					// Failures are reported through showDialog, which uses the context stored by
					// the last login or relogin.
					showDialog.sendEmptyMessage(NETEORK_ERROR);
				} finally {
					// Runs on every path, including a failed connect where mSocket is still null;
					// closing an already closed socket has no further effect.
					closeSocket(mSocket);
				}
			}
		}.start();
		// Returns before the request is even sent; the real result comes only through mHandler.
		return true;
	}

	/**
	 * 登录
	 * 
	 * @param userName
	 *            ：用户名
	 * @param mPassword
	 *            ：密码
	 * @param mAppver
	 *            ：版本
	 */
	public static void login(Activity context, final String userName,
			final String mPassword, final String mAppver) {
		// The checks run on the caller's thread, and an empty name or password shows a dialog
		// without touching the network.
		normalLogIn = true;
		mContex = context;
		if (userName == null || userName.length() <= 0) {

			UiUtil.showOkDialog(mContex, mContex.getResources().getString(
					R.string.please_input_true_username_passwold), null);

			return;
		}
		if (mPassword == null || mPassword.length() <= 0) {

			UiUtil.showOkDialog(mContex, mContex.getResources().getString(
					R.string.please_input_true_username_passwold), null);
			return;
		}

		// This dialog's visibility later decides whether the reply is acted on.
		UiUtil.showProgressDialog(mContex, mContex.getResources().getString(
				R.string.logining), true);
		new Thread() {
			public void run() {
				// Gives this worker its own Looper. At the end of run it is quit first, so the
				// loop call there returns at once.
				Looper.prepare();
				try {
					StringBuilder outString = new StringBuilder();

					// Login type "0" marks an interactive login; relogin sends the caller's type
					// instead.
					XMLHelp.buildString(new String[] { TYPE, LG_ACCT, LG_PASS,
							LG_VER, LG_TYPE }, new String[] {
							ROOT_LG, userName, mPassword, mAppver, "0" },
							outString);

					// An old session is closed before the new one opens. setSocketLoop(null)
					// clears the field and starts nothing, and the old reader stops when its read
					// fails on the closed socket.
					if (loginSocket != null) {
						loginSocket.close();
						loginSocket = null;
						setSocketLoop(null);
					}

					loginSocket = new SipSocket(Login.GetServerIp(), PORT);
					// The receive buffer is doubled from the platform default.
					loginSocket.setReceiveBufferSize(2 * loginSocket
							.getReceiveBufferSize());

					OutputStream ops = loginSocket.getOutputStream();
					OutputStreamWriter opsw = new OutputStreamWriter(ops);
					BufferedWriter bw = new BufferedWriter(opsw);
					bw.write(outString.toString());
					bw.flush();

					InputStream ips = loginSocket.getInputStream();
					byte[] replyBuffer = new byte[1024];
					StringBuilder mBackString = new StringBuilder();
					String s;
					int nCount;

					while ((nCount = ips.read(replyBuffer)) > 0) {
						s = (new String(replyBuffer, 0, nCount, "GB2312"));
						mBackString.append(s);

						if (mBackString.toString().contains(END_ROOT_TAG)) {

							// If the user has dismissed the progress dialog, the reply is dropped
							// and no result dialog follows, but the socket still goes to
							// setSocketLoop below.
							if (UiUtil.mDialog != null
									&& UiUtil.mDialog.isShowing()) {
								XMLInfo mXMLInfo = XMLHelp
										.getInfoFromXml(mBackString
												.toString());

								String rgBack = mXMLInfo.getInfos().get(
										LG_BACK);

								if (rgBack.equals(LG_RG_OK)) {
									username = userName;
									bindphone = mXMLInfo.getInfos().get(
											LG_BIND);
									sip_ip = mXMLInfo.getInfos().get(LG_SVR);
									sip_port = mXMLInfo.getInfos().get(LG_PORT);
									sip_username = mXMLInfo.getInfos().get(
											LG_SIP);
									sip_password = mPassword;

									String strHb = mXMLInfo.getInfos().get(
											LG_HB);
									// Example: a server value of 60 with HB_TIME at 30 sets 60,
									// while a value of 20 leaves 30.
									int nHb = Integer.parseInt(strHb);
									if (nHb > HB_TIME)
										HB_TIME = nHb;

									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(mContex);
									// 记录用户信息，供下次登录使用
									String savePass = settings.getString(
											LG_SAVEPASS, "true");
									SharedPreferences.Editor edit = settings.edit();
									// The SIP account settings are written on every successful
									// login, whether or not credentials are saved.
									edit.putString("username", sip_username);
									edit.putString("password", sip_password);
									edit.putString("server", sip_ip);
									edit.putString("port", sip_port);
									edit.putBoolean("wlan", true);
									edit.putBoolean("3g", true);
									edit.putBoolean("MWI_enabled", false);

									if (savePass.endsWith("true")) {
										edit.putString(LG_USERNAME, username);
										edit.putString(LG_PASSWORLD,
												sip_password);
										edit.putString(LG_SUCCEED, "true");
										edit.putString(LG_APPVER, mAppver);
									}

									edit.commit();

									// Marks the session as fresh so idle checks start from the
									// login time.
									setLastTime(SystemClock.uptimeMillis());

									// The engine is restarted only after the commit, so the
									// restart happens with the preferences just written in place.
									Receiver.engine(
											mContex).halt();
									Receiver.engine(
											mContex).StartEngine();

									showDialog
											.sendEmptyMessage(SUCCEED);
								} else {
									// Both failure kinds store the server's description in rgDesc
									// before posting, because showDialog shows that text
									// unchanged. A reply matching neither value sends no message.
									if (rgBack.equals(LG_RG_ERROR)) {

										rgDesc = mXMLInfo.getInfos().get(LG_DESC);
										showDialog
												.sendEmptyMessage(LOGIN_ERROR);

									} else if (rgBack.equals(LG_RG_FAIL)) {

										rgDesc = mXMLInfo.getInfos().get(LG_DESC);
										showDialog
												.sendEmptyMessage(LG_FAIL);
									}
									// On failure the session is dropped, so the setSocketLoop call
									// below starts no reader.
									loginSocket.close();
									loginSocket = null;
								}
							}
							break;
						}
					}
					// Reached after success, failure or end of stream. After end of stream with no
					// complete reply, the still-open socket is handed over as well.
					setSocketLoop(loginSocket);

				} catch (IOException e) {

					showDialog.sendEmptyMessage(NETEORK_ERROR);
				}
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * 重新登录
	 * 
	 * @param userName
	 *            ：用户名
	 * @param mPassword
	 *            ：密码
	 * @param mAppver
	 *            ：版本
	 * @param mLgType
	 *            ：登录类型
	 */

	public static void relogin(Context context, final String userName,
			final String mPassword, final String mAppver, final String mLgType) {
		// The silent counterpart of login: no dialogs, no saved preferences and no engine restart.
		// Empty credentials end it right here, although mContex has already been replaced.
		mContex = context;
		if (userName == null || userName.length() <= 0
				|| mPassword == null || mPassword.length() <= 0) {
			return;
		}

		Thread mThread = new Thread() {
			public void run() {
				try {
					StringBuilder outString = new StringBuilder();

					XMLHelp.buildString(new String[] { TYPE, LG_ACCT, LG_PASS,
							LG_VER, LG_TYPE }, new String[] {
							ROOT_LG, userName, mPassword, mAppver, mLgType },
							outString);

					if (loginSocket != null) {
						loginSocket.close();
						loginSocket = null;
						setSocketLoop(null);
					}

					// Waits a second between dropping the old session and connecting again; an
					// interrupt only logs and goes on.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					loginSocket = new SipSocket(Login.GetServerIp(), PORT);
					loginSocket.setReceiveBufferSize(2 * loginSocket
							.getReceiveBufferSize());

					OutputStream ops = loginSocket.getOutputStream();
					OutputStreamWriter opsw = new OutputStreamWriter(ops);
					BufferedWriter bw = new BufferedWriter(opsw);
					bw.write(outString.toString());
					bw.flush();

					StringBuilder mBackString = new StringBuilder();
					InputStream ips = loginSocket.getInputStream();
					Arrays.fill(mBuffer, (byte) 0);
					int nCount;
					String s;
					// Stops at the first chunk after which the end tag is present. Only end of
					// stream leaves nCount at 0 or less.
					while ((nCount = ips.read(mBuffer)) > 0) {
						s = (new String(mBuffer, 0, nCount, "GB2312"));
						mBackString.append(s);
						if (mBackString.toString().contains(END_ROOT_TAG))
							break;
					}

					// The stream ended without a full reply, so the new session is discarded.
					if (nCount <= 0) {
						loginSocket.close();
						loginSocket = null;
						return;
					}

					XMLInfo mXMLInfo = XMLHelp.getInfoFromXml(mBackString
							.toString());
					String rgBack = mXMLInfo.getInfos().get(LG_BACK);
					// Any reply other than an explicit OK, including a missing field, discards the
					// session.
					if (rgBack == null || !rgBack.equals(LG_RG_OK)) {
						loginSocket.close();
						loginSocket = null;
						return;
					}

					// Only the user name is updated. The SIP fields and preferences keep their
					// values from the last interactive login before the reader starts.
					username = userName;
					setSocketLoop(loginSocket);

				} catch (IOException e) {
					return;
				}
			}
		};

		mThread.start();
	}

	/**
	 * 查询余额
	 * 
	 * @param mSleepTime
	 *            ：发送前等待的毫秒数
	 */
	public static void getBalance(final int mSleepTime) {
		// Needs an open session; the balance reply comes back through the read loop and is sent to
		// the dialer and recharge handlers.
		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						// An optional delay in milliseconds before sending; 0 or less sends at
						// once.
						if (mSleepTime > 0)
							try {
								sleep(mSleepTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(new String[] { TYPE },
								new String[] { ROOT_RM }, outString);

						OutputStream ops = loginSocket.getOutputStream();
						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						bw.write(outString.toString());
						bw.flush();

					} catch (IOException e) {

						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}
			}.start();
		}
	}

	/**
	 * 回拨电话
	 * 
	 * @param number
	 *            ：被叫电话号码
	 */
	public static void callBack(final Context context, String number) {
		// Numbers of up to 8 characters get the saved local area prefix. Example: prefix "010" and
		// "12345678" give "01012345678", while a 9-character number is sent unchanged.
		if (number != null && number.length() <= 8) { // 号码超过8位，则不拼接本地区号
			String beforeLocal = PreferenceManager
					.getDefaultSharedPreferences(context).getString(
							"local_erea", "");

			if (beforeLocal != null && beforeLocal.length() > 0)
				number = beforeLocal + number;
		}

		final String mNumber = number;
		// Without a session nothing is sent and no error is shown; the reply reaches MainActivity
		// under CALLBACK_STATE.
		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(new String[] { TYPE, CB_NUMBER },
								new String[] { ROOT_CB, mNumber }, outString);

						OutputStream ops = loginSocket.getOutputStream();
						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						// The packet is trimmed before writing, unlike the login packet.
						bw.write(outString.toString().trim());
						bw.flush();
					} catch (IOException e) {

						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}
			}.start();
		}
	}

	/**
	 * 直拨电话
	 * 
	 * @param number
	 *            ：被叫电话号码
	 */
	public static void callDirect(final Context context, String number) {
		// Same local prefix rule as callBack; the reply reaches MainActivity as a cbInfo under
		// CALLDIRECT_STATE.
		if (number != null && number.length() <= 8) { // 号码超过8位，则不拼接本地区号
			String beforeLocal = PreferenceManager
					.getDefaultSharedPreferences(context).getString(
							"local_erea", "");

			if (beforeLocal != null && beforeLocal.length() > 0)
				number = beforeLocal + number;
		}

		final String mNumber = number;
		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(new String[] { TYPE, CD_NUMBER },
								new String[] { ROOT_CD, mNumber }, outString);

						OutputStream ops = loginSocket.getOutputStream();
						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						bw.write(outString.toString().trim());
						bw.flush();
					} catch (IOException e) {
						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}
			}.start();
		}
	}

	/**
	 * 互相通话功能
	 * 
	 * @param number
	 *            ：被叫电话号码
	 */
	public static void callEachOther(final Context context, String number) {
		// Same local prefix rule again; the reply carries a SIP value and is delivered under
		// EACHOTHER_STATE.
		if (number != null && number.length() <= 8) { // 号码超过8位，则不拼接本地区号
			String beforeLocal = PreferenceManager
					.getDefaultSharedPreferences(context).getString(
							"local_erea", "");

			if (beforeLocal != null && beforeLocal.length() > 0)
				number = beforeLocal + number;
		}

		final String mNumber = number;
		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(new String[] { TYPE, EO_NUMBER },
								new String[] { ROOT_EO, mNumber }, outString);

						OutputStream ops = loginSocket.getOutputStream();
						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						bw.write(outString.toString().trim());
						bw.flush();
					} catch (IOException e) {
						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}

			}.start();
		}
	}

	/**
	 * 话费充值
	 * 
	 * @param cardnum
	 *            : 卡号
	 * @param cardpsw
	 *            ：卡密码
	 */
	public static void recharge(final String cardnum, final String cardpsw) {
		// The result comes back through the read loop to RechargeActivity, with what 0 for
		// success.
		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(new String[] { TYPE, CZ_NO, CZ_PASS },
								new String[] { ROOT_CZ, cardnum, cardpsw },
								outString);

						OutputStream ops = loginSocket.getOutputStream();
						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						bw.write(outString.toString().trim());
						bw.flush();
					} catch (IOException e) {

						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}
			}.start();
		}
	}

	/**
	 * 修改用户密码
	 * 
	 * @param old_pass
	 *            ： 旧密码
	 * @param new_pass
	 *            ：新密码
	 */
	public static void changePassworld(final String old_pass, final String new_pass) {
		// The answer arrives through the read loop and goes to MoreActivity with what 0 for
		// success.
		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(new String[] { TYPE, MP_OLD, MP_NEW },
								new String[] { ROOT_MP, old_pass, new_pass },
								outString);

						OutputStream ops = loginSocket.getOutputStream();
						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						bw.write(outString.toString());
						bw.flush();

						// Recorded as soon as the write succeeds, before the server confirms the
						// change.
						newPassworld = new_pass;
					} catch (IOException e) {
						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}
			}.start();
		}
	}

	/**
	 * 获取密码
	 * 
	 * @param mHandler
	 * @param phoneNumber
	 *            :手机号码
	 * @param phoneImsi
	 *            ：IMSI
	 * @param PhoneImei
	 *            ：手机识别码
	 * @return ：总是返回 true
	 */
	public static boolean findPassword(final Handler mHandler,
			final String phoneNumber, final String phoneImsi,
			final String PhoneImei) {
		// A one-off connection like regist, usable without a session. Whatever the server decides,
		// mHandler gets what 0 with the reply's description.
		new Thread() {
			public void run() {

				SipSocket mSocket = null;
				try {
					mSocket = new SipSocket(GetServerIp(), PORT);
					StringBuilder outString = new StringBuilder();

					XMLHelp.buildString(new String[] { TYPE, SP_NUMBER,
							SP_IMSI, SP_IMEI }, new String[] { ROOT_SP,
							phoneNumber, phoneImsi, PhoneImei }, outString);

					OutputStream ops = mSocket.getOutputStream();
					OutputStreamWriter opsw = new OutputStreamWriter(ops);
					BufferedWriter bw = new BufferedWriter(opsw);
					bw.write(outString.toString());
					bw.flush();

					InputStream ips = mSocket.getInputStream();
					byte[] replyBuffer = new byte[1024];
					StringBuilder mBackString = new StringBuilder();
					String s;
					int nCount;
					while ((nCount = ips.read(replyBuffer)) > 0) {

						s = (new String(replyBuffer, 0, nCount, "GB2312"));
						mBackString.append(s);
						if (mBackString.toString().contains(END_ROOT_TAG)) {
							XMLInfo mXMLInfo = XMLHelp
									.getInfoFromXml(mBackString.toString());
							String strRet = mXMLInfo.getInfos().get(SP_DESC);
							Message mMessage = new Message();
							mMessage.what = 0;
							mMessage.obj = strRet;
							mHandler.sendMessage(mMessage);

							break;
						}
					}

					mSocket.close();

				} catch (IOException e) {

					showDialog.sendEmptyMessage(NETEORK_ERROR);
				} finally {
					closeSocket(mSocket);
				}
			}
		}.start();
		return true;
	}

	/**
	 * 获取服务密码
	 * 
	 * @param mHandler
	 * @param strAreaCode
	 *            : 地区代码
	 * @param strPhoneNum
	 *            ：手机号码
	 * @param phoneImsi
	 *            ：IMSI
	 * @param PhoneImei
	 *            ：手机识别码
	 * @return ：总是返回 true
	 */
	public static boolean getServPsw(final Handler mHandler,
			final String strAreaCode, final String strPhoneNum,
			final String phoneImsi, final String PhoneImei) {
		// A one-off connection; the server's description is always delivered with what 0.
		new Thread() {
			public void run() {

				SipSocket mSocket = null;
				try {
					mSocket = new SipSocket(GetServerIp(), PORT);
					StringBuilder outString = new StringBuilder();

					XMLHelp.buildString(new String[] { TYPE, AP_AREACODE,
							AP_NUMBER, AP_IMSI, AP_IMEI }, new String[] {
							ROOT_AP, strAreaCode, strPhoneNum, phoneImsi,
							PhoneImei }, outString);

					OutputStream ops = mSocket.getOutputStream();
					OutputStreamWriter opsw = new OutputStreamWriter(ops);
					BufferedWriter bw = new BufferedWriter(opsw);
					bw.write(outString.toString());
					bw.flush();

					InputStream ips = mSocket.getInputStream();
					byte[] replyBuffer = new byte[1024];
					StringBuilder mBackString = new StringBuilder();
					String s;
					int nCount;
					while ((nCount = ips.read(replyBuffer)) > 0) {

						s = (new String(replyBuffer, 0, nCount, "GB2312"));
						mBackString.append(s);
						if (mBackString.toString().contains(END_ROOT_TAG)) {
							XMLInfo mXMLInfo = XMLHelp
									.getInfoFromXml(mBackString.toString());
							String strRet = mXMLInfo.getInfos().get(AP_DESC);
							Message mMessage = new Message();
							mMessage.what = 0;
							mMessage.obj = strRet;
							mHandler.sendMessage(mMessage);

							break;
						}
					}

					mSocket.close();

				} catch (IOException e) {

					showDialog.sendEmptyMessage(NETEORK_ERROR);
				} finally {
					closeSocket(mSocket);
				}
			}
		}.start();
		return true;
	}

	/**
	 * 验证服务密码
	 * 
	 * @param mHandler
	 * @param strAreaCode
	 *            : 地区代码
	 * @param strPhoneNum
	 *            ：手机号码
	 * @param strServPass
	 *            ：服务密码
	 * @return ：总是返回 true
	 */
	public static boolean chkServPsw(final Handler mHandler,
			final String strAreaCode, final String strPhoneNum,
			final String strServPass) {
		// A one-off connection. Unlike regist, success is what 1 and any other result what 2.
		new Thread() {
			public void run() {

				SipSocket mSocket = null;
				try {
					mSocket = new SipSocket(GetServerIp(), PORT);
					StringBuilder outString = new StringBuilder();

					XMLHelp.buildString(new String[] { TYPE, CP_AREACODE,
							CP_NUMBER, CP_PASS }, new String[] {
							ROOT_CP, strAreaCode, strPhoneNum, strServPass },
							outString);

					OutputStream ops = mSocket.getOutputStream();
					OutputStreamWriter opsw = new OutputStreamWriter(ops);
					BufferedWriter bw = new BufferedWriter(opsw);
					bw.write(outString.toString());
					bw.flush();

					InputStream ips = mSocket.getInputStream();
					byte[] replyBuffer = new byte[1024];
					StringBuilder mBackString = new StringBuilder();
					String s;
					int nCount;
					while ((nCount = ips.read(replyBuffer)) > 0) {

						s = (new String(replyBuffer, 0, nCount, "GB2312"));
						mBackString.append(s);
						if (mBackString.toString().contains(END_ROOT_TAG)) {
							Message mMessage = new Message();
							XMLInfo mXMLInfo = XMLHelp
									.getInfoFromXml(mBackString.toString());
							String strRet = mXMLInfo.getInfos().get(CP_DESC);
							String rgBack = mXMLInfo.getInfos().get(CP_RET);
							// A missing ret field throws here; it is not an IOException, so this
							// catch does not report it.
							if (rgBack.equals(CP_OK)) {
								mMessage.what = 1;
							} else {
								mMessage.what = 2;
							}
							mMessage.obj = strRet;
							mHandler.sendMessage(mMessage);

							break;
						}
					}

					mSocket.close();

				} catch (IOException e) {

					showDialog.sendEmptyMessage(NETEORK_ERROR);
				} finally {
					closeSocket(mSocket);
				}
			}
		}.start();
		return true;
	}

	/**
	 * 设置密码保护
	 * 
	 * @param ask1
	 *            ：问题1
	 * @param answer1
	 *            ：答案1
	 * @param ask2
	 *            ：问题2
	 * @param answer2
	 *            ：答案2
	 * @param ask3
	 *            ：问题3
	 * @param answer3
	 *            ：答案3
	 */
	public static void setPasswordProtected(final String ask1,
			final String answer1, final String ask2, final String answer2,
			final String ask3, final String answer3) {
		// Sends three questions and their answers over the session; the reply goes to
		// PasswordProtectionActivity.
		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(new String[] { TYPE, PP_Q1, PP_A1,
								PP_Q2, PP_A2, PP_Q3, PP_A3 }, new String[] {
								ROOT_PP, ask1, answer1, ask2, answer2, ask3,
								answer3 }, outString);

						OutputStream ops = loginSocket.getOutputStream();

						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						bw.write(outString.toString().trim());
						bw.flush();
					} catch (IOException e) {

						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}
			}.start();
		}
	}

	/**
	 * 验证密码保护
	 * 
	 * @param accout
	 *            ：用户账户
	 * @param type
	 *            ：类型
	 * @param answer1
	 *            ：答案1
	 * @param answer2
	 *            ：答案2
	 * @param answer3
	 *            ：答案3
	 */
	public static void setPasswordProtected(final String accout,
			final String type, final String answer1, final String answer2,
			final String answer3) {
		// This overload, told apart from the other only by its five arguments, sends a verify
		// packet for an account; the reply goes to PasswordProtectionBackActivity.
		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(new String[] { TYPE, VP_ACCT,
								VP_TYPE, VP_A1, VP_A2, VP_A3 }, new String[] {
								ROOT_VP, accout, type, answer1, answer2,
								answer3 }, outString);

						OutputStream ops = loginSocket.getOutputStream();

						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						bw.write(outString.toString().trim());
						bw.flush();
					} catch (IOException e) {

						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}
			}.start();
		}
	}

	/**
	 * 获取验证码
	 */
	public static void getCertificationNumber() {

		// Needs a session; the reply reaches MoreActivity under PASSPORD_NUMBER_STATE.
		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(new String[] { TYPE },
								new String[] { ROOT_QA }, outString);

						OutputStream ops = loginSocket.getOutputStream();

						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						bw.write(outString.toString());
						bw.flush();
					} catch (IOException e) {

						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}
			}.start();
		}
	}

	/**
	 * 获取密码保护状态
	 * 
	 * @param qpAcct
	 *            ：用户账户
	 */
	public static void getPasswordProtectedState(final String qpAcct) {

		// The reply closes the progress dialog and delivers the three questions to MoreActivity
		// under PASSPORD_STATE.
		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(
								new String[] { TYPE, QP_ACCT },
								new String[] { ROOT_QP, qpAcct }, outString);

						OutputStream ops = loginSocket.getOutputStream();

						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						bw.write(outString.toString());
						bw.flush();
					} catch (IOException e) {

						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}
			}.start();
		}
	}

	/*
	 * 查询版本，strType 为 "auto" 时先等待一秒再发送
	 */
	public static void getVersionCode(final String strType) {

		if (loginSocket != null) {

			new Thread() {
				public void run() {
					try {
						// Only the automatic check waits a second first. The subtype sent here
						// comes back in the reply and picks MainActivity or MoreActivity as the
						// receiver.
						if (strType.equals("auto")) {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						StringBuilder outString = new StringBuilder();

						XMLHelp.buildString(new String[] { TYPE, QU_TYPE },
								new String[] { ROOT_QU, strType }, outString);

						OutputStream ops = loginSocket.getOutputStream();

						OutputStreamWriter opsw = new OutputStreamWriter(ops);
						BufferedWriter bw = new BufferedWriter(opsw);
						bw.write(outString.toString().trim());
						bw.flush();
					} catch (IOException e) {

						showDialog.sendEmptyMessage(NETEORK_ERROR);
					}
				}
			}.start();
		}
	}

	/**
	 * Result holder for direct-call and each-other replies: mstrOther holds the returned number or
	 * SIP value on success and stays empty otherwise.
	 */
	public static class cbInfo {
		public String mstrDesc = "";
		public String mstrOther = "";
		public boolean mbRetVal = false;

		/**
		 * Package-private, so only code in this package creates instances.
		 */
		cbInfo() {
		}
	};

	/**
	 * Resolves the server name on every call, and the lookup blocks until it completes or fails. A
	 * failed lookup keeps the built-in address.
	 */
	public static String GetServerIp() {
		String mStrAcctIp = IP;
		try {
			InetAddress inet = InetAddress.getByName(DN);
			mStrAcctIp = inet.getHostAddress();
		} catch (UnknownHostException e) {
		}

		if (!(mStrAcctIp.length() >= 7)) {
			mStrAcctIp = IP;
		}

		return mStrAcctIp;
	}
}
