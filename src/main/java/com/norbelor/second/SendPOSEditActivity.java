/*
 * Fills five labels from the public sPos* fields of the session object, reading them once in
 * onCreate, so it shows whatever the list screen wrote there before starting it. The dept and tax
 * labels get the item's TaxDept and TaxRate codes, e.g. 3 and 2 for Cola in the tests, not its
 * department name or its rate value.
 */
package com.norbelor.second;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.norbelor.second.utils.DataSingleton;

/** Shows the item that SendPOSActivity handed over in the session's sPos* fields. */
public class SendPOSEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_pos_edit);

        DataSingleton dataSingleton = DataSingleton.getSessionData(this);
        ((TextView)findViewById(R.id.itemKeyTV)).setText(dataSingleton.sPosItemKey);
        ((TextView)findViewById(R.id.upcTV)).setText(dataSingleton.sPosUpc);
        ((TextView)findViewById(R.id.retailTV)).setText(dataSingleton.sPosRetail);
        ((TextView)findViewById(R.id.deptTV)).setText(dataSingleton.sPosDept);
        ((TextView)findViewById(R.id.taxTV)).setText(dataSingleton.sPosTax);
    }
}
