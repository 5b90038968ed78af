/*
 * Login page that offers earlier user names as auto-complete suggestions and checks that both
 * fields are filled. It records the name in the saved history and sends a UserLogin request. When
 * the server answers with code 3008, it stores the cloud user id and merges the returned devices
 * into DeviceCache. It then updates the shared online user name and user-manager text, tells the
 * owner, and saves or clears the remembered credentials. The text fields are static so that
 * LogOffView can clear them without a reference to this view.
 */
package com.lorbemex.suv.account.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.DevList;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.request.NetMessage.BaseRequest;
import com.lorbemex.suv.net.request.NetMessage.Callback;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginView extends RelativeLayout implements View.OnClickListener, PageCallback {
    /**
     * Static, so they always hold the fields of the most recently constructed LoginView.
     * setPasswordText and setUserNameText need one to have been built first.
     */
    static AutoCompleteTextView userNameField;
    static EditText passwordField;
    String userName;
    String password;
    Button loginButton;
    Button backButton;
    CheckedTextView registerTextView;
    CheckedTextView helpTextView;
    CheckBox rememberBox;
    PushPrefs store;
    /**
     * Index in DeviceCache of the cloud device being merged, or -1 when none matched. It is reset
     * to -1 after each match so the next device starts unmatched.
     */
    int matchIndex = -1;
    PageCallback listener;
    DeviceInfo device;
    Context context;
    String[] historyArray;
    String history;
    /**
     * Tracks the remember box; read when a login succeeds to decide whether credentials are
     * stored.
     */
    Boolean rememberPassword = Boolean.FALSE;
    ServerUrlResolver httpClient;
    private ProgressDialog progressDialog;
    UserLogin loginTask;

    public LoginView(final Context context, PageCallback listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.log_in, this);
        store = new PushPrefs(context);
        progressDialog = new ProgressDialog(this.context);
        httpClient = new ServerUrlResolver();
        // The server URL is read once, when the view is built.
        httpClient.setBaseUrl(store.getServerUrl());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loginButton = (Button)this.findViewById(R.id.button2);
        backButton = (Button)this.findViewById(R.id.register_back_button);
        registerTextView = (CheckedTextView)this.findViewById(R.id.checkedTextView2);
        helpTextView = (CheckedTextView)this.findViewById(R.id.checkedTextView1);
        userNameField = (AutoCompleteTextView)this.findViewById(R.id.editText2);
        passwordField = (EditText)this.findViewById(R.id.editText1);
        rememberBox = (CheckBox)this.findViewById(R.id.checkBox1);
        history = store.getHistory();

        rememberBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rememberPassword = isChecked;
            }
        });
        loginButton.setOnClickListener(this);
        // History is a comma-separated list of names; with no comma, the whole string is one name.
        // For example, "a,b" gives the suggestions a and b. With no stored history, no adapter is
        // set.
        if (history != null) {
            if (history.contains(",")) {
                StringTokenizer st = new StringTokenizer(history, ",");
                int i = 0;

                historyArray = new String[st.countTokens()];
                while (st.hasMoreElements()) {
                    String s = st.nextToken();
                    historyArray[i] = s;
                    i++;
                }
            } else {
                historyArray = new String[1];
                historyArray[0] = history;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, historyArray);
            userNameField.setAdapter(adapter);
        }
    }

    public static void setPasswordText(String text) {
        passwordField.setText(text);
    }

    public static void setUserNameText(String text) {
        userNameField.setText(text);
    }

    @Override
    public final int onRegisterFinished() {
        return 0;
    }

    @Override
    public final void login(String username) {
    }

    @Override
    public final void register() {
    }

    @Override
    public final void onLogOffCancelled() {
    }

    @Override
    public final void onChangeUser() {
    }

    @Override
    public final void onLogOffFinished() {
    }

    @Override
    public final void onLoginFinished() {
        DevList.onlineUserName = userNameField.getText().toString();
        UserManagerView.setText(userNameField.getText().toString());
        listener.onLoginFinished();
    }

    public final Button getBackButton() {
        return backButton;
    }

    public final CheckedTextView getHelpUserTextView() {
        return helpTextView;
    }

    public final Button getLoginButton() {
        return loginButton;
    }

    public final CheckedTextView getRegisterUserTextView() {
        return registerTextView;
    }

    @Override
    public final void onClick(View v) {
        // An empty name or empty password stops here with a toast; nothing is saved or sent.
        userName = userNameField.getText().toString();
        password = passwordField.getText().toString();

        if (userName == null || userName.equals("")) {
            Toast.makeText(context, context.getString(R.string.check_input), Toast.LENGTH_SHORT).show();
            return;
        }

        if (password == null || password.equals("")) {
            Toast.makeText(context, context.getString(R.string.check_input_password), Toast.LENGTH_SHORT).show();
            return;
        }

        // Append the user name to the saved login history unless it is already there.
        String newHistory = userName;
        System.out.println("dbconfig name =" + newHistory);
        // Example with history "a,b": logging in as "c" saves "a,b,c". Logging in as "b" sets
        // store.acceptPush in the loop, leaves newHistory null and writes nothing. With history
        // "a" and name "a", nothing is written either. With no history at all, the name alone is
        // saved.
        if (store.getHistory() != null) {
            if (store.getHistory().contains(",")) {
                String[] names = store.getHistory().split(",");
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(newHistory)) {
                        store.acceptPush = Boolean.TRUE;
                        break;
                    }
                }
                if (!store.acceptPush) {
                    newHistory = store.getHistory() + "," + newHistory;
                    System.out.println(newHistory);
                } else {
                    newHistory = null;
                }
            } else if (!store.getHistory().equals(newHistory)) {
                newHistory = store.getHistory() + "," + newHistory;
            } else {
                newHistory = null;
            }
        }
        if (newHistory != null) {
            // Written directly through the PushPrefs editor under the key "history" and committed
            // immediately.
            store.editor.putString("history", newHistory);
            store.editor.commit();
        }

        progressDialog.setMessage(getResources().getString(R.string.logining));
        progressDialog.show();

        // The dialog is shown before sending and cancelled first thing in the callback, whatever
        // the result.
        loginTask = new UserLogin(new Callback() {
                @Override
                public void onResult(BaseRequest request, int resultCode) {
                    progressDialog.cancel();

                    UserLogin userLogin = (UserLogin) request;
                    JSONArray devices = new JSONArray();
                    int error = userLogin.errorCode;
                    System.out.println("error=" + error);
                    int userId;

                    // Only 3008 is handled as success. 3009 shows the unknown-user message, and -1
                    // (the UserLogin default, left when no errorCode was parsed) shows the
                    // connection message. Any other code does nothing beyond closing the dialog.
                    if (3008 == error) {
                        userId = userLogin.userId;
                        store.setCloudUserId(userId);
                        Toast.makeText(context, context.getString(R.string.login_succeess), Toast.LENGTH_SHORT).show();
                        devices = userLogin.devices;

                        // Devices, the online name, the owner callback and the remembered
                        // credentials are all handled only when the response carried a device
                        // array.
                        if (devices != null) {
                            for (int i = 0; i < devices.length(); i++) {
                                try {
                                    JSONObject deviceJson = devices.getJSONObject(i);
                                    device = new DeviceInfo();
                                    device.serialKey = deviceJson.getString("deviceID");
                                    device.name = deviceJson.getString("deviceName");
                                    device.channel = deviceJson.getInt("deviceChannel");
                                    device.ip = deviceJson.getString("deviceIP");
                                    device.deviceId = deviceJson.getString("deviceIP");
                                    device.user = deviceJson.getString("deviceUserName");
                                    device.password = deviceJson.getString("devicePassWord");
                                    device.setPort(deviceJson.getInt("devicePort") + "");
                                    // flagC marks a device that came from the cloud; LogOffView
                                    // removes such devices on log off unless flagD is also set.
                                    device.flagC = true;
                                    device.synced = true;

                                    device.deviceId.contains(".");

                                    // A cached device matches when both serialKey and deviceId are
                                    // equal; a cached entry with a null serialKey never matches.
                                    for (int j = 0; j < DeviceCache.getDevices().size(); j++) {
                                        DeviceInfo deviceInfo = DeviceCache.getDevices().get(j);
                                        if (deviceInfo.serialKey != null && deviceInfo.serialKey.equals(device.serialKey) &&
                                            deviceInfo.deviceId.equals(device.deviceId)) {
                                            matchIndex = j;
                                            break;
                                        }
                                    }

                                    // New devices are appended and saved. A matched one is
                                    // replaced in place but keeps the local flagD, so a device the
                                    // user also saved locally stays after log off.
                                    if (matchIndex == -1) {
                                        DeviceCache.getDevices().add(device);
                                        DeviceCache.saveDevice(device);
                                    } else {
                                        device.flagD = DeviceCache.getDevices().get(matchIndex).flagD;
                                        DeviceCache.getDevices().set(matchIndex, device);
                                        DeviceCache.updateDevice(matchIndex);
                                        matchIndex = -1;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            onLoginFinished();

                            if (rememberPassword) {
                                // Credentials are stored together as "name,password" in one
                                // string; unchecking the box clears any earlier value.
                                store.setUserOnline(userName + "," + password);
                            } else {
                                store.setUserOnline(null);
                            }
                        }
                    } else if (3009 == error) {
                        Toast.makeText(context, context.getString(R.string.user_name_unknown), Toast.LENGTH_SHORT).show();
                    } else if (error == -1) {
                        Toast.makeText(context, context.getString(R.string.unable_to_connect_to_the_server), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        // The same name and password checked above are sent. The request runs asynchronously, and
        // the callback above handles the reply.
        loginTask.addCredentials(userName, password);
        httpClient.sendAsync(loginTask);
    }
}
