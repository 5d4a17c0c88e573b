/*
 * Shows the "more" list from R.array.more and maps each tapped position to an action through
 * constants CHANGE_PASS to WEB_PAGES, so their order must match the array's order, and positions
 * from WEB_PAGES onward index WEB_TYPES. Local actions open dialogs or screens; server queries
 * show a progress dialog and call Login. Results are expected back through the static
 * mMoreActivityHandler with what codes CHANGE_PASS (0), PASSPORD_NUMBER_STATE (100),
 * PASSPORD_STATE (200) and VERSION_STATE (300). The back key and the exit button both defer to
 * MainActivity.onTabBackPressed.
 */
package org.obvelia.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import org.obvelia.dialog.DialModeConfigDialog;
import org.obvelia.login.Login;
import org.obvelia.ui.more.MoreInfoListActivity;
import org.obvelia.ui.more.MoreUpdateApkService;
import org.obvelia.ui.more.MoreWebInfoActivity;
import org.obvelia.ui.more.PasswordProtectionActivity;
import org.obvelia.ui.more.PasswordProtectionBackActivity;
import org.obvelia.util.StrConvertUtil;
import org.obvelia.util.VerInfo;
import org.obvelia.util.XMLHelp;
import org.miroro.sipua.R;

/**
 * 更多 显示更多功能
 */
public class MoreActivity extends Activity {

    /**
     * List positions, consecutive from 0: CHANGE_PASS 0 through CONTACTS_BACKUP 14, WEB_PAGES 15.
     * Inserting an array entry means shifting every constant after it.
     */
    private static final int CHANGE_PASS = 0; // 修改密码
    private static final int LOCAL_AREA = CHANGE_PASS + 1; // 本地区号
    private static final int DIAL_SETTING = LOCAL_AREA + 1; // 拨号设置
    private static final int LOGOUT = DIAL_SETTING + 1; // 注销
    private static final int HELPDOC = LOGOUT + 1; // 帮助文档
    // the other entries of the more list, in the order of R.array.more
    private static final int ACCOUNT_INFO = HELPDOC + 1; // 账户信息
    private static final int SWITCH_ACCOUNT = ACCOUNT_INFO + 1; // 切换账号
    private static final int RECHARGE_RECORDS = SWITCH_ACCOUNT + 1; // 充值记录
    private static final int CALL_RECORDS = RECHARGE_RECORDS + 1; // 通话记录
    private static final int SMS_RECORDS = CALL_RECORDS + 1; // 短信记录
    private static final int PASSWORD_PROTECTION = SMS_RECORDS + 1; // 密码保护
    private static final int GET_PASSWORD = PASSWORD_PROTECTION + 1; // 找回密码
    private static final int CERTIFICATION_NUMBER = GET_PASSWORD + 1; // 获取验证码
    private static final int CHECK_VERSION = CERTIFICATION_NUMBER + 1; // 检查新版本
    private static final int CONTACTS_BACKUP = CHECK_VERSION + 1; // 联系人备份
    private static final int WEB_PAGES = CONTACTS_BACKUP + 1; // 网页，类型如下
    /**
     * Indexed by position minus WEB_PAGES: position 15 opens about-us, 20 the call list; positions
     * past these six would fall outside the array.
     */
    private static final int[] WEB_TYPES = { MoreWebInfoActivity.TYPE_ABOUT_US,
            MoreWebInfoActivity.TYPE_NEW_BROADCAST, MoreWebInfoActivity.TYPE_FEE_INFO,
            MoreWebInfoActivity.TYPE_VOUCHER_LIST, MoreWebInfoActivity.TYPE_SMS_LIST,
            MoreWebInfoActivity.TYPE_CALL_LIST };

    /**
     * Handler codes spaced by 100 (100, 200, 300), distinct from CHANGE_PASS 0, which doubles as
     * the password-change result code.
     */
    public static final int PASSPORD_NUMBER_STATE = 100;
    public static final int PASSPORD_STATE = PASSPORD_NUMBER_STATE + 100;
    public static final int VERSION_STATE = PASSPORD_STATE + 100;
    
