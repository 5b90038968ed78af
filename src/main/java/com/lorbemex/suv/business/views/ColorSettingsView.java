/*
 * Panel for a device channel's brightness, contrast and saturation, each a 0..255 seek bar with a
 * value label inside its own sub-layout, with three buttons that animate between those
 * sub-layouts. As a P2PListener it handles two replies: onColorConfig loads device values into the
 * bars and the saved baselines, and onColorConfigSet either commits the bar positions as baselines
 * or moves the bars back. Releasing a bar at a new value sends all three values in one
 * SetColorConfigTask and shows a progress dialog that those replies close. The caller must set
 * channel and connection before the user drags a bar.
 */
package com.lorbemex.suv.business.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ppyum.Hisee2.R;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.device.DeviceController;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.device.SetColorConfigTask;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.util.FileLogger;
import com.lorbemex.suv.util.ViewAnimator;

public final class ColorSettingsView extends LinearLayout implements SeekBar.OnSeekBarChangeListener,
        P2PListener {
    /**
     * Only tested for null: while it is null a released bar sends nothing and shows no dialog.
     * Whenever it is non-null, connection must be non-null too, since connection is dereferenced
     * then.
     */
    public DeviceInfo channel;
    public DeviceConnection connection;
    public Context context;
    public int mode;
    /**
     * Compared only with resultOk in onColorConfigSet, so any code other than 1, including 2,
     * takes the failure branch.
     */
    public final int resultFail = 2;
    public final int resultOk = 1;
    TextView lightText,
    contrastText;
    TextView saturationText;
    SeekBar lightSeek,
    contrastSeek;
    SeekBar saturationSeek;
    LinearLayout colorLayout,
    lightLayout,
    contrastLayout,
    saturationLayout;
    Button lightButton,
    contrastButton,
    saturationButton;
    /**
     * Last values the device reported or accepted, starting at 0. They decide whether a released
     * bar counts as changed, and where a failed set moves the bars back to.
     */
    int savedBrightness,
    savedContrast,
    savedSaturation;
    public ProgressDialog progressDialog;

    public ColorSettingsView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.colorcolor, this);
        lightText = (TextView) findViewById(R.id.light_text);
        contrastText = (TextView) findViewById(R.id.contrast_text);
        saturationText = (TextView) findViewById(R.id.saturation_text);
        lightSeek = (SeekBar) findViewById(R.id.seek_light);
        // Bars range from 0 to 255; setProgress clamps values outside that range, while the
        // baselines keep whatever value they were given.
        lightSeek.setMax(255);
        contrastSeek = (SeekBar) findViewById(R.id.seek_contrast);
        contrastSeek.setMax(255);
        saturationSeek = (SeekBar) findViewById(R.id.seek_saturation);
        saturationSeek.setMax(255);
        colorLayout = (LinearLayout) findViewById(R.id.color);
        lightLayout = (LinearLayout) findViewById(R.id.light);
        contrastLayout = (LinearLayout) findViewById(R.id.contrast);
        saturationLayout = (LinearLayout) findViewById(R.id.saturation);
        lightButton = (Button) findViewById(R.id.lightBtn);
        contrastButton = (Button) findViewById(R.id.contrastBtn);
        saturationButton = (Button) findViewById(R.id.saturationBtn);
        lightSeek.setOnSeekBarChangeListener(this);
        contrastSeek.setOnSeekBarChangeListener(this);
        saturationSeek.setOnSeekBarChangeListener(this);
        progressDialog = new ProgressDialog(context);
        // The spinner style shows no percentage.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Labels start at 0 and then follow the bars through onProgressChanged, which also fires
        // when setProgress changes a bar from code.
        lightText.setText("0");
        contrastText.setText("0");
        saturationText.setText("0");
        // Brings the light panel back from whichever other panel is shown; when the light panel is
        // already shown nothing happens. isShown also needs every ancestor to be visible.
        lightButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (contrastLayout.isShown()) {
                        ViewAnimator.animateHide(contrastLayout);
                        ViewAnimator.animateShow(lightLayout);
                    } else
                    if (saturationLayout.isShown()) {
                        ViewAnimator.animateHide(saturationLayout);
                        ViewAnimator.animateShow(lightLayout);
                    }
                }
            });
        // From light, the panel slides out to the left and contrast enters from the right; from
        // saturation, a plain hide and show is used.
        contrastButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (lightLayout.isShown()) {
                        ViewAnimator.animateHideToLeft(lightLayout);
                        ViewAnimator.animateShowFromRight(contrastLayout);
                    } else
                    if (saturationLayout.isShown()) {
                        ViewAnimator.animateHide(saturationLayout);
                        ViewAnimator.animateShow(contrastLayout);
                    }
                }
            });
        // Saturation always enters from the right, whether it replaces light or contrast.
        saturationButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (lightLayout.isShown()) {
                        ViewAnimator.animateHideToLeft(lightLayout);
                        ViewAnimator.animateShowFromRight(saturationLayout);
                    } else
                    if (contrastLayout.isShown()) {
                        ViewAnimator.animateHideToLeft(contrastLayout);
                        ViewAnimator.animateShowFromRight(saturationLayout);
                    }
                }
            });
    }

    /**
     * Every call is treated as a failed connection: the reason, address and port are ignored, the
     * dialog closes and 0 is returned.
     */
    @Override // com.ankoclient.p2pclient.P2PListener
    public final int onResult(int reason, String ip, int port) {
        progressDialog.cancel();
        Toast.makeText(context, context.getString(R.string.connect_test_fail), Toast.LENGTH_SHORT).show();
        return 0;
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onStopped() {
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onColorConfigSet(int type) {
        // On success the current bar positions become the baselines, so a later release compares
        // against the accepted values. On failure, setting the bars back updates the labels but
        // starts no new request, because requests are sent only from onStopTrackingTouch.
        if (type == resultOk) {
            Toast.makeText(context, context.getString(R.string.channel) + context.getString(R.string.color_config_success), Toast.LENGTH_SHORT).show();
            savedBrightness = lightSeek.getProgress();
            savedSaturation = saturationSeek.getProgress();
            savedContrast = contrastSeek.getProgress();
        } else {
            Toast.makeText(context, context.getString(R.string.channel) + context.getString(R.string.color_config_fail), Toast.LENGTH_SHORT).show();
            lightSeek.setProgress(savedBrightness);
            saturationSeek.setProgress(savedSaturation);
            contrastSeek.setProgress(savedContrast);
        }
        progressDialog.cancel();
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onChannelConfig(ChannelConfig channelConfig) {
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onColorConfig(ColorConfig colorConfig) {
        // A non-null config sets bars and baselines together. For example, brightness 128 makes
        // both the light bar and savedBrightness 128, so releasing that bar unmoved sends nothing.
        // A null config shows connect_fail.
        if (colorConfig != null) {
            lightSeek.setProgress(colorConfig.brightness);
            contrastSeek.setProgress(colorConfig.contrast);
            saturationSeek.setProgress(colorConfig.saturation);
            savedBrightness = colorConfig.brightness;
            savedContrast = colorConfig.contrast;
            savedSaturation = colorConfig.saturation;
            // Writes the three values joined with semicolons under the ColorSet tag, e.g.
            // 128;100;90;.
            FileLogger.logError("ColorSet", colorConfig.brightness + ";" + colorConfig.contrast + ";" + colorConfig.saturation + ";");
            lightSeek.setProgress(colorConfig.brightness);
            contrastSeek.setProgress(colorConfig.contrast);
            saturationSeek.setProgress(colorConfig.saturation);
            Toast.makeText(context, context.getString(R.string.get_color_config_success), Toast.LENGTH_SHORT).show();
            progressDialog.cancel();
            return;
        } else {
            progressDialog.cancel();
            Toast.makeText(context, context.getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onDeviceConfig(DeviceExConfig deviceExConfig) {
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onFrame(FramePacket framePacket) {
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onNetworkConfig(NetworkConfig networkConfig) {
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onVoiceData(byte[] audioData) {
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onDeviceConfigSet(int authCode) {
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onNetworkConfigSet(int errorCode) {
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onChannelConfigSet(int errorCode) {
    }

    @Override // com.ankoclient.p2pclient.P2PListener
    public final void onDeviceTimeSet(int errorCode) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Routes by view id; bars with any other id are ignored.
        switch (seekBar.getId()) {
            case R.id.seek_contrast:
                contrastText.setText(String.valueOf(progress));
                break;
            case R.id.seek_light:
                lightText.setText(String.valueOf(progress));
                break;
            case R.id.seek_saturation:
                saturationText.setText(String.valueOf(progress));
                break;
            default:
                break;
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Chooses the baseline for the released bar; any bar that is neither light nor contrast is
        // compared with the saturation baseline.
        int prevProgress;
        if (seekBar == lightSeek) {
            prevProgress = savedBrightness;
        } else if (seekBar == contrastSeek) {
            prevProgress = savedContrast;
        } else {
            prevProgress = savedSaturation;
        }
        // With savedBrightness 128, releasing the light bar at 140 sends 140 together with the
        // current contrast and saturation; releasing it back at 128 sends nothing.
        if (seekBar.getProgress() != prevProgress && channel != null) {
            // The baselines keep the last device values while the request is pending. A failure
            // reply moves the bars back to them, while success overwrites them with the bar positions.
            int lightProgress = lightSeek.getProgress();
            // All three bars are read so that one request carries the full set, even though only
            // one bar moved.
            int contrastProgress = contrastSeek.getProgress();
            int saturationProgress = saturationSeek.getProgress();
            // The task is queued only while connected, but the dialog is shown either way. It
            // closes only through onColorConfigSet or onResult.
            if (connection.isReady()) {
                // The controller and channel index are taken from the connection at release time.
                DeviceController controller = connection.device;
                int channelIndex = connection.channel;
                DeviceManager.executor.execute(new SetColorConfigTask(controller, lightProgress, contrastProgress, saturationProgress, channelIndex));
            }
            // The message is set before show so that the dialog opens with it.
            progressDialog.setMessage(context.getString(R.string.setting_color));
            progressDialog.show();
        }
    }
}
