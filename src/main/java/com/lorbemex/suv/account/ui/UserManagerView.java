/*
 * Shows the current user name and turns a tap on the config button into a register or login
 * request for the owning PageCallback. The label first takes DevList.onlineUserName and is then
 * overwritten by the constructor's "name,id" string when one is given. A tap reads the label:
 * empty text forwards register, and any other text forwards login with that text. userNameView is
 * static, so setText acts on the label of the most recently constructed instance.
 */
package com.lorbemex.suv.account.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.DevList;
import com.lorbemex.suv.storage.PushPrefs;

/**
 * UserManagerView 显示当前用户名, 点击配置按钮时进行登录或者注册
 * 
 */
public final class UserManagerView extends RelativeLayout implements
		View.OnClickListener, PageCallback {
	static TextView userNameView;
	String userName = null;
	String userId = null;
	Button configButton;
	PushPrefs configStore;
	PageCallback listener;

	public UserManagerView(Context context, PageCallback listener, String name) {
		super(context);
		this.listener = listener;
		configStore = new PushPrefs(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.user_manager, this);

		userNameView = (TextView) findViewById(R.id.user_name_online);
		configButton = (Button) findViewById(R.id.user_config);
		configButton.setOnClickListener(this);

		// onlineUserName is shown first; a non-null name below replaces it.
		if (null != DevList.onlineUserName) {
			userNameView.setText(DevList.onlineUserName);
		}

		// name 的格式为 "用户名,用户ID"
		if (null != name) {
			// For "alice,42" the label shows "alice" and userId becomes "42".
			String[] nameStrings = name.split(",");
			userNameView.setText(nameStrings[0]);
			userId = nameStrings[1];
		}

	}

	@Override
	public int onRegisterFinished() {
		return 0;
	}

	@Override
	public void login(String user) {
		listener.login(user);

	}

	@Override
	public void register() {
		listener.register();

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

	// 点击的时候首先判断此时用户名是否存在 判断是否可以登陆 或者注册
	@Override
	public void onClick(View view) {
		userName = userNameView.getText().toString();
		if ((null == userName) || (userName.equals("")))
			register();
		else
			login(userName);
	}

	public static void setText(String string) {
		userNameView.setText(string);
	}

}