    /**
     * Reassigned on every onCreate, so senders always reach the latest instance of this screen.
     */
    public static Handler mMoreActivityHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moretop);
        
        // The exit button asks the same exit confirmation as the back key.
        Button btnExit = (Button)findViewById(R.id.mt_btn1);
        btnExit.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                MainActivity.onTabBackPressed();
            }
        });

        ListView moreList = (ListView) findViewById(R.id.moreroot);
        // Adapter positions equal array indexes and go straight to openItem.
        moreList.setAdapter(new ArrayAdapter<String>(this, R.layout.more_list_item_item_view,
                R.id.more_list_title_id, getResources().getStringArray(R.array.more)));
        moreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem(position);
            }
        });

        mMoreActivityHandler = new Handler() {// 用来接收消息

            @Override
            public void handleMessage(Message msg) {// 用来处理信息

                switch (msg.what) {
                // After showing the server's text, it saves Login.newPassworld under lg_passworld
                // and sets lg_succeed to "true" in the default preferences; commit writes
                // synchronously.
                case CHANGE_PASS: {// 修改密码
                    String strDesc = (String) msg.obj;
                    // 弹出提示窗口
                    UiUtil.showOkDialog(MoreActivity.this, strDesc, null);

                    // 修改后将新密码更新到本地
                    SharedPreferences settings = PreferenceManager
                            .getDefaultSharedPreferences(MoreActivity.this);
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putString("lg_passworld", Login.newPassworld);
                    edit.putString("lg_succeed", "true");
                    edit.commit();
                }
                    break;
                case PASSPORD_NUMBER_STATE: {
                    String strDesc = (String) msg.obj;
                    // 弹出提示窗口
                    UiUtil.showOkDialog(MoreActivity.this, strDesc, null);
                }
                    break;
                case PASSPORD_STATE: {
                    // 查询密保问题的结果
                    PasswordProtectionBackActivity.PassState retPassState = (PasswordProtectionBackActivity.PassState) msg.obj;
                    // QP_OK means questions are already set: with Login.getPass true (set for
                    // GET_PASSWORD) the recovery screen opens with the three questions, otherwise
                    // the user is told they exist. QP_FAIL offers to set them; any other
                    // description does nothing.
                    if (XMLHelp.TextContentValues.QP_OK.equals(retPassState.getQpDesc())) {
                        // 已设置密保问题
                        if (Login.getPass) {
                            Intent intent = new Intent(MoreActivity.this,
                                    PasswordProtectionBackActivity.class);
                            intent.putExtra(XMLHelp.NodeNames.QP_Q1,
                                    retPassState.getQuestion1());
                            intent.putExtra(XMLHelp.NodeNames.QP_Q2,
                                    retPassState.getQuestion2());
                            intent.putExtra(XMLHelp.NodeNames.QP_Q3,
                                    retPassState.getQuestion3());
                            startActivity(intent);
                        } else {
                            UiUtil.showOkDialog(
                                    MoreActivity.this,
                                    getResources()
                                            .getString(
                                                    R.string.password_state_exist),
                                    null);
                        }
                    } else if (XMLHelp.TextContentValues.QP_FAIL.equals(retPassState.getQpDesc())) {
                        UiUtil.showOkCancelDialog(MoreActivity.this,
                                getResources()
                                        .getString(
                                                R.string.check_password_state_set_title),
                                getResources().getString(
                                        R.string.check_password_state_set),
                                new View.OnClickListener() {

                                    public void onClick(View v) {

                                        Intent intent = new Intent(
                                                MoreActivity.this,
                                                PasswordProtectionActivity.class);
                                        startActivity(intent);
                                    }
                                });
                    }
                }
                    break;
                case VERSION_STATE: {
                    // check version state
                    int mVerCode = -1;
                    try {
                        mVerCode = getPackageManager().getPackageInfo(
                                getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    VerInfo mVerInfo = (VerInfo) msg.obj;
                    try {
                        int serverVersionCode = Integer.parseInt(mVerInfo
                                .getQuVerno());
                        // Stored before the comparison, so it is set whether or not an update is
                        // offered.
                        Login.mApkAddr = mVerInfo.getQuVeraddr();
                        // Unlike the handler in MainActivity, which stays silent, an equal or
                        // newer installed version is reported here with version_newest.
                        if (mVerCode >= serverVersionCode) {
                            // 提示不需要更新
                            UiUtil.showOkDialog(MoreActivity.this,
                                    getResources().getString(R.string.version_newest), null);
                        } else {
                            // 需要更新
                            String strUpdateInfo = "";
                            strUpdateInfo += getResources().getString(
                                    R.string.update_new_ver);
                            strUpdateInfo += mVerInfo.getQuVerstr();
                            strUpdateInfo += "\r\n";
                            strUpdateInfo += getResources().getString(
                                    R.string.update_pub_time);
                            strUpdateInfo += mVerInfo.getQuVertime();
                            strUpdateInfo += "\r\n";
                            strUpdateInfo += "\r\n";
                            String strTemp = "";
                            strTemp = StrConvertUtil.getRowString(
                                    mVerInfo.getQuVerdesc(), strTemp);
                            strUpdateInfo += strTemp;
                            strUpdateInfo += "\r\n";

                            UiUtil.showOkCancelDialog(MoreActivity.this,
                                    getResources().getString(R.string.sure_to_update),
                                    strUpdateInfo, new View.OnClickListener() {

                                        public void onClick(View v) {

                                            // Confirming starts MoreUpdateApkService; cancelling
                                            // does nothing.
                                            Intent updateIntent = new Intent(
                                                    MoreActivity.this,
                                                    MoreUpdateApkService.class);
                                            startService(updateIntent);
                                        }
                                    });
                        }
                    } catch (NumberFormatException mNFe) {
                        // An unparseable server version is also reported as newest, and mApkAddr
                        // is left unchanged.
                        mNFe.printStackTrace();
                        // 提示不需要更新
                        UiUtil.showOkDialog(MoreActivity.this, getResources()
                                .getString(R.string.version_newest), null);
                    }
                }
                    break;
                }
            }
        };
    }

    /**
     * Dispatches a list position to its action; positions with no named case fall to default and
     * are treated as web pages.
     */
    private void openItem(int item) {
        switch (item) {
        case CHANGE_PASS:
            UiUtil.showChangePasswordDialog(this);
            break;
        case LOCAL_AREA:
            UiUtil.changeLocalEreaDialog(this);
            break;
        case DIAL_SETTING:
            startActivity(new Intent(this, DialModeConfigDialog.class));
            break;
        case LOGOUT:
            // Ends the session, finishes the tab host through its static reference, then opens the
            // login screen.
            Login.exitSystem(this);
            MainActivity.mMainActivity.finish();
            startActivity(new Intent(this, LoginActivity.class));
            break;
        case HELPDOC:
            startActivity(new Intent(this, MoreWebInfoActivity.class).putExtra(
                    MoreWebInfoActivity.WEB_TYPE, MoreWebInfoActivity.TYPE_SYSTEM_HELP));
            break;
        case ACCOUNT_INFO:
            UiUtil.accountInfoDialog(this);
            break;
        case SWITCH_ACCOUNT:
            UiUtil.accountSettingDialog(this);
            break;
        // The three record entries share one screen: position minus RECHARGE_RECORDS (7) picks the
        // type, so 7 is payments, 8 calls and 9 messages.
        case RECHARGE_RECORDS:
        case CALL_RECORDS:
        case SMS_RECORDS:
            int[] listTypes = { MoreInfoListActivity.TYPE_PAY, MoreInfoListActivity.TYPE_CALL,
                    MoreInfoListActivity.TYPE_MMS };
            startActivity(new Intent(this, MoreInfoListActivity.class).putExtra(
                    MoreInfoListActivity.LIST_TYPE, listTypes[item - RECHARGE_RECORDS]));
            break;
        case PASSWORD_PROTECTION:
        case GET_PASSWORD:
            // the protection state opens the recovery screen only for 找回密码
            Login.getPass = item == GET_PASSWORD;
            // Login.getPass must be set before the request, because the PASSPORD_STATE handler
            // reads it when the result arrives.
            UiUtil.showProgressDialog(this, getString(R.string.loading_password_state), true);
            Login.getPasswordProtectedState(Login.getUserName());
            break;
        case CERTIFICATION_NUMBER:
            // Each server query shows a cancelable-flagged progress dialog, then sends the request
            // whose answer the handler processes.
            UiUtil.showProgressDialog(this, getString(R.string.loading_certification_number), true);
            Login.getCertificationNumber();
            break;
        case CHECK_VERSION:
            UiUtil.showProgressDialog(this, getString(R.string.loading_version_code), true);
            // Passes "manual", while MainActivity's startup check passes "auto".
            Login.getVersionCode("manual");
            break;
        case CONTACTS_BACKUP:
            startActivity(new Intent(this, NetStorage.class));
            break;
        default:
            // Position 15 maps to WEB_TYPES[0]; any position above 20 would index outside
            // WEB_TYPES.
            startActivity(new Intent(this, MoreWebInfoActivity.class).putExtra(
                    MoreWebInfoActivity.WEB_TYPE, WEB_TYPES[item - WEB_PAGES]));
            break;
        }
    }

    /**
     * Back asks the exit confirmation instead of simply closing this tab.
     */
    @Override
    public void onBackPressed() {
        MainActivity.onTabBackPressed();
    }
}
