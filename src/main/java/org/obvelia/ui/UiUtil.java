/*
 * Static helpers that build styled, untitled dialogs, none of which closes on an outside touch.
 * The progress dialog is kept in the shared mDialog field so closeProgressDialog can later dismiss
 * it; the OK and OK/Cancel dialogs first dismiss whatever that field holds, then keep their own
 * dialog in a local. The password, area code and account dialogs check the user's input and read
 * or write the default shared preferences under "lg_passworld", "local_erea", "lg_username" and
 * "lg_succeed", showing an OK dialog with a message whenever input is rejected.
 */
package org.obvelia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.obvelia.login.Login;
import org.miroro.sipua.R;

public class UiUtil 
{
	/**
	 * The one dialog that closeProgressDialog can reach; only showProgressDialog assigns it.
	 */
	public static Dialog mDialog;

	public static void showProgressDialog(Context context, String message, boolean cancelable) 
	{
		// Only one progress dialog is kept at a time: an earlier one is dismissed before the field
		// is replaced.
		if(mDialog != null) {
			mDialog.dismiss();
		}	
		mDialog = new Dialog(context, R.style.dialogshow);
		// A Dialog is cancelable by default, so only the false case needs to be set; the cancel
		// listener is cleared either way.
		if(!cancelable) {
			mDialog.setCancelable(false);
		}
		mDialog.setOnCancelListener(null);
		mDialog.setCanceledOnTouchOutside(false);
		View progressView = LayoutInflater.from(context).inflate(R.layout.showdialog_progress, null,false);

		TextView centerText = (TextView)progressView.findViewById(R.id.load_text);
		centerText.setText(message);		
		mDialog.setContentView(progressView);
		mDialog.show();
	}
	
	public static void closeProgressDialog()
	{
		// The field is not set to null afterwards, so later calls dismiss the same dialog again.
		if(mDialog !=  null){
			mDialog.dismiss();
		}
	}

