/*
 * Keeps one process-wide session object, created on the first request, which also reads the
 * session token once from the "session" preferences. Screens read and write the selected store's
 * fields and the store list through it. The sPos* fields are public so one screen can write them
 * just before starting the next, which reads them in its onCreate. Because the token is read only
 * at creation, a token saved to the preferences after that first call is not seen here.
 */
package com.norbelor.second.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The one session object shared by the screens: the session token, the stores and the selected
 * store, and the item handed from SendPOSActivity to SendPOSEditActivity.
 */
public class DataSingleton {

    /**
     * Null until the first getSessionData call and never reset, so every later caller shares this
     * instance and its state.
     */
    private static DataSingleton sessionData;

    public String sPosItemKey, sPosRetail, sPosUpc, sPosDept, sPosTax;

    private String sToken;
    private String selectedStore, selectedStoreID, selectedStoreDisplayID, selectedStoreCCode;
    private boolean selectedStoreIsNew;
    /**
     * Held by reference: the setter stores the caller's list and the getter returns it, so changes
     * made through either side show in both.
     */
    private ArrayList<LinkedHashMap<String, String>> storesList;

    /** Sign-in, outside this code, leaves the token in the "session" preferences. */
    public static synchronized DataSingleton getSessionData(Context context) {
        // The method is synchronized, so two first callers racing here still create only one
        // instance.
        if (sessionData == null) {
            sessionData = new DataSingleton();
            // The Context is used only here; a missing "SToken" key leaves sToken null, and a
            // context passed on any later call is ignored.
            sessionData.sToken = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("SToken", null);
        }
        return sessionData;
    }

    public String getSToken() {
        return sToken;
    }

    public String getSelectedStore() {
        return selectedStore;
    }

    public void setSelectedStore(String selectedStore) {
        this.selectedStore = selectedStore;
    }

    public String getSelectedStoreID() {
        return selectedStoreID;
    }

    public void setSelectedStoreID(String selectedStoreID) {
        this.selectedStoreID = selectedStoreID;
    }

    public void setSelectedStoreDisplayID(String selectedStoreDisplayID) {
        this.selectedStoreDisplayID = selectedStoreDisplayID;
    }

    public String getSelectedStoreCCode() {
        return selectedStoreCCode;
    }

    public void setSelectedStoreCCode(String selectedStoreCCode) {
        this.selectedStoreCCode = selectedStoreCCode;
    }

    public void setSelectedStoreIsNew(boolean selectedStoreIsNew) {
        this.selectedStoreIsNew = selectedStoreIsNew;
    }

    public ArrayList<LinkedHashMap<String, String>> getStoresList() {
        return storesList;
    }

    public void setStoresList(ArrayList<LinkedHashMap<String, String>> storesList) {
        this.storesList = storesList;
    }
}
