/*
 * Builds the registration form from the user_register layout and checks the typed fields when
 * submit is clicked. Once they pass, it sends a UserEnroll request to the server URL kept in
 * PushPrefs. The checks run in a fixed order and stop at the first failure with a toast; the email
 * pattern is then tested on its own. A ProgressDialog spins until the request's callback shows a
 * toast or a success dialog chosen by errorCode. Two PasswordWatcher instances keep the password
 * and confirm icons in step, and onRegisterFinished is the one PageCallback method here that
 * passes its event to the constructor's callback.
 */
package com.lorbemex.suv.account.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.business.DevList;
import com.lorbemex.suv.storage.PushPrefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RegisterView 对话框里面的设置都是为了判断用户的合法性，用户输入的用户名，邮件等， 所以首先对用户的注册进行合法性判断
 * 
 */
public final class RegisterView extends RelativeLayout implements PageCallback {
	Context context;
	Button submitButton, cancelButton;
	/**
	 * Both spinner fields are looked up with the same id spinner_sex, so they refer to one view.
	 */
	Spinner spinner, sexSpinner;
	EditText passwordEdit, confirmEdit, userNameEdit;
	EditText personNameEdit, emailEdit;
	ImageView confirmIcon, passwordIcon;
	ArrayAdapter<String> sexAdapter;
	PageCallback listener;
	DevList devList;
	private ProgressDialog progressDialog;
	private ServerUrlResolver connection;
	/**
	 * A new request is built on each submit that passes every check.
	 */
	UserEnroll registerRequest;
	/**
	 * Filled from the edit texts on each submit click, except sex, which the spinner listener sets
	 * to "1" or "0".
	 */
	String sex, username, personName, email;
	/**
	 * passwordText is written only by PasswordWatcher, while password is read only on submit.
	 */
	String password, passwordText = null;
	private PushPrefs configStore;

	public RegisterView(Context context, PageCallback callback) {
		super(context);
		this.context = context;
		this.listener = callback;
		devList = new DevList();

		// The array order fixes the spinner positions: the man entry sits at position 0, which the
		// listener maps to "1".
		String[] sexNames = { this.context.getString(R.string.man),
				this.context.getString(R.string.woman) };
		configStore = new PushPrefs(RegisterView.this.context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout, so the findViewById calls below
		// find its children.
		inflater.inflate(R.layout.user_register, this);
		sexSpinner = (Spinner) findViewById(R.id.spinner_sex);
		passwordEdit = (EditText) findViewById(R.id.password_editview);
		confirmEdit = (EditText) findViewById(R.id.confirm_editview);
		userNameEdit = (EditText) findViewById(R.id.user_name_editview);
		personNameEdit = (EditText) findViewById(R.id.person_name_editview);
		emailEdit = (EditText) findViewById(R.id.email_editview);
		confirmIcon = (ImageView) findViewById(R.id.confirm_password);
		passwordIcon = (ImageView) findViewById(R.id.password_image);
		submitButton = (Button) findViewById(R.id.enrollsurebtn);
		cancelButton = (Button) findViewById(R.id.enrollcancelbtn);
		spinner = (Spinner) findViewById(R.id.spinner_sex);
		sexAdapter = new ArrayAdapter<String>(RegisterView.this.context,
				android.R.layout.simple_spinner_item, sexNames);
		sexAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(sexAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) { // 选择项切换时调用
				System.out.println("Arg2 = " + position);
				// The first entry (position 0) gives "1" and any other position gives "0"; with
				// nothing selected the default is also "1".
				if (position == 0) {
					sex = "1";
				} else
					sex = "0";
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				sex = "1";
			}
		});

		// 点击按钮先校验输入的信息, 校验通过后发送注册申请
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean inputValid;
				username = userNameEdit.getText().toString();
				personName = personNameEdit.getText().toString();
				email = emailEdit.getText().toString();
				password = passwordEdit.getText().toString();

				// The checks go in order (user name empty, user name length, email empty, password
				// empty, password against confirm), and the first failure shows its toast and
				// stops the rest. The length limits are inclusive: "abcd" (4 characters) is
				// rejected, while 5 to 12 characters pass.
				if (userNameEdit.getText().toString().equals("")
						|| userNameEdit.getText().toString() == null) {
					Toast.makeText(RegisterView.this.context,
							RegisterView.this.context.getString(R.string.user_non),
							Toast.LENGTH_SHORT).show();
					inputValid = false;
				} else if (userNameEdit.getText().toString().length() < 5
						|| userNameEdit.getText().toString().length() > 12) {
					Toast.makeText(RegisterView.this.context,
							RegisterView.this.context.getString(R.string.account_length),
							Toast.LENGTH_SHORT).show();
					inputValid = false;
				} else if (emailEdit.getText().toString().equals("")
						|| emailEdit.getText().toString() == null) {
					Toast.makeText(RegisterView.this.context,
							RegisterView.this.context.getString(R.string.message_cannot_empty),
							Toast.LENGTH_SHORT).show();
					inputValid = false;
				} else if (passwordEdit.getText().toString().equals("")
						|| passwordEdit.getText().toString() == null) {
					Toast.makeText(
							RegisterView.this.context,
							RegisterView.this.context.getString(R.string.password_cannot_empty),
							Toast.LENGTH_SHORT).show();
					inputValid = false;
				} else if (!(passwordEdit.getText().toString()).equals(confirmEdit
						.getText().toString())) {
					Toast.makeText(RegisterView.this.context,
							RegisterView.this.context.getString(R.string.check_password_correct),
							Toast.LENGTH_SHORT).show();
					inputValid = false;
				} else {
					inputValid = true;
				}

