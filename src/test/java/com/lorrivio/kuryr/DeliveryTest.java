package com.lorrivio.kuryr;

import static com.lorrivio.kuryr.TracesTest.latestAlert;
import static com.lorrivio.kuryr.TracesTest.message;
import static com.lorrivio.kuryr.TracesTest.openTraces;
import static com.lorrivio.kuryr.TracesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lorrivio.kuryr.Configuration.Config;
import com.lorrivio.kuryr.Services.FloatButtonService;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 9: a trace's orders, all delivered, an order's detail and marking it delivered. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    @Rule
    public final ApiStub api = new ApiStub();

    /** Taps trace number position in the courier's list and opens it. */
    static TraceActivity openTrace(int userId, int position) throws Exception {
        TracesActivity traces = openTraces(userId, ApiStub.PASSWORD);
        ListView list = traces.findViewById(R.id.tracesListView);
        shadowOf(list).performItemClick(position);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each screen is
        // opened from the intent its own click produced.
        Intent next = shadowOf(traces).getNextStartedActivity();
        assertEquals(TraceActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume, so the screen has loaded before it is returned.
        return Robolectric.buildActivity(TraceActivity.class, next).setup().get();
    }

    static OrderActivity openOrder(TraceActivity trace, int position) {
        ListView orders = trace.findViewById(R.id.singleTraceOrders);
        shadowOf(orders).performItemClick(position);
        Intent next = shadowOf(trace).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OrderActivity.class, next).setup().get();
    }

    static void confirm() {
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work the click posted to the main thread run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void traceListsItsOrders() throws Exception {
        TraceActivity trace = openTrace(7, 0);
        ListView orders = trace.findViewById(R.id.singleTraceOrders);
        // Rows are requested from the adapter directly, so no layout pass is needed.
        View first = orders.getAdapter().getView(0, null, orders);
        assertEquals("007", text(first, R.id.orderNumber));
        assertEquals("Karlova 12 110 00 Praha 1", text(first, R.id.firstLine));
        assertEquals("Eva Dvořáková (+420 777 111 222)", text(first, R.id.secondLine));
        assertEquals("Čeká", text(first, R.id.status));
        assertEquals("Doručeno", text(orders.getAdapter().getView(1, null, orders), R.id.status));
    }

    @Test
    public void allDeliveredReportsEveryOrderOrSaysItIsDone() throws Exception {
        TraceActivity trace = openTrace(7, 0);
        shadowOf(trace).clickMenuItem(R.id.allDelivered);
        confirm();
        // Waiting also for zero Volley threads checks that the request queues used for the bulk
        // report have ended once it finishes.
        ApiStub.waitFor(() -> trace.isAllDelivered() && ApiStub.volleyThreads() == 0);
        assertTrue(trace.isAllDelivered());
        assertEquals(0, ApiStub.volleyThreads());
        ListView orders = trace.findViewById(R.id.singleTraceOrders);
        assertEquals("Doručeno", text(orders.getAdapter().getView(0, null, orders), R.id.status));

        // Once everything is delivered, the menu item shows a toast instead of a confirmation
        // dialog.
        shadowOf(trace).clickMenuItem(R.id.allDelivered);
        assertEquals("Všechny objednávky v této trase jsou doručeny", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderDetailShowsTheOrderAndTogglesItems() throws Exception {
        OrderActivity order = openOrder(openTrace(7, 0), 0);
        View screen = order.getWindow().getDecorView();
        assertEquals("Detail objednávky #007", order.getTitle().toString());
        assertEquals("Karlova 12, Česko, 110 00 Praha 1", text(screen, R.id.addrVal));
        assertEquals("+420 777 111 222", text(screen, R.id.telVal));
        assertEquals("Eva Dvořáková", text(screen, R.id.clientVal));
        assertEquals("369 Kč (vč. 49 Kč rozvoz)", text(screen, R.id.priceVal));
        assertEquals("HOTOVĚ", text(screen, R.id.paymVal));
        assertEquals("POZNÁMKA: Zvonit dvakrát", text(screen, R.id.textPoznamka));
        assertEquals(View.VISIBLE, order.findViewById(R.id.btnCall).getVisibility());

        LinearLayout items = order.findViewById(R.id.orderItemsContainer);
        View item = items.getChildAt(0);
        assertEquals("2x Margherita (120 Kč)", text(item, R.id.firstLine));
        assertEquals("220 Kč", text(item, R.id.price));
        item.performClick();
        // Each click toggles the card between its selected and normal background.
        assertEquals(R.drawable.order_card_selected, shadowOf(item.getBackground()).getCreatedFromResId());
        item.performClick();
        assertEquals(R.drawable.order_card, shadowOf(item.getBackground()).getCreatedFromResId());
    }

    @Test
    public void deliveredKeepsItsProgressUntilTheServerAnswers() throws Exception {
        OrderActivity order = openOrder(openTrace(7, 0), 0);
        // Bound to loopback with a backlog of 1 and never accepted from, the socket takes the
        // connection but sends nothing back, so the progress dialog must still be showing when
        // checked.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points later requests at the silent port; ApiStub sets the property anew before the
            // next test.
            System.setProperty(Config.API_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            order.findViewById(R.id.btnDoruceno).performClick();
            confirm();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // The error toast can only come after the request fails, and by then the dialog must be
        // gone.
        ApiStub.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Chyba komunikace se serverem", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lastDeliveredOrderFinalizesTheTraceAndOffersTheWayBack() throws Exception {
        OrderActivity order = openOrder(openTrace(7, 0), 0);
        // Set beforehand so that the null check below shows delivery clears the number kept for
        // the floating call button.
        FloatButtonService.setPhoneNumber("+420 777 111 222");
        order.findViewById(R.id.btnDoruceno).performClick();
        assertEquals("Opravdu je objednávka doručená?", message(latestAlert()));
        confirm();
        ApiStub.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Objednávka byla označená jako doručená", ShadowToast.getTextOfLatestToast());
        assertEquals("DELIVERED", OrderActivity.currentOrder.getStatus());
        assertEquals(View.VISIBLE, order.findViewById(R.id.txtDoruceno).getVisibility());
        assertNull(FloatButtonService.getPhoneNumber());

        // Delivering the last waiting order raises a second alert that offers the way back.
        AlertDialog back = latestAlert();
        assertEquals("Trasa je kompletní, chcete spustit navigaci zpět do provozovny?", message(back));
        confirm();
        assertEquals(TracesActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
        // Confirming asks the traces list to navigate on resume and to download afresh.
        assertTrue(TracesActivity.navigateOnResume);
        assertFalse(TracesActivity.tracesLoaded);
    }
}
