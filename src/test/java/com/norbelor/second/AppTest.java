/*
 * Drives the activities under Robolectric against an in-process HTTP server that records every
 * request and answers each path from the replies map. setUp starts the server on a free loopback
 * port, points ServerResponse at it through backend.url, runs AsyncTask background work inline and
 * stores the session token "tok", with default replies for the store list, the store change and
 * the pending items. Tests walk the screens with startApp, pick and follow, idling the main looper
 * after each step so posted results arrive, then check both what was sent and what is shown.
 */
package com.norbelor.second;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The screens from the launcher on, answered by a backend of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Two stores; the list is expected to show StoreName and DisplayID joined by a space, e.g.
     * "Main 12", and picking one sends its ID and CCode.
     */
    private static final String STORES = "[{\"ID\":1,\"CCode\":\"C1\",\"StoreName\":\"Main\",\"DisplayID\":\"12\",\"IsNew\":false},"
            + "{\"ID\":2,\"CCode\":\"C2\",\"StoreName\":\"Harbor\",\"DisplayID\":\"7\",\"IsNew\":true}]";
    /**
     * Cola: cost 7.5 and retail 10 match the expected margin (10 - 7.5) / 10 = 25.00%; the
     * trailing space in DeptName is expected trimmed to "Drinks", and TaxRateValue 7 shows as
     * "7.00".
     */
    private static final String COLA = "{\"ItemKey\":101,\"UPC\":\"0123\",\"Desc\":\"Cola\",\"DeptName\":\"Drinks \",\"TaxDept\":\"3\","
            + "\"UnitCost\":7.5,\"UnitRetail\":10,\"TaxRate\":2,\"TaxRateValue\":7}";
    /**
     * FREE covers zero prices and a null Desc, all expected blank with margin 0.00%, and a
     * three-decimal rate, 8.125, expected rounded to "8.13".
     */
    private static final String FREE = "{\"ItemKey\":102,\"UPC\":\"0456\",\"Desc\":null,\"DeptName\":\"Promo\",\"TaxDept\":\"5\","
            + "\"UnitCost\":0,\"UnitRetail\":0,\"TaxRate\":3,\"TaxRateValue\":8.125}";
    /**
     * UNTAXED has an empty-string TaxRateValue, expected to show as 0.00; one test also swaps it
     * for null.
     */
    private static final String UNTAXED = "{\"ItemKey\":103,\"UPC\":\"0789\",\"Desc\":\"Gum\",\"DeptName\":\"Candy\",\"TaxDept\":\"1\","
            + "\"UnitCost\":1,\"UnitRetail\":2,\"TaxRate\":1,\"TaxRateValue\":\"\"}";

    private HttpServer server;
    /**
     * Reply body per request path; the handler looks it up on each request, so a test may change
     * an entry just before the call that uses it, and a path with no entry gets an empty 200
     * reply.
     */
    private final Map<String, String> replies = new HashMap<>();
    /** What the app sent, as "path body". */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build backend.url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read before replying so each entry has the "path body" form the
            // assertions compare, e.g. "/login/GetStoresV2 SToken=tok".
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = replies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 to mean no body, which is how an empty reply must go; a length
            // of 0 would mean a chunked body instead.
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // ServerResponse replaces its fixed origin with this value on each call, so every app
        // request lands on this server.
        System.setProperty("backend.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // Background work runs inline; onPostExecute waits for the main looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Stored under the "session" file and "SToken" key that DataSingleton reads, so requests
        // carry SToken=tok.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE)
                .edit().putString("SToken", "tok").commit();
        replies.put("/login/GetStoresV2", STORES);
        replies.put("/store/ChangeV2", "{\"IsSuccess\":true,\"Message\":\"\"}");
        replies.put("/store/GetSendToPOS", "[" + COLA + "," + FREE + "," + UNTAXED + "]");
    }

    @After
    public void tearDown() {
        // Stopped with no delay; clearing the property keeps later code from posting to this
        // closed port.
        server.stop(0);
        System.clearProperty("backend.url");
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, including AsyncTask onPostExecute and
        // posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SelectStoreActivity startApp() {
        // setup() runs the create, start and resume steps and makes the view visible; the idle
        // after it delivers the store-list reply.
        SelectStoreActivity activity = Robolectric.buildActivity(SelectStoreActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void pick(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(null, position, 0);
        idle();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity also takes the intent off the queue; building from that intent
        // carries its extras over, and the assert stops a test that reached the wrong screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Launcher, first store, dashboard, "Send To POS". */
    private SendPOSActivity openList() {
        SelectStoreActivity stores = startApp();
        pick(stores, 0);
        // Picking the first store starts the dashboard, and its "Send To POS" link starts the list
        // screen, which loads on creation.
        DashboardActivity dashboard = follow(stores, DashboardActivity.class);
        dashboard.findViewById(R.id.sendToPOS).performClick();
        return follow(dashboard, SendPOSActivity.class);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        // Builds a fresh row from the adapter instead of reading a laid-out child, so any position
        // can be read without scrolling.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertAlert(String title, String message) {
        // This is the most recent alert shown; where several alerts appear,
        // ShadowAlertDialog.reset() is called first so an older one cannot pass.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
    }

    @Test
    public void storeListPostsTokenAndListsEachStore() {
        SelectStoreActivity activity = startApp();

        assertEquals("Select Store", text(activity.getWindow().getDecorView(), R.id.layTitle));
        // The whole log is compared, proving the store list is the only call on launch and that
        // the token is its sole field.
        assertEquals("[/login/GetStoresV2 SToken=tok]", requests.toString());
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        assertEquals("Main 12", list.getItemAtPosition(0));
        assertEquals("Harbor 7", list.getItemAtPosition(1));
    }

    @Test
    public void acceptedStoreChangesSessionAndOpensDashboard() {
        SelectStoreActivity activity = startApp();
        pick(activity, 1);

        // Index 1 follows the store-list call; StoreId and CCode come from the second store, ID 2
        // and C2.
        assertEquals("/store/ChangeV2 SToken=tok&StoreId=2&CCode=C2", requests.get(1));
        // The store screen finishes itself once the change is accepted, so back from the dashboard
        // does not return to it.
        assertTrue(activity.isFinishing());
        DashboardActivity dashboard = follow(activity, DashboardActivity.class);
        assertEquals("Harbor", text(dashboard.getWindow().getDecorView(), R.id.layTitle));
    }

    @Test
    public void refusedStoreShowsMessageAndCanBePickedAgain() {
        // Overwritten before startApp so the first change request is refused.
        replies.put("/store/ChangeV2", "{\"IsSuccess\":false,\"Message\":\"Store is closed\"}");
        SelectStoreActivity activity = startApp();
        pick(activity, 0);

        assertEquals("Store is closed", ShadowToast.getTextOfLatestToast());
        // Null means no screen was started after the refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
        pick(activity, 1);
        // Index 2, after the store list and the refused change, shows the list still accepts a
        // pick after a refusal.
        assertEquals("/store/ChangeV2 SToken=tok&StoreId=2&CCode=C2", requests.get(2));
    }

    @Test
    public void dashboardSectionOpensSendToPOS() {
        SelectStoreActivity stores = startApp();
        pick(stores, 0);
        DashboardActivity dashboard = follow(stores, DashboardActivity.class);
        // The field is static, so it is cleared first to prove this click set it and no earlier
        // test did.
        DashboardActivity.sectionName = null;

        assertEquals("Main", text(dashboard.getWindow().getDecorView(), R.id.layTitle));
        dashboard.findViewById(R.id.sendToPOS).performClick();
        assertEquals("Send To POS", DashboardActivity.sectionName);
        assertEquals(SendPOSActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingListShowsEachItem() {
        SendPOSActivity activity = openList();

        // The last request, since the list screen loads its items as it is created.
        assertEquals("/store/GetSendToPOS SToken=tok", requests.get(requests.size() - 1));
        assertEquals("Send To POS", text(activity.getWindow().getDecorView(), R.id.layTitle));
        // The count comes from the items in the reply, here three.
        assertEquals("Showing 3 items only", text(activity.getWindow().getDecorView(), R.id.updateMsg));
        View cola = row(activity, 0);
        assertEquals("0123", text(cola, R.id.upcTV));
        assertEquals("Cola", text(cola, R.id.descTV));
        assertEquals("7.50", text(cola, R.id.costTV));
        assertEquals("10.00", text(cola, R.id.retailTV));
        assertEquals("25.00%", text(cola, R.id.marginTV));
        assertEquals("Drinks", text(cola, R.id.deptTV));
        assertEquals("7.00", text(cola, R.id.taxTV));
    }

    @Test
    public void rowsShowZeroesBlankAndRatesRounded() {
        String nullRate = UNTAXED.replace("\"TaxRateValue\":\"\"", "\"TaxRateValue\":null");
        replies.put("/store/GetSendToPOS", "[" + COLA + "," + FREE + "," + UNTAXED + "," + nullRate + "]");
        SendPOSActivity activity = openList();

        View free = row(activity, 1);
        assertEquals("", text(free, R.id.descTV));
        assertEquals("", text(free, R.id.costTV));
        assertEquals("", text(free, R.id.retailTV));
        assertEquals("0.00%", text(free, R.id.marginTV));
        // 8.125 rounded to two places gives 8.13.
        assertEquals("8.13", text(free, R.id.taxTV));
        // Rows 2 and 3 are UNTAXED with an empty-string and a null rate, both expected as 0.00.
        assertEquals("0.00", text(row(activity, 2), R.id.taxTV));
        assertEquals("0.00", text(row(activity, 3), R.id.taxTV));
    }

    @Test
    public void rowDeleteIconRemovesThatItem() {
        SendPOSActivity activity = openList();
        // Set after the list has loaded; this reply is the remaining items, which the screen shows
        // as its new list.
        replies.put("/store/RemoveSendToPOS", "[" + COLA + "]");
        // Row 1 is FREE, ItemKey 102, so the request below names items=102.
        row(activity, 1).findViewById(R.id.deleteIV).performClick();
        // The reply reaches the list only on the main thread, with the list view told.
        assertEquals(3, list(activity).getAdapter().getCount());
        idle();

        assertEquals("/store/RemoveSendToPOS SToken=tok&items=102", requests.get(requests.size() - 1));
        assertEquals(1, list(activity).getCount());
        // The header count follows the new reply, one item.
        assertEquals("Showing 1 items only", text(activity.getWindow().getDecorView(), R.id.updateMsg));
    }

    @Test
    public void deleteButtonRemovesAllItems() {
        SendPOSActivity activity = openList();
        // An empty array as the reply leaves no rows.
        replies.put("/store/RemoveSendToPOS", "[]");
        activity.findViewById(R.id.deleteButton).performClick();
        idle();

        // All three ItemKeys joined by commas, which ServerResponse encodes as %2C.
        assertEquals("/store/RemoveSendToPOS SToken=tok&items=101%2C102%2C103", requests.get(requests.size() - 1));
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void sendPostsTokenThenShowsMessageAndReloads() {
        SendPOSActivity activity = openList();
        replies.put("/store/SendItemsToPOS", "{\"IsSuccess\":true,\"Message\":\"3 items sent to POS\"}");
        replies.put("/store/GetSendToPOS", "[]");
        // Earlier requests are left out so only the send and the reload it triggers are compared,
        // in that order.
        int before = requests.size();
        activity.findViewById(R.id.sendButton).performClick();
        idle();

        // The reload gets the GetSendToPOS reply changed to [] above, hence the empty list
        // afterwards.
        assertEquals("[/store/SendItemsToPOS SToken=tok, /store/GetSendToPOS SToken=tok]",
                requests.subList(before, requests.size()).toString());
        assertEquals("3 items sent to POS", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void refusedSendAndBadReplyKeepTheRows() {
        SendPOSActivity activity = openList();
        replies.put("/store/SendItemsToPOS", "{\"IsSuccess\":false,\"Message\":\"No items to send\"}");
        activity.findViewById(R.id.sendButton).performClick();
        idle();
        // A refused send shows the server's Message in an Error alert instead of a toast, and the
        // rows stay.
        assertAlert("Error", "No items to send");
        assertEquals(3, list(activity).getCount());

        // A JSON object where a list of items is expected; the rows must stay as they were.
        replies.put("/store/RemoveSendToPOS", "{\"Message\":\"busy\"}");
        row(activity, 0).findViewById(R.id.deleteIV).performClick();
        idle();
        assertEquals(3, list(activity).getCount());
    }

    @Test
    public void editIconHandsItemToEditScreen() {
        SendPOSActivity activity = openList();
        // Row 0 is Cola, so the edit screen should show its key, UPC, retail, TaxDept and TaxRate.
        row(activity, 0).findViewById(R.id.editIV).performClick();

        // The list screen finishes when it opens the edit screen.
        assertTrue(activity.isFinishing());
        View edit = follow(activity, SendPOSEditActivity.class).getWindow().getDecorView();
        assertEquals("101", text(edit, R.id.itemKeyTV));
        assertEquals("0123", text(edit, R.id.upcTV));
        assertEquals("10.00", text(edit, R.id.retailTV));
        assertEquals("3", text(edit, R.id.deptTV));
        assertEquals("2", text(edit, R.id.taxTV));
    }

    @Test
    public void backIconLeavesList() {
        SendPOSActivity activity = openList();
        activity.findViewById(R.id.backIV).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void noConnectionAlertsAndSendsNothing() {
        SendPOSActivity activity = openList();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what ConnectionDetector reads as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        // The count before any click; it must not grow.
        int before = requests.size();
        String offline = "Unable to connect, please check you internet connectivity";

        // The delete icon, delete-all and send each must show the offline alert and skip the
        // request.
        for (View view : new View[] {row(activity, 0).findViewById(R.id.deleteIV),
                activity.findViewById(R.id.deleteButton), activity.findViewById(R.id.sendButton)}) {
            // Reset before each click so its assertion sees the alert that this click showed.
            ShadowAlertDialog.reset();
            view.performClick();
            assertAlert("Error", offline);
        }
        ShadowAlertDialog.reset();
        // A list screen created while offline must alert instead of loading.
        Robolectric.buildActivity(SendPOSActivity.class).setup();
        assertAlert("Error", offline);
        // None of the four actions reached the server.
        assertEquals(before, requests.size());
    }
}