				if (inputValid) {
					String email = RegisterView.this.email;
					String emailRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
					Pattern regex = Pattern.compile(emailRegex);
					Matcher matcher = regex.matcher(email);
					// A failing match only shows the format toast; the send below is skipped
					// because it tests the same matcher again.
					if (!matcher.matches()) {
						Toast.makeText(
								RegisterView.this.context,
								RegisterView.this.context.getString(R.string.mailbox_isnt_in_correct_format),
								Toast.LENGTH_SHORT).show();
					}

					if (matcher.matches()) {
						// A new dialog is created for each send, and the callback cancels
						// whichever dialog the field holds when it runs.
						progressDialog = new ProgressDialog(RegisterView.this.context);
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(RegisterView.this.context.getString(
								R.string.registering));
						progressDialog.show();
						registerRequest = new UserEnroll(new Callback() {

							@Override
							public void onResult(BaseRequest request,
									int result) {
								progressDialog.cancel();
								UserEnroll responseMessage = (UserEnroll) request;
								// An errorCode of 0 shows the user-exists toast, 1 shows the
								// success toast plus a dialog naming the account, and -1 shows the
								// network toast; any other value shows nothing.
								if (responseMessage.errorCode == 0) {
									Toast.makeText(
											RegisterView.this.context,
											RegisterView.this.context.getString(
													R.string.user_already_exists),
											Toast.LENGTH_SHORT).show();
								} else if (responseMessage.errorCode == 1) {
									Toast.makeText(
											RegisterView.this.context,
											RegisterView.this.context.getString(
													R.string.registration_successful),
											Toast.LENGTH_SHORT).show();
									// The message joins the your_account string with the username
									// read on this click.
									new AlertDialog.Builder(RegisterView.this.context)
											.setTitle(R.string.enroll_succees)
											.setIcon(
													android.R.drawable.ic_dialog_info)
											.setMessage(
													RegisterView.this.context.getString(
															R.string.your_account)
															+ username)
											.setPositiveButton(
													R.string.keep_it_well,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Confirming only forwards onRegisterFinished to the
															// listener; its return value is ignored.
															onRegisterFinished();
														}
													}).show();

								} else if (responseMessage.errorCode == -1) {
									Toast.makeText(
											RegisterView.this.context,
											RegisterView.this.context.getString(
													R.string.check_network),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
						// A fresh resolver takes its base URL from PushPrefs on every send, and
						// addUserInfo runs before sendAsync so the request carries the fields read
						// on this click.
						connection = new ServerUrlResolver();
						String url = configStore.getServerUrl();
						connection.setBaseUrl(url);
						registerRequest.addUserInfo(username, personName, sex,
								email, password);
						connection.sendAsync(registerRequest);
					}
				}
			}
		});

		// Each field gets its own watcher, but each watcher recomputes both icons, so typing in
		// either field updates both.
		confirmEdit.addTextChangedListener(new PasswordWatcher());
		passwordEdit.addTextChangedListener(new PasswordWatcher());
	}

	@Override
	public int onRegisterFinished() {
		// Returns 0 whatever the listener returns.
		listener.onRegisterFinished();
		return 0;
	}

	/**
	 * The remaining PageCallback methods do nothing in this view.
	 */
	@Override
	public void login(String user) {

	}

	@Override
	public void register() {

	}

	@Override
	public void onLogOffCancelled() {

	}

	@Override
	public void onChangeUser() {

	}

	@Override
	public void onLogOffFinished() {

	}

	@Override
	public void onLoginFinished() {

	}

	/**
	 * Runs on every edit of the password or confirm field and redraws both status icons from the
	 * current text.
	 */
	final class PasswordWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			passwordText = passwordEdit.getText().toString();

			// The password icon shows choose_ok once the field has any text and dot2 while it is
			// empty.
			if (passwordText == null || passwordText.equals("")) {
				passwordIcon.setBackgroundResource(R.drawable.dot2);
			} else {
				passwordIcon.setBackgroundResource(R.drawable.choose_ok);
			}

			// The confirm icon shows choose_ok only when confirm equals a non-empty password. With
			// password "abc" and confirm "ab" it shows dot2; typing "c" into confirm switches it
			// to choose_ok.
			if (confirmEdit.getText().toString().equals(passwordText)
					&& passwordText != null && !passwordText.equals("")) {
				confirmIcon.setBackgroundResource(R.drawable.choose_ok);
			} else {
				confirmIcon.setBackgroundResource(R.drawable.dot2);
			}
		}
	}

	/**
	 * This class sets no click listener on the cancel button; it only hands the button out.
	 */
	public Button getBackButton() {
		return cancelButton;
	}

	public Spinner getSpinner() {
		return sexSpinner;
	}
}