	public static void showOkDialog(Context context, String info,final View.OnClickListener onClickListener) 
	{	
		// Dismisses the shared progress dialog, if one exists, before showing this one.
		if(mDialog != null) mDialog.dismiss();
		
		try{
		// This local shadows the static field, so the new dialog is not stored there and
		// closeProgressDialog cannot close it.
		final Dialog mDialog = new Dialog(context, R.style.dialogshow);
		//去掉dialog标题   
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setCanceledOnTouchOutside(false);
		View showdialogOk = LayoutInflater.from(context).inflate(R.layout.showdialog_ok, null,false);
		Button okButton = (Button)showdialogOk.findViewById(R.id.button_ok);
		TextView centerText = (TextView)showdialogOk.findViewById(R.id.center_text);
		centerText.setText(info);			
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is cancelled before the caller's listener runs; a null listener just
				// closes the dialog.
				mDialog.cancel();
				if (onClickListener != null)
					onClickListener.onClick(v);
			}
		});			
		mDialog.setContentView(showdialogOk);
		mDialog.show();	
		}catch(Exception mException){
			// Any exception while building or showing the dialog is printed and swallowed, so the
			// caller gets no sign that nothing appeared.
			mException.printStackTrace();
		}
	}

	public static void showOkCancelDialog(Context context, String title, String info, 
			final  View.OnClickListener mOnClickListener) 
	{	
		if(mDialog !=  null)
			mDialog.dismiss();
		final Dialog mDialog = new Dialog(context, R.style.dialogshow);
		//去掉dialog标题   
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setCanceledOnTouchOutside(false);
		View dialogView = LayoutInflater.from(context).inflate(R.layout.showdialog_ok_cancel, null,false);
		final Button okButton = (Button)dialogView.findViewById(R.id.ok_bt);
		Button cancelButton = (Button)dialogView.findViewById(R.id.cancel_bt);
		TextView textTitle = (TextView)dialogView.findViewById(R.id.texttitle);
		TextView centerText = (TextView)dialogView.findViewById(R.id.center_text);
		textTitle.setText(title);
		centerText.setText(info);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller's listener is called without a null check, so callers must pass one;
				// it gets the OK button as its view and runs before the dialog is cancelled.
				mOnClickListener.onClick(okButton);
				mDialog.cancel();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});

		mDialog.setContentView(dialogView);
		mDialog.show();
	}
	
	/**
	 * Unlike the OK dialogs, this one does not touch the shared mDialog field.
	 */
	public static void showChangePasswordDialog(final Context context) 
	{	
		final Dialog mDialog = new Dialog(context, R.style.dialogshow);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setCanceledOnTouchOutside(false);
		View dialogView = LayoutInflater.from(context).inflate(R.layout.showdialog_password, null,false);
		Button okButton = (Button)dialogView.findViewById(R.id.submit_update);
		Button cancelButton = (Button)dialogView.findViewById(R.id.reset_bt);
		final EditText oldPass = (EditText)dialogView.findViewById(R.id.edittextoldmm);
		final EditText newPass = (EditText)dialogView.findViewById(R.id.edittextnewmm);
		final EditText reNewPass = (EditText)dialogView.findViewById(R.id.edittextnewmmqr);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String oldPasswold = oldPass.getText().toString();
				// A length above 5 means at least six characters: "abc12" (5) is rejected, while
				// "abc123" (6) is then compared with the stored "lg_passworld".
				if( oldPasswold != null && oldPasswold.length() > 5) {
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					String mPassword = settings.getString("lg_passworld", "");
	
					if(mPassword.equals(oldPasswold)) {
						
						String newPasswold = newPass.getText().toString();
						String reNewPasswold = reNewPass.getText().toString();
						
						// The new password has to be at least six characters and must match the
						// repeat field; only then does Login.changePassworld run and the dialog
						// close, while any failure leaves it open behind a message.
						if(newPasswold != null && newPasswold.length() > 5 ) {
							
							if(newPasswold.equals(reNewPasswold)) {
								
								Login.changePassworld(oldPasswold, newPasswold);
								mDialog.cancel();
								
							}else {
								showOkDialog(context, context.getString(R.string.please_input_true_renew_passwold), null);		
							}
						}
						else {
							showOkDialog(context, context.getString(R.string.please_input_true_new6_passwold), null);		
						}
					}
					else {
						showOkDialog(context, context.getString(R.string.please_input_oldpasswold), null);		
					}
				}
				else {
					showOkDialog(context, context.getString(R.string.please_input_oldpasswold), null);		
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});

		mDialog.setContentView(dialogView);
		mDialog.show();
	}
	
	public static void changeLocalEreaDialog(final Context context)
	{
		final Dialog mDialog = new Dialog(context, R.style.dialogshow);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setCanceledOnTouchOutside(false);
		View dialogView = LayoutInflater.from(context).inflate(R.layout.showdialog_quhao, null,false);
		Button okButton = (Button)dialogView.findViewById(R.id.submit_bt);
		Button cancelButton = (Button)dialogView.findViewById(R.id.reset_bt);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The field starts with the stored area code, or empty if none is saved.
		String beforeLocal = settings.getString("local_erea", "");
		final EditText quhao = (EditText)dialogView.findViewById(R.id.edquhao);
		quhao.setText(beforeLocal);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String quhaoStr = quhao.getText().toString();
				if(quhaoStr != null && quhaoStr.length() > 0) {
					
					// A non-empty code must have 3 or 4 characters and start with "0": "021" is
					// saved, "21" fails the length check, "2100" fails the leading zero check.
					if (quhaoStr.length() == 3||quhaoStr.length() == 4){
						
						if(quhaoStr.startsWith("0")){
							
							Editor mEditor = settings.edit();
							mEditor.putString("local_erea", quhaoStr);
							mEditor.commit();
							
							mDialog.dismiss();											
							showOkDialog(context, context.getString(R.string.save_succeed), null);																
						}
						else{
							showOkDialog(context, context.getString(R.string.set_true_erea_start), null);
						}
					}
					else{
						showOkDialog(context, context.getString(R.string.set_true_erea), null);
					}
				}else{
					
					// An empty field is accepted and stores an empty string, which clears the
					// saved area code.
					Editor mEditor = settings.edit();
					mEditor.putString("local_erea", "");
					mEditor.commit();

					mDialog.dismiss();											
					showOkDialog(context, context.getString(R.string.save_succeed), null);
				}	
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});
		mDialog.setContentView(dialogView);
		mDialog.show();
	}
	
	public static void accountSettingDialog(final Context context)
	{
		final Dialog mDialog = new Dialog(context, R.style.dialogshow);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setCanceledOnTouchOutside(false);
		View dialogView = LayoutInflater.from(context).inflate(R.layout.account_setting, null,false);
		Button okButton = (Button)dialogView.findViewById(R.id.submit_update);
		Button cancelButton = (Button)dialogView.findViewById(R.id.reset_bt);
		TextView nowAccount = (TextView)dialogView.findViewById(R.id.now_account);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		String nowUsername = settings.getString("lg_username", "");
		nowAccount.setText(nowUsername);
		
		final EditText newUsername = (EditText)dialogView.findViewById(R.id.new_username);
		final EditText newPasswold = (EditText)dialogView.findViewById(R.id.new_passwold);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String userName = newUsername.getText().toString();
				String mPassword = newPasswold.getText().toString();						
				// Both fields need at least six characters. On success the order is:
				// Login.exitSystem, finish the main activity, write the new credentials with
				// "lg_succeed" set to "true", then start LoginActivity.
				if( userName != null && mPassword != null && userName.length() >= 6 && mPassword.length() >= 6) {							
					Login.exitSystem(context);
					// Reads the static MainActivity.mMainActivity, so this expects the main
					// activity to have set that field.
					MainActivity.mMainActivity.finish();		
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

					Editor edit = settings.edit();
					edit.putString("lg_username", userName);
					edit.putString("lg_passworld", mPassword);							
					edit.putString("lg_succeed", "true");					
					edit.commit();

					context.startActivity(new Intent(context, LoginActivity.class));
				}	
				else{
					showOkDialog(context, context.getString(R.string.please_input_true_username_passwold), null);		
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.cancel();
			}
		});
		mDialog.setContentView(dialogView);
		mDialog.show();
	}
	
	public static void accountInfoDialog(Context context)
	{
		final Dialog mDialog = new Dialog(context, R.style.dialogshow);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setCanceledOnTouchOutside(false);
		View acctinfodialog = LayoutInflater.from(context).inflate(R.layout.account_info, null, false);
		ImageButton btnClose = (ImageButton) acctinfodialog.findViewById(R.id.imgright);
		TextView curacct = (TextView) acctinfodialog.findViewById(R.id.cur_acct);
		TextView bindnum = (TextView) acctinfodialog.findViewById(R.id.bind_num);
		TextView sipnum = (TextView) acctinfodialog.findViewById(R.id.sip_num);
		// Shows whatever the static Login fields hold when the dialog opens; the texts are not
		// refreshed later.
		curacct.setText(Login.username);
		bindnum.setText(Login.bindphone);
		sipnum.setText(Login.sip_username);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.setContentView(acctinfodialog);
		mDialog.show();
	}
	
}
