/*
 * Builds a five-tab host (dialer, contacts, messages, recharge, more), each tab launching its own
 * activity, and serves as a static hub that other screens reach through static fields and methods.
 * onCreate stores this instance and a Handler in static fields; its handler expects messages whose
 * what is CALLBACK_STATE, CALLDIRECT_STATE, EACHOTHER_STATE or VERSION_STATE, and shows dialogs,
 * places a call or offers an update. The dialer tab's indicator toggles a keypad view handed in
 * through setmFrameLayout, and the static helpers adjust the tab bar and dialer icon to match.
 * Those helpers need onCreate to have run, and the click path needs setmFrameLayout to have been
 * called. onResume brings an active call forward and re-logs in after a long idle gap.
 */
package org.obvelia.ui;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.contacts.SmsMain;

import org.obvelia.login.Login;
import org.obvelia.sipua.phone.Call;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.ui.more.MoreUpdateApkService;
import org.obvelia.util.StrConvertUtil;
import org.obvelia.util.VerInfo;
import org.miroro.sipua.R;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

    /**
     * Static so the static helpers below can reach it; it is assigned only in onCreate, so every
     * static method here relies on the activity having been created.
     */
    private static TabHost mTabHost;
    /**
     * Intent extra read by onNewIntent: the index of the tab to show, where 0 is the dialer
     * because it is added first.
     */
    public static final String TAB_INDEX = "tab_index";
    /**
     * Assigned in onCreate; onTabBackPressed and MoreActivity's logout use it to show dialogs and
     * finish the tab host.
     */
    public static MainActivity mMainActivity;
    public static boolean hasCallBack = false;
    public static String hasCallBackString;
    /**
     * Created in onCreate on the thread running it, so handleMessage runs on the UI thread and may
     * open dialogs and start calls.
     */
    public static Handler mMainActivityHandler;
    /**
     * Message codes 1 to 4 for mMainActivityHandler; each case casts msg.obj to a different type
     * (Login.cbInfo, String or VerInfo), so a sender must pair the code with the matching object.
     */
    public static final int CALLBACK_STATE = 1;
    public static final int CALLDIRECT_STATE = CALLBACK_STATE + 1;
    public static final int EACHOTHER_STATE = CALLDIRECT_STATE + 1;
    public static final int VERSION_STATE = EACHOTHER_STATE + 1;

    /**
     * Icon of the dialer tab indicator, swapped between the up and down images by the tab listener
     * and the keypad toggles.
     */
    private static ImageView dialIconView;
    /**
     * The keypad view supplied from outside; the dialer click handler dereferences it whenever the
     * dialer tab is already current.
     */
    private static View mFrameLayout;

    public static void setmFrameLayout(View view) {
        mFrameLayout = view;
    }

    /**
     * Removes the notification posted with id 0, called when the activity is destroyed.
     */
    private void clearNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearNotification();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra gives 0, so such an intent returns to the dialer tab.
        int index = intent.getIntExtra(TAB_INDEX, 0);
        mTabHost.setCurrentTab(index);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer_activity);

        // Tabs take indexes in the order they are added: dialer 0, contacts 1, messages 2,
        // recharge 3, more 4; the dialer's index 0 is relied on by onNewIntent's default, the
        // dialer click handler and the icon lookup below.
        mTabHost = getTabHost();

        // add all tabs
        setupDialerTab();
        setupContactsTab();
        setupMmsTab();
        setupRechargeTab();
        setupMoreTab();

        // findViewById returns the first view with the icon id under the host's first child, which
        // is the dialer indicator's icon since that tab was added first.
        dialIconView = (ImageView) mTabHost.getChildAt(0).findViewById(R.id.icon);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Selecting the dialer shows the down image; selecting any other tab shows the
                // plain menu image.
                if (tabId.equals("dialer")) {
                    dialIconView.setImageResource(R.drawable.call_menu_downs);
                } else {
                    dialIconView.setImageResource(R.drawable.menu_1);
                }
            }
        });

        // 这里增加Handler
        mMainActivity = this;
        mMainActivityHandler = new Handler() {// 用来接收消息
            @Override
            public void handleMessage(Message msg) {// 用来处理信息
                super.handleMessage(msg);
                switch (msg.what) {
                // Success closes the progress dialog and dials info.mstrOther; failure shows the
                // server's description in an OK dialog.
                case CALLDIRECT_STATE: {
                    final Login.cbInfo info = (Login.cbInfo) msg.obj;
                    if (info.mbRetVal) {
                        UiUtil.closeProgressDialog();
                        Call.call(MainActivity.this, info.mstrOther);
                    } else {
                        // call direct fail
                        // 弹出提示窗口
                        UiUtil.showOkDialog(MainActivity.this,
                                info.mstrDesc, null);
                    }
                }
                    break;
                // Handled exactly like CALLDIRECT_STATE: dial on success, show the description on
                // failure.
                case EACHOTHER_STATE: {
                    final Login.cbInfo info = (Login.cbInfo) msg.obj;
                    if (info.mbRetVal) {
                        // call each other success
                        // 直接拨打电话
                        UiUtil.closeProgressDialog();
                        Call.call(MainActivity.this, info.mstrOther);

                    } else {
                        // call each other fail
                        // 弹出提示窗口
                        UiUtil.showOkDialog(MainActivity.this,
                                info.mstrDesc, null);
                    }
                }
                    break;
                // Carries only a String, the failure text, shown in an OK dialog.
                case CALLBACK_STATE: {
                    String strDesc = (String) msg.obj;
                    // call fail
                    // 弹出提示窗口
                    UiUtil.showOkDialog(MainActivity.this, strDesc, null);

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
                        // Example: server version "12" with installed 11 prompts for update,
                        // installed 12 or higher stays silent; text that fails to parse lands in
                        // the empty catch, so no dialog appears and mApkAddr is left unchanged.
                        int serverVersionCode = Integer.parseInt(mVerInfo
                                .getQuVerno());
                        // Stored before the comparison, so the address is set whether or not an
                        // update is offered.
                        Login.mApkAddr = mVerInfo.getQuVeraddr();
                        if (mVerCode >= serverVersionCode) {
                            // 不需要更新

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

                            UiUtil.showOkCancelDialog(MainActivity.this,
                                    getResources().getString(R.string.sure_to_update),
                                    strUpdateInfo, new View.OnClickListener() {

                                        public void onClick(View v) {

                                            // Confirming starts MoreUpdateApkService; cancelling
                                            // does nothing.
                                            Intent updateIntent = new Intent(
                                                    MainActivity.this,
                                                    MoreUpdateApkService.class);
                                            startService(updateIntent);
                                        }
                                    });
                        }
                    } catch (NumberFormatException mNFe) {
                    }
                }
                    break;
                }
            }
        };

        // 获取服务器版本信息
        Login.getVersionCode("auto");
    }

    /**
     * Adds the dialer tab with its own indicator click handler, which replaces the default tab
     * switching for that indicator.
     */
    private void setupDialerTab() {
        Intent intent = new Intent(this, TwelveKeyDialer.class);
        View mView = createIndicatorView(R.drawable.call_menu_downs, R.string.tab_dialer);
        mTabHost.addTab(mTabHost.newTabSpec("dialer").setIndicator(mView)
                .setContent(intent));
        final ImageView iconView = (ImageView) mView.findViewById(R.id.icon);
        mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap from another tab only switches to the dialer; a tap while the dialer is
                // already current toggles the keypad.
                if (mTabHost.getCurrentTab() != 0) {
                    mTabHost.setCurrentTab(0);
                } else {
                    mFrameLayout.setVisibility(mFrameLayout
                            .getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

                    // 键盘显示时，分隔线显示则隐藏标签栏
                    if (mFrameLayout.getVisibility() == View.VISIBLE) {
                        // With the keypad now shown, the tab bar is hidden while the center_show
                        // divider is not GONE and shown otherwise; hiding the keypad leaves the
                        // tab bar as it was.
                        View mDialButtonLine = ((ViewGroup) MainActivity.mFrameLayout).findViewById(R.id.center_show);
                        mTabHost.getTabWidget().setVisibility(
                                (mDialButtonLine.getVisibility() != View.GONE) ? View.GONE
                                        : View.VISIBLE);
                    }
                }
                // Runs after either branch: the up image when the keypad is gone, the down image
                // when it is visible.
                iconView.setImageResource((mFrameLayout.getVisibility() == View.GONE) ? R.drawable.call_menu_up
                        : R.drawable.call_menu_downs);
            }
        });
    }

    /**
     * Each remaining setup method adds one tab whose content is a separate activity launched by
     * intent.
     */
    private void setupContactsTab() {
        Intent intent = new Intent(this, ContactsListActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("contacts")
                .setIndicator(createIndicatorView(R.drawable.contacts_tab, R.string.tab_contacts))
                .setContent(intent));
    }

    private void setupMmsTab() {
        Intent intent = new Intent(this, SmsMain.class);
        mTabHost.addTab(mTabHost.newTabSpec("mms")
                .setIndicator(createIndicatorView(R.drawable.mms_tab, R.string.tab_mms))
                .setContent(intent));
    }

    private void setupRechargeTab() {
        Intent intent = new Intent(this, RechargeActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("recharge")
                .setIndicator(createIndicatorView(R.drawable.recharge_tab, R.string.tab_recharge))
                .setContent(intent));
    }

    private void setupMoreTab() {
        Intent intent = new Intent(this, MoreActivity.class);
        mTabHost.addTab(mTabHost.newTabSpec("more")
                .setIndicator(createIndicatorView(R.drawable.more_tab, R.string.tab_more))
                .setContent(intent));
    }

    /**
     * Toggles the given view, then shows the tab bar if the digits are empty or the view is now
     * hidden. Example: view GONE and digits typed, so it becomes VISIBLE, bDigitsEmpty is false,
     * the tab bar goes GONE and the icon shows the down image.
     */
    public static void getUpdateMyTabWidget(View mView, boolean bDigitsEmpty) {
        mView.setVisibility((mView.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
        TabWidget mTabWidget = mTabHost.getTabWidget();
        if (mTabWidget != null) {
            mTabWidget.setVisibility((bDigitsEmpty || mView.getVisibility() != View.VISIBLE) ? View.VISIBLE
                    : View.GONE);
            // The up image when the toggle hid the keypad, the down image otherwise.
            dialIconView.setImageResource((mView.getVisibility() == View.GONE) ? R.drawable.call_menu_up
                    : R.drawable.call_menu_downs);
        }
    }

    /**
     * Sets the tab bar from bDigitsEmpty alone, without touching mView or the dialer icon.
     */
    public static void updateMyTabWidget(View mView, boolean bDigitsEmpty) {
        TabWidget mTabWidget = mTabHost.getTabWidget();
        if (mTabWidget != null) {
            mTabWidget.setVisibility(bDigitsEmpty ? View.VISIBLE : View.GONE);
        }
    }

    public View createIndicatorView(int drawable, int labelId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The tab widget is passed only so the layout gets proper parameters; attachToRoot is
        // false because addTab attaches the indicator itself.
        View tabIndicator = inflater.inflate(R.layout.tab_indicator,
                getTabWidget(), false);

        final ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(drawable);

        final TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(labelId);

        return tabIndicator;
    }

    /**
     * Asks for confirmation, then calls Login.exitSystem and finishes the tab host; MoreActivity
     * routes both its back key and exit button here.
     */
    public static void onTabBackPressed() {
        UiUtil.showOkCancelDialog(mMainActivity, mMainActivity
                .getResources().getString(R.string.exit_title),
                mMainActivity.getResources().getString(R.string.exit_info),
                new View.OnClickListener() {

                    public void onClick(View v) {
                        Login.exitSystem(mMainActivity);
                        mMainActivity.finish();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 电话接通之后，点击按钮，重新进入activity 时要恢复到之前的状态
        if (Receiver.call_state != Receiver.UA_STATE_IDLE)
            Receiver.moveTop();

        // 重登陆
        long lCurTime = SystemClock.uptimeMillis();
        // Re-login after more than three heartbeat periods of uptime; HB_TIME is multiplied by
        // 1000, so it is in seconds (HB_TIME 60 gives 180000 ms). The timestamp is updated first
        // so the next resume does not trigger again.
        if (lCurTime - Login.getLastTime() > Login.HB_TIME * 3 * 1000) {
            Login.setLastTime(lCurTime);
            Login.getInfoAndReLogin("1");
        }
    }
}
