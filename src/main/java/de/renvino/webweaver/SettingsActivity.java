/*
 * Shows on/off switches for push messages and a pro version, each saved immediately in SavedData
 * under pushEnabled or isProVersion when toggled. The push switch, its label and a divider view
 * are hidden unless ownDevice is set. The pro switch is only wired up when the layout shows it.
 * Back returns to FunctionOverviewActivity and finishes this screen.
 */
package de.renvino.webweaver;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import de.renvino.webweaver.utility.SavedData;

public class SettingsActivity extends MasterActivity implements CompoundButton.OnCheckedChangeListener {


    SavedData savedData;

    TextView mPushLabel;
    Switch mSwitchPush;
    Switch mSwitchProVersion;
    View mLine1;
    /**
     * View.VISIBLE or View.GONE, taken from the ownDevice flag in onCreate; updateLayout applies
     * it to the push controls.
     */
    int individualDeviceVisible = View.VISIBLE;

    public TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (closeActivityIfCourseletApp())
            return;

        setContentView(R.layout.activity_settings);

        updateBackActivity();

        savedData = new SavedData(this);

        mPushLabel = (TextView)findViewById(R.id.activity_settings_label_push);
        mLine1 = findViewById(R.id.line1);

        mSwitchPush = (Switch)findViewById(R.id.activity_settings_switch_push);
        // The stored value is set before the listener is attached, so loading it does not write it
        // back.
        mSwitchPush.setChecked(savedData.getBoolean("pushEnabled"));
        mSwitchPush.setOnCheckedChangeListener(this);

        mSwitchProVersion = (Switch) findViewById(R.id.activity_settings_switch_pro_version);
        // The switch's visibility comes from the layout; when it is hidden, its state is not
        // loaded and its toggles are not handled.
        if (mSwitchProVersion.getVisibility() == View.VISIBLE) {
            mSwitchProVersion.setChecked(savedData.getBoolean("isProVersion"));
            mSwitchProVersion.setOnCheckedChangeListener(this);
        }

        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);

        // GONE rather than INVISIBLE, so the hidden controls take no space.
        individualDeviceVisible = savedData.getBoolean("ownDevice")?View.VISIBLE:View.GONE;

        updateLayout();
    }

    private void updateLayout() {
        mPushLabel.setVisibility(individualDeviceVisible);
        mSwitchPush.setVisibility(individualDeviceVisible);
        mLine1.setVisibility(individualDeviceVisible);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.actionbar_design, menu);
        toolbarTitle.setText(R.string.action_settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        Intent intent = new Intent(this, FunctionOverviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both switches share this listener, and the sender decides which key is written.
        if (buttonView.equals(mSwitchPush)) {
            savedData.setBoolean("pushEnabled", isChecked);
        } else if (buttonView.equals(mSwitchProVersion)) {
            savedData.setBoolean("isProVersion", isChecked);
        }
    }

    @Override
    public void checkPermission() {

    }
}
