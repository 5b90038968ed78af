/*
 * Account page shown while a user is signed in; it displays the user name and three buttons. Back
 * forwards a cancel to the owning PageCallback. Log off and change user both clear the local
 * session and then tell the owner: cloud-only devices are dropped, the login and user-manager
 * fields are emptied, the cloud user id is set to -1, and the saved credentials and online user
 * name are cleared. The remaining PageCallback methods do nothing here.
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
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;

public final class LogOffView extends RelativeLayout implements View.OnClickListener, PageCallback {
    TextView usernameText;
    Button logOffButton;
    Button backButton;
    Button changeUserButton;
    PageCallback listener;
    Context context;
    PushPrefs store;

    public LogOffView(Context context, PageCallback listener, String userName) {
        super(context);
        this.listener = listener;
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must contain the four ids looked up below; otherwise findViewById returns
        // null and the listener setup fails.
        inflater.inflate(R.layout.log_off, this);
        store = new PushPrefs(context);
        usernameText = (TextView)this.findViewById(R.id.log_off_username);
        backButton = (Button)this.findViewById(R.id.log_off_back_button);
        logOffButton = (Button)this.findViewById(R.id.log_off_button);
        changeUserButton = (Button)this.findViewById(R.id.change_user_button);
        backButton.setOnClickListener(this);
        logOffButton.setOnClickListener(this);
        changeUserButton.setOnClickListener(this);
        usernameText.setText(userName);
    }

    // Drops cloud devices that were not saved locally; saved ones lose their cloud mark.
    private static void removeUnsavedDevices() {
        // Size is re-read on each pass, and i is stepped back after a deletion so the entry that
        // moves into index i is checked too. For example, two cloud-only devices at 0 and 1 are
        // both removed instead of the second being skipped.
        for (int i = 0; i < DeviceCache.getDevices().size(); i++) {
            DeviceInfo deviceInfo = DeviceCache.getDevices().get(i);

            if (deviceInfo.flagC == true) {
                if (deviceInfo.flagD) {
                    deviceInfo.flagC = false;
                } else {
                    DeviceCache.deleteDevice(i);
                    i--;
                }
            }
        }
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
        listener.onLogOffCancelled();
    }

    @Override
    public final void onChangeUser() {
        for (int i = 0; i < DeviceCache.getDevices().size(); i++) {
            DeviceCache.getDevices().get(i);
        }

        removeUnsavedDevices();
        UserManagerView.setText("");
        listener.onChangeUser();
        LoginView.setPasswordText("");
        LoginView.setUserNameText("");
        // -1 marks that no cloud user is signed in; LoginView stores the real id on a successful
        // login.
        store.setCloudUserId(-1);
        DevList.onlineUserName = null;
        // Clears any remembered name and password that LoginView saved.
        store.setUserOnline(null);
    }

    @Override
    public final void onLogOffFinished() {
        removeUnsavedDevices();
        listener.onLogOffFinished();
        UserManagerView.setText("");
        LoginView.setPasswordText("");
        LoginView.setUserNameText("");
        store.setCloudUserId(-1);
        DevList.onlineUserName = null;
        store.setUserOnline(null);
    }

    @Override
    public final void onLoginFinished() {
    }

    @Override
    public final void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
        case R.id.log_off_back_button:
            onLogOffCancelled();
            break;

        case R.id.log_off_button:
            onLogOffFinished();
            break;

        case R.id.change_user_button:
            onChangeUser();
            break;

        default:
        }
    }
}
