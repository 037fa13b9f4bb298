/*
 * Shows the items waiting to be sent to POS and lets the user send them all, remove one or all, or
 * edit one. Every server call runs through PosListData, whose URL argument selects the request. A
 * list load, a removal and a successful send each end with a JSON array of items that replaces the
 * rows in posDataList, which PosAdapter reads directly. Removal takes its item keys from
 * selectedItemID, which is set just before the task starts. Editing copies a row's values into
 * public fields of the session DataSingleton, opens SendPOSEditActivity and closes this screen.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPOSActivity extends AppCompatActivity implements View.OnClickListener{

    private ListView listView;
    private TextView deleteButton;
    private TypefaceFormatter formatter;
    private TextView layTitle;
    private ArrayList<LinkedHashMap<String, String>> posDataList;
    private PosAdapter adapter;
    /**
     * Item keys sent as the "items" parameter of a RemoveSendToPOS call: one ItemKey from a row's
     * delete icon, or all keys joined by commas from the delete button.
     */
    private String selectedItemID;
    private TextView updateMsg;
    private DataSingleton dataSingleton;
    private TextView sendButton;
    /**
     * Shared by every PosListData task; each dismisses the previous dialog before showing its own.
     */
    private ProgressDialog progDialog;
    private ImageView backIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_pos);

        formatter= new TypefaceFormatter(this);
        // The adapter keeps this same list instance, and PosListData refills it in place on the main thread.
        // Replacing the instance would leave the adapter showing the old one.
        posDataList= new ArrayList<>();

        dataSingleton = DataSingleton.getSessionData(SendPOSActivity.this);

        backIV= findViewById(R.id.backIV);
        listView= findViewById(R.id.list);
        layTitle= findViewById(R.id.layTitle);
        deleteButton= findViewById(R.id.deleteButton);
        sendButton= findViewById(R.id.sendButton);
        updateMsg= findViewById(R.id.updateMsg);

        backIV.setOnClickListener(this);
        backIV.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // The title comes from the static sectionName on DashboardActivity.
        layTitle.setText(DashboardActivity.sectionName);
        layTitle.setVisibility(View.VISIBLE);

        formatTexts();
        adapter= new PosAdapter(posDataList);
        listView.setAdapter(adapter);

        // Without a connection only the alert shows, and the list stays empty until a later
        // request succeeds.
        if(ConnectionDetector.isConnectedToInternet(SendPOSActivity.this)) {
            new PosListData().execute("https://backend.example/store/GetSendToPOS");
        } else{
            MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
        }
    }

    private void formatTexts() {

        formatter.setTypeface(layTitle);
        formatter.setTypeface(updateMsg);
        formatter.setTypeface(deleteButton);
        formatter.setTypeface(sendButton);

    }

    @Override
    public void onClick(View v) {

        // Views are matched by identity against the fields bound in onCreate.
        if(v==backIV){
            onBackPressed();
        }
        else if(v== deleteButton){
            if(ConnectionDetector.isConnectedToInternet(this)) {
                // Sends the ItemKeys of all listed items, comma-separated, to remove them all.
                ArrayList<String> itemKeys = new ArrayList<>();
                for (LinkedHashMap<String, String> item : posDataList) {
                    itemKeys.add(item.get("ItemKey"));
                }
                // Keys "A1" and "B2" become "A1,B2"; an empty list gives "".
                selectedItemID = TextUtils.join(",", itemKeys);
                new PosListData().execute("https://backend.example/store/RemoveSendToPOS");
            } else {
                MyAlertDialog.simpleMessageAlert(SendPOSActivity.this, "Error", "Unable to connect, please check you internet connectivity");
            }
        }
        else if(v==sendButton){
            if(ConnectionDetector.isConnectedToInternet(this)) {
                // Posts only the session token; on success the task reloads the list itself.
                new PosListData().execute("https://backend.example/store/SendItemsToPOS");
            } else {
                MyAlertDialog.simpleMessageAlert(SendPOSActivity.this, "Error", "Unable to connect, please check you internet connectivity");
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Binds the shared posDataList rows to custom_send_pos_row views. getCount and getItem read
     * that list, so calling notifyDataSetChanged after refilling it is enough to redraw.
     */
    class PosAdapter extends BaseAdapter{

        ArrayList<LinkedHashMap<String, String>> posList;

        public PosAdapter(ArrayList<LinkedHashMap<String, String>> posList) {
            this.posList= posList;
        }

        @Override
        public int getCount() {
            return posList.size();
        }

        @Override
        public LinkedHashMap<String, String> getItem(int position) {
            return posList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater= getLayoutInflater();

            ViewHolder holder;

            // A new row view is inflated only when no recycled one is passed in; its child views
            // are cached in a ViewHolder kept as the view's tag.
            if(convertView==null){

                convertView= inflater.inflate(R.layout.custom_send_pos_row, null);

                holder= new ViewHolder();
                holder.deleteIV= convertView.findViewById(R.id.deleteIV);
                holder.upc= convertView.findViewById(R.id.upcTV);
                holder.cost = convertView.findViewById(R.id.costTV);
                holder.retail= convertView.findViewById(R.id.retailTV);
                holder.margin= convertView.findViewById(R.id.marginTV);
                holder.editIV= convertView.findViewById(R.id.editIV);
                holder.dept= convertView.findViewById(R.id.deptTV);
                holder.desc= convertView.findViewById(R.id.descTV);
                holder.tax= convertView.findViewById(R.id.taxTV);

                convertView.setTag(holder);

            } else{

                holder= (ViewHolder)convertView.getTag();
            }

            // Final so the click handlers below capture this row's map. They are set again on each
            // bind, so a recycled view acts on its current row.
            final LinkedHashMap<String, String> data= getItem(position);

            holder.upc.setText(data.get("UPC"));
            // optString returns the text "null" for a JSON null, and that is shown as blank.
            holder.desc.setText(data.get("Desc").equals("null") ? "":data.get("Desc"));
            holder.cost.setText(data.get("UnitCost"));
            holder.retail.setText(data.get("UnitRetail").trim());
            holder.dept.setText(data.get("DeptName").trim());
            holder.margin.setText(data.get("calculated_margin"));

            // "7" is shown as "7.00" and "8.125" as "8.13". An empty, null or non-numeric rate is
            // shown as "0.00".
            if(data.get("TaxRate").isEmpty()){

                holder.tax.setText("0.00");

            } else{
                try {
                    holder.tax.setText(String.format("%.2f", Float.valueOf(data.get("TaxRate"))));
                } catch (NumberFormatException e) {
                    holder.tax.setText("0.00");
                }
            }

            // The tax view carries the TaxRateID as its tag.
            holder.tax.setTag(data.get("TaxRateID"));

            holder.deleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ConnectionDetector.isConnectedToInternet(SendPOSActivity.this)) {
                        // Only this row's key is sent, replacing any earlier value in
                        // selectedItemID.
                        selectedItemID = data.get("ItemKey");
                        new PosListData().execute("https://backend.example/store/RemoveSendToPOS");

                    } else {
                        MyAlertDialog.simpleMessageAlert(SendPOSActivity.this, "Error", "Unable to connect, please check you internet connectivity");
                    }
                }
            });

            final DataSingleton singleton= DataSingleton.getSessionData(SendPOSActivity.this);

            holder.editIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // These public fields hand the row to SendPOSEditActivity. UnitRetail is the
                    // formatted text, which is "" when the retail is zero, and TaxDept rather than
                    // DeptName is passed as the department.
                    singleton.sPosItemKey= data.get("ItemKey");
                    singleton.sPosRetail= data.get("UnitRetail");
                    singleton.sPosUpc= data.get("UPC");
                    singleton.sPosDept= data.get("TaxDept");
                    singleton.sPosTax= data.get("TaxRateID");

                    Intent intent= new Intent(SendPOSActivity.this, SendPOSEditActivity.class);
                    startActivity(intent);
                    // finish() closes this list, so it is fetched from the server again when this
                    // screen is next created.
                    finish();
                }
            });

            // Title labels are looked up and styled on every bind rather than cached in the
            // holder.
            TextView upcTitleTV = convertView.findViewById(R.id.upcTitleTV);
            formatter.setTypeface(upcTitleTV);
            TextView costTitleTV = convertView.findViewById(R.id.costTitleTV);
            formatter.setTypeface(costTitleTV);
            TextView retailTitleTV = convertView.findViewById(R.id.retailTitleTV);
            formatter.setTypeface(retailTitleTV);
            TextView marginTitleTV = convertView.findViewById(R.id.marginTitleTV);
            formatter.setTypeface(marginTitleTV);
            TextView descTitleTV = convertView.findViewById(R.id.descTitleTV);
            formatter.setTypeface(descTitleTV);
            TextView deptTitleTV = convertView.findViewById(R.id.deptTitleTV);
            formatter.setTypeface(deptTitleTV);
            TextView taxTitleTV = convertView.findViewById(R.id.taxTitleTV);
            formatter.setTypeface(taxTitleTV);

            formatter.setTypeface(holder.upc);
            formatter.setTypeface(holder.cost);
            formatter.setTypeface(holder.dept);
            formatter.setTypeface(holder.desc);
            formatter.setTypeface(holder.retail);
            formatter.setTypeface(holder.margin);
            formatter.setTypeface(holder.tax);

            return convertView;
        }

    }

    /**
     * Holds a row's child views so getView avoids repeated findViewById calls for them.
     */
    static class ViewHolder{
        TextView upc, desc, cost, retail, margin, dept, tax;
        ImageView deleteIV, editIV;

    }

    /**
     * Runs one server request chosen by params[0]; its fields carry the outcome to onPostExecute.
     */
    class PosListData extends AsyncTask<String, Integer, String>{

        /**
         * Defaults for a task that ends before any reply sets them.
         */
        boolean isSuccess= false;
        String message="";
        // The rows of a parsed reply, built off the main thread; onPostExecute puts them in the list.
        ArrayList<LinkedHashMap<String, String>> rows;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progDialog!=null){
                progDialog.dismiss();
            }

            progDialog= new ProgressDialog(SendPOSActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            ServerResponse serverResponse= new ServerResponse();
            LinkedList<NameValuePair> parameters;

            // Set when the list-style request below must run: after a successful send, or for any
            // URL other than the send URL.
            boolean call = false;

            // A send first posts to SendItemsToPOS and reads IsSuccess and Message from an object
            // reply.
            if(params[0].equals("https://backend.example/store/SendItemsToPOS")){

                parameters= new LinkedList<NameValuePair>();
                parameters.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));

                String data= serverResponse.callPostResponse(params[0], parameters);

                try {
                    JSONObject jsonObject= new JSONObject(data);
                    isSuccess= jsonObject.optBoolean("IsSuccess");
                    message= jsonObject.optString("Message");

                    // After a successful send, reload the pending list
                    if(isSuccess){
                        // Rewrites params[0] so the request below reloads GetSendToPOS. The send's
                        // message survives only if that list comes back empty, because each row
                        // overwrites it.
                        params[0]= "https://backend.example/store/GetSendToPOS";
                        parameters= new LinkedList<NameValuePair>();
                        parameters.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                        call=true;
                    }

                } catch (Exception e) {
                    // A send reply that fails to parse leaves call false and rows null, so the
                    // list is kept and the message shows in an alert.
                    message= "Unable to connect, please check you internet connectivity";
                }

            } else{

                // A URL other than the three known ones is posted with no parameters.
                parameters = new LinkedList<>();
                if (params[0].equals("https://backend.example/store/GetSendToPOS")) {
                    parameters.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                } else if (params[0].equals("https://backend.example/store/RemoveSendToPOS")) {
                    parameters.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                    // The remove reply is parsed below as the item list, and it replaces the rows.
                    parameters.add(new BasicNameValuePair("items", selectedItemID));
                }
                call = true;
            }

            if(call){

                String data= serverResponse.callPostResponse(params[0], parameters);
                try {
                    JSONArray jsonArray = new JSONArray(data);

                    // Started only after the reply parsed as an array, so an unparsable reply
                    // keeps the old rows. A bad row partway through leaves the list partly filled.
                    rows = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // Each row overwrites message and isSuccess, so only the last row's
                        // Message reaches onPostExecute.
                        message = jsonObject.optString("Message");
                        isSuccess = jsonObject.optBoolean("IsSuccess");

                        LinkedHashMap<String, String> item = new LinkedHashMap<>();
                        item.put("ItemKey", jsonObject.optString("ItemKey"));
                        item.put("TaxDept", jsonObject.optString("TaxDept"));
                        item.put("UPC", jsonObject.optString("UPC"));
                        item.put("Desc", jsonObject.optString("Desc"));
                        item.put("DeptName", jsonObject.optString("DeptName"));

                        // A missing, null or non-numeric value counts as 0.
                        double unitRetail = jsonObject.optDouble("UnitRetail", 0);
                        double unitCost = jsonObject.optDouble("UnitCost", 0);

                        // Margin is (retail minus cost) times 100 over retail: retail 10 and cost
                        // 7.5 give "25.00%". A zero retail gives "0.00%" instead of dividing by
                        // zero.
                        item.put("calculated_margin", String.format("%.2f", unitRetail != 0 ? (((unitRetail - unitCost) * 100) / unitRetail) : 0.0) + "%");

                        // A zero value shows as blank, and 7.5 becomes "7.50".
                        item.put("UnitCost", unitCost == 0 ? "" : String.format("%.2f", unitCost));
                        item.put("UnitRetail", unitRetail == 0 ? "" : String.format("%.2f", unitRetail));

                        // The TaxRate key holds the reply's TaxRateValue, shown as the tax rate.
                        // TaxRateID holds the reply's TaxRate, which is used as the tax view's tag
                        // and passed to the edit screen.
                        item.put("TaxRate", jsonObject.optString("TaxRateValue"));
                        item.put("TaxRateID", jsonObject.optString("TaxRate"));

                        rows.add(item);
                    }

                    // Once the whole array has parsed, the task counts as successful, whatever the
                    // rows' IsSuccess said.
                    isSuccess =true;

                } catch (JSONException e) {
                    // Makes onPostExecute show this message in an alert.
                    isSuccess= false;
                    message= "Unable to connect, please check you internet connectivity";
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // rows is null when no list was parsed, so the previous items stay.
            if(rows!=null){
                posDataList.clear();
                posDataList.addAll(rows);
            }

            // For example, three rows give "Showing 3 items only".
            updateMsg.setText("Showing "+posDataList.size()+" items only");

            adapter.notifyDataSetChanged();

            if(progDialog!=null){
                progDialog.dismiss();
            }

            // On success a non-empty message shows as a toast, and on failure as an alert; an
            // empty message shows nothing.
            if(isSuccess){
                if (!message.equals("")){
                    Toast.makeText(SendPOSActivity.this, message,Toast.LENGTH_LONG).show();
                }
            }else{
                if (!message.equals("")){
                    MyAlertDialog.simpleMessageAlert(SendPOSActivity.this, "Error", message);
                }
            }
        }
    }
}
