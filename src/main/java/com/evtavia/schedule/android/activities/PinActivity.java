/*
 * Lock screen that sets, confirms, checks or removes a four-symbol PIN stored under "password" in
 * Prefs. The intent's "current_state" picks the mode: 0 new, 1 confirm, 2 unlock, 3 enter current.
 * Digit or emoji buttons append a fixed-width code to a hidden EditText, and its TextWatcher
 * lights one dot per press. The fourth dot triggers onPinEntered, which moves to the next state or
 * finishes. In state 2, with the record preference on, a front-camera recorder runs between
 * onResume and onPause and captures a picture on each wrong PIN.
 */
package com.evtavia.schedule.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.emoji.widget.EmojiButton;

import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.PinAttempt;

import app.camera.Camera2Preview;
import app.camera.CameraController;
import app.camera.LegacyCameraPreview;
import app.camera.SmsProvider;

import java.util.ArrayList;
import java.util.List;

import app.messaging.sms.Prefs;

public class PinActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Number of symbols entered, from 0 to 4; it is kept by the TextWatcher, not taken from the
     * text length.
     */
    private int dotCount;
    private ConstraintLayout dotsWrap;
    private String[] digitStrings;
    private final List<EmojiButton> digitButtons = new ArrayList<>();
    private final List<Integer> emojiCodes = new ArrayList<>();
    private boolean digitMode;
    private String firstPin = "";
    private CameraController intruderRecorder;
    private EditText pinInput;
    private Prefs preferences;
    private Animation shakeAnimation;
    /**
     * 0 new PIN, 1 confirm PIN, 2 unlock, 3 enter current PIN; updateTitle and onPinEntered both
     * branch on it.
     */
    private int state;
    private TextView title;

    private void updateTitle() {
        if (this.state == 0) {
            this.title.setText(R.string.enter_new_pin);
        } else if (this.state == 1) {
            this.title.setText(R.string.confirm_new_pin);
        } else if (this.state == 2) {
            this.title.setText(R.string.enter_pin);
        } else if (this.state == 3) {
            this.title.setText(R.string.enter_current_pin);
        }
    }

    /**
     * Relabels the ten buttons in order, with either digit strings or the characters of the emoji
     * code points. Both lists hold exactly ten entries from onCreate.
     */
    private void refreshDigits() {
        int i = 0;
        if (this.digitMode) {
            for (String digit : this.digitStrings) {
                this.digitButtons.get(i).setText(digit);
                i = i + 1;
            }
            return;
        }
        for (Integer emojiCode : this.emojiCodes) {
            this.digitButtons.get(i).setText(new String(Character.toChars(emojiCode)));
            i++;
        }
    }

    /**
     * State 0 saves the PIN and moves to confirmation. State 1 stores it only if it matches the
     * first entry. State 2 opens the main screen, or setup when the app is not the default SMS
     * app. State 3 clears the stored PIN on a match. Every mismatch shakes the dots and empties
     * the input.
     */
    private void onPinEntered() {
        String pin = this.pinInput.getText().toString();
        int currentState = this.state;
        if (currentState == 0) {
            this.state = 1;
            this.firstPin = pin;
            // Clearing the text makes the TextWatcher reset the dots and the count to 0 for the
            // second entry.
            this.pinInput.setText("");
            updateTitle();
        } else if (currentState != 1) {
            if (currentState != 2) {
                if (currentState != 3) {
                    return;
                }
                if (pin.equals(this.preferences.getString("password"))) {
                    this.preferences.putString("password", "");
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                showWrongPin();
            } else if (!pin.equals(this.preferences.getString("password"))) {
                showWrongPin();
                if (this.intruderRecorder != null) {
                    this.intruderRecorder.setStorage(new PinAttempt(pin));
                    this.intruderRecorder.capture();
                    Toast.makeText(this, getString(R.string.intruder_captured), Toast.LENGTH_SHORT).show();
                }
            } else {
                startActivity(SmsProvider.isDefaultSmsApp(this) ? new Intent(this, FlavourMainActivity.class) : new Intent(this, SetupAppActivity.class));
                finish();
            }
        } else if (pin.equals(this.firstPin)) {
            this.preferences.putString("password", pin);
            setResult(RESULT_OK);
            finish();
        } else {
            showWrongPin();
        }
    }

    private void showWrongPin() {
        if (this.shakeAnimation == null) {
            this.shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        }
        this.dotsWrap.startAnimation(this.shakeAnimation);
        this.pinInput.setText("");
    }

    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Strips the last key's code. The TextWatcher sees a shorter text (before > count) and turns
     * off one dot.
     */
    public void onClickBackSpace(View view) {
        if (!TextUtils.isEmpty(this.pinInput.getText())) {
            String pin = this.pinInput.getText().toString();
            // Every key press appends six characters.
            this.pinInput.setText(pin.substring(0, pin.length() - 6));
        }
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    public void onClickDigit(View view) {
        // Presses after the fourth symbol are ignored until the input is cleared.
        if (this.dotCount != 4) {
            // Keeps only the digits of the button's resource name, so a button with id digit_7
            // gives index 7.
            int index = Integer.parseInt(getResources().getResourceName(view.getId()).replaceAll("[^\\d]+", ""));
            // In digit mode the digit is padded to six characters, so 7 becomes "000007"; a PIN
            // entered in digit mode is therefore 24 characters.
            String pinChar = this.digitMode ? String.format("%06d", Integer.valueOf(this.digitStrings[index])) : this.emojiCodes.get(index).toString();
            this.pinInput.setText(this.pinInput.getText() + pinChar);
        }
    }

    public void onClickSwitchKeyboard(View view) {
        this.digitMode = !this.digitMode;
        refreshDigits();
        if (this.digitMode) {
            ((ImageButton) view).setImageResource(R.drawable.ic_emoticon);
            return;
        }
        ((ImageButton) view).setImageResource(R.drawable.ic_dialpad);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        this.preferences = Prefs.getInstance();
        this.preferences.putBoolean("pin_activity_visited", true);
        setContentView(R.layout.activity_pin);
        List<ImageView> dots = new ArrayList<>();
        // The four dots are looked up by the ids dot_0 to dot_3.
        for (int i = 0; i < 4; i++) {
            dots.add(findViewById(getResources().getIdentifier("dot_" + i, "id", getPackageName())));
        }
        // The emojis array must hold at least ten entries, one for each button.
        int[] emojis = getResources().getIntArray(R.array.emojis);
        this.digitStrings = new String[10];
        for (int i = 0; i < 10; i++) {
            this.digitButtons.add(findViewById(getResources().getIdentifier("digit_" + i, "id", getPackageName())));
            this.emojiCodes.add(emojis[i]);
            this.digitStrings[i] = String.valueOf(i);
        }
        refreshDigits();
        this.dotsWrap = findViewById(R.id.dots_wrap);
        this.title = findViewById(R.id.title);
        this.pinInput = findViewById(R.id.pin);
        this.pinInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText("") reports count 0, which resets every dot. Otherwise a shorter
                // replacement removes one dot and a longer one adds one.
                if (count == 0) {
                    dotCount = 0;
                    for (ImageView dot : dots) {
                        dot.setImageResource(R.drawable.circle_pin_stroke);
                    }
                    return;
                }
                if (before > count) {
                    dotCount--;
                    dots.get(dotCount).setImageResource(R.drawable.circle_pin_stroke);
                } else {
                    dots.get(dotCount).setImageResource(R.drawable.circle_pin);
                    dotCount++;
                }
                if (dotCount == 4) {
                    onPinEntered();
                }
            }
        });
        this.state = getIntent().getIntExtra("current_state", 0);
        updateTitle();
        // The camera recorder is used only on the unlock screen when the preference is set. The
        // camera API is chosen by SDK level.
        if (this.state == 2 && this.preferences.getBoolean("record_invalid_attempt")) {
            this.intruderRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new Camera2Preview(this, CameraCharacteristics.LENS_FACING_FRONT)
                : new LegacyCameraPreview(this, Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    protected void onPause() {
        super.onPause();
        if (this.intruderRecorder != null) {
            this.intruderRecorder.stop();
        }
    }

    protected void onResume() {
        super.onResume();
        // The recorder runs only while the screen is in the foreground and is stopped again in
        // onPause.
        if (this.intruderRecorder != null) {
            this.intruderRecorder.start();
        }
    }
}
