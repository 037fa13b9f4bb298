/*
 * Lists the stores open to the session and switches the session to the one the user taps. Each
 * time the screen starts, StoresList posts the session token. It turns the JSON reply into store
 * maps kept in DataSingleton and a matching list of labels shown in the ListView. A tap copies
 * that row's fields into DataSingleton's selected-store values and runs ChangeStore, which posts
 * the store ID and CCode and opens DashboardActivity when the server reports success. Both tasks
 * share one progress dialog, and each dismisses the previous one before showing its own.
 */
package com.norbelor.second;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.ServerResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectStoreActivity extends Activity {
    private ListView listView;
    private DataSingleton dataSingleton;
    private ArrayAdapter<String> adapter;
    /**
     * Labels written by StoresList on its background thread and read in onPostExecute. Position i
     * here names the same store as position i of the stores list in DataSingleton.
     */
    private LinkedList<String> storeNames;
    /**
     * Shared by both tasks; each one dismisses the current dialog and replaces it with its own.
     */
    private ProgressDialog progDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_store);

        adapter = new ArrayAdapter<>(SelectStoreActivity.this, R.layout.custom_store_row, R.id.titleName);
        ((TextView)findViewById(R.id.layTitle)).setText("Select Store");
        listView= findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked position indexes the stores list directly, so all five selected
                // values come from the same store map.
                dataSingleton.setSelectedStore(dataSingleton.getStoresList().get(position).get("StoreName"));
                dataSingleton.setSelectedStoreID(dataSingleton.getStoresList().get(position).get("ID"));
                dataSingleton.setSelectedStoreDisplayID(dataSingleton.getStoresList().get(position).get("DisplayID"));
                dataSingleton.setSelectedStoreCCode(dataSingleton.getStoresList().get(position).get("CCode"));
                // IsNew is kept as the text "true" or "false" in the map and parsed back to a
                // boolean here.
                dataSingleton.setSelectedStoreIsNew(Boolean.parseBoolean(dataSingleton.getStoresList().get(position).get("IsNew")));

                new ChangeStore().execute(dataSingleton.getSelectedStoreID(), dataSingleton.getSelectedStoreCCode());
            }
        });

        // The click listener reads dataSingleton only when a row is tapped, after onCreate has
        // returned, so assigning it after the listener is set is enough.
        dataSingleton = DataSingleton.getSessionData(SelectStoreActivity.this);

    }

    /**
     * Fetches the store list. Its String result is unused; the data reaches onPostExecute through
     * storeNames and DataSingleton.
     */
    private class StoresList extends AsyncTask<String, Integer, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progDialog!=null){
                progDialog.dismiss();
            }
            progDialog= new ProgressDialog(SelectStoreActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

            // Emptied before the request. If the reply fails to parse, onPostExecute refills it
            // from the previous storeNames, or leaves it empty on the first run.
            adapter.clear();

        }

        @Override
        protected String doInBackground(String... params) {


            LinkedList<NameValuePair> parameters= new LinkedList<NameValuePair>();
            parameters.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));

            String result = new ServerResponse().callPostResponse("https://backend.example/login/GetStoresV2", parameters);
            try {

                // A reply that is not a JSON array throws JSONException here, before storeNames or
                // the stores list is replaced.
                JSONArray jsonArray= new JSONArray(result);
                storeNames= new LinkedList<String>();
                ArrayList<LinkedHashMap<String, String>> storesList = new ArrayList<>();

                // Rows are appended to storesList and storeNames in the same order, so a list
                // position indexes both. The click handlers rely on this.
                for(int i=0; i< jsonArray.length(); i++){

                    LinkedHashMap<String, String> itemVal = new LinkedHashMap<String, String>();
                    JSONObject jsonObject= jsonArray.getJSONObject(i);

                    // optString gives "" and optBoolean gives false for a missing key, so every
                    // map still holds all five keys.
                    String ID = jsonObject.optString("ID");
                    String CCode = jsonObject.optString("CCode");
                    String sName = jsonObject.optString("StoreName");
                    String DisplayID = jsonObject.optString("DisplayID");
                    Boolean isNew= jsonObject.optBoolean("IsNew");

                    itemVal.put("ID", ID);
                    itemVal.put("CCode", CCode);
                    itemVal.put("StoreName", sName);
                    itemVal.put("IsNew", String.valueOf(isNew));
                    itemVal.put("DisplayID", DisplayID);

                    storesList.add(itemVal);

                    // A store named "Main" with DisplayID "12" is labelled "Main 12".
                    String name = String.format("%s %s", sName, DisplayID);
                    storeNames.add(name);

                }

                // The stores list in DataSingleton is replaced only after every row has parsed.
                dataSingleton.setStoresList(storesList);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // storeNames is still null if the very first reply failed to parse, which leaves the
            // list empty.
            if(storeNames!=null){
                for(String c : storeNames){
                    adapter.add(c);
                }
            }
            adapter.notifyDataSetChanged();

            if(progDialog!=null){
                progDialog.dismiss();
            }
        }
    }

    /**
     * params[0] is the store ID and params[1] the CCode. isSuccess starts false, so an unparsable
     * reply takes the toast branch with the connection message.
     */
    class ChangeStore extends AsyncTask<String, Integer, String>{

        /**
         * Both are written in doInBackground and read in onPostExecute, which runs after it
         * finishes.
         */
        String message;
        boolean isSuccess;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Block further selections while the store change is in progress
            listView.setOnItemClickListener(null);

            if(progDialog!=null){
                progDialog.dismiss();
            }

            progDialog= new ProgressDialog(SelectStoreActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            LinkedList<NameValuePair> parameters= new LinkedList<NameValuePair>();
            System.out.println("StoreID=====>" +params[0]);
            parameters.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
            parameters.add(new BasicNameValuePair("StoreId", params[0]));
            parameters.add(new BasicNameValuePair("CCode", params[1]));

            // The reply is read as a JSON object carrying IsSuccess and Message.
            String data = new ServerResponse().callPostResponse("https://backend.example/store/ChangeV2", parameters);

            try {
                JSONObject jsonObject= new JSONObject(data);
                // A missing IsSuccess reads as false and a missing Message as "", so such a reply
                // shows an empty toast.
                isSuccess = jsonObject.optBoolean("IsSuccess");
                message = jsonObject.optString("Message");

            } catch (Exception e) {
                // Any exception, not only a parse failure, sets this message.
                message = "Unable to connect, please check you internet connectivity";
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // On success the dashboard opens, and finish() removes this screen from the back
            // stack.
            if(isSuccess){
                Intent intent= new Intent(SelectStoreActivity.this, DashboardActivity.class);
                startActivity(intent);
                finish();
            } else{

                Toast.makeText(SelectStoreActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            // Restores the click handler removed in onPreExecute, whatever the outcome. It repeats
            // the handler set in onCreate, so a change to one needs the same change in the other.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    dataSingleton.setSelectedStore(dataSingleton.getStoresList().get(position).get("StoreName"));
                    dataSingleton.setSelectedStoreID(dataSingleton.getStoresList().get(position).get("ID"));
                    dataSingleton.setSelectedStoreDisplayID(dataSingleton.getStoresList().get(position).get("DisplayID"));
                    dataSingleton.setSelectedStoreCCode(dataSingleton.getStoresList().get(position).get("CCode"));
                    dataSingleton.setSelectedStoreIsNew(Boolean.parseBoolean(dataSingleton.getStoresList().get(position).get("IsNew")));

                    new ChangeStore().execute(dataSingleton.getSelectedStoreID(), dataSingleton.getSelectedStoreCCode());
                }
            });

            if(progDialog!=null){
                progDialog.dismiss();
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the activity becomes visible, so the store list is fetched again after
        // returning from another screen. onCreate has already set up the adapter and dataSingleton
        // by then.
        new StoresList().execute();

    }
}
