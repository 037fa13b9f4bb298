/*
 * Shows the selected store's name as the title and wires the one section link. A click copies the
 * link's own label into the static sectionName and then starts SendPOSActivity, which takes its
 * title from that field rather than from the intent, so the field must be set before the start.
 */
package com.norbelor.second;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.norbelor.second.utils.DataSingleton;

/**
 * Shows the selected store and its sections; a section sets sectionName, the title of the
 * screen it opens.
 */
public class DashboardActivity extends AppCompatActivity {

    public static String sectionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        ((TextView)findViewById(R.id.layTitle)).setText(DataSingleton.getSessionData(this).getSelectedStore());

        final TextView sendToPOS= findViewById(R.id.sendToPOS);
        sendToPOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionName= sendToPOS.getText().toString();
                startActivity(new Intent(DashboardActivity.this, SendPOSActivity.class));
            }
        });
    }
}
