/*
 * Builds the password-retrieval form from the retrieve_password layout. When retrieve is clicked
 * with a non-empty email, it shows a spinner and sends a RetrieveBack request carrying that email
 * to the server URL stored in PushPrefs. The callback cancels the spinner and picks a toast by the
 * request's errorCode. The back and retrieve buttons are exposed through getters, and this class
 * adds no listener to the back button.
 */
package com.lorbemex.suv.account.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.storage.PushPrefs;

/**
 * RetrievePasswordView 主要用来对找回密码的界面进行初始化，点击retrieve 发送消息向服务器申请发送邮件
 * 
 */
public final class RetrievePasswordView extends RelativeLayout {

	private Button backButton;// 后退
	private Button retrieveButton;
	private String email;
	private RetrieveBack request;
	private ProgressDialog progressDialog;
	private ServerUrlResolver connection;
	private PushPrefs configStore;
	private EditText emailField;// 用户的email在此填写
	private Context context;

	public RetrievePasswordView(Context context) {
		super(context);
		this.context = context;
		configStore = new PushPrefs(this.context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.retrieve_password, this);

		emailField = (EditText) findViewById(R.id.email);
		backButton = (Button) findViewById(R.id.retrieve_back_btn);
		retrieveButton = (Button) findViewById(R.id.retrieve);

		retrieveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field makes the click do nothing: no dialog appears and no request is
				// sent.
				if (!emailField.getText().toString().equals("")
						&& emailField.getText().toString() != null) {
					email = emailField.getText().toString();
					progressDialog = new ProgressDialog(RetrievePasswordView.this.context);
					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(RetrievePasswordView.this.context.getString(
							R.string.mailing));
					progressDialog.show();

					// The result is read from the callback argument and the spinner is this
					// click's own, since each click replaces the request and dialog fields.
					final ProgressDialog spinner = progressDialog;
					request = new RetrieveBack(new Callback() {

						@Override
						public void onResult(BaseRequest request, int result) {
							String toastString = null;
							spinner.cancel();
							// An errorCode of 4004 maps to emailsend_success, 4005 to
							// emailsend_timeout, 4003 to email_not_exist, and -1 to a network
							// toast shown directly. Any other code leaves toastString null, so
							// nothing is shown.
							if (((RetrieveBack) request).errorCode == 4004) {
								toastString = RetrievePasswordView.this.context
										.getString(R.string.emailsend_success);
							} else if (((RetrieveBack) request).errorCode == 4005) {
								toastString = RetrievePasswordView.this.context
										.getString(R.string.emailsend_timeout);

							} else if (((RetrieveBack) request).errorCode == 4003) {
								toastString = RetrievePasswordView.this.context
										.getString(R.string.email_not_exist);

							} else if (((RetrieveBack) request).errorCode == -1) {
								Toast.makeText(RetrievePasswordView.this.context,
										RetrievePasswordView.this.context.getString(
												R.string.Toast_checkNetConnect),
										Toast.LENGTH_SHORT).show();
							}
							if (toastString != null) {
								Toast.makeText(RetrievePasswordView.this.context,
										toastString, Toast.LENGTH_SHORT).show();
							}
						}

					});
					// Each click builds a new resolver from the stored server URL. The email must
					// be added before sendAsync.
					connection = new ServerUrlResolver();
					String url = configStore.getServerUrl();
					connection.setBaseUrl(url);
					request.addEmail(email);
					connection.sendAsync(request);
				}
			}
		});
	}

	/**
	 * This class sets no listener on the back button.
	 */
	public Button getRetrieveBackButton() {
		return backButton;
	}

	public Button getRetrievePassword() {
		return retrieveButton;
	}
}
