/*
 * Checks AmazonStoreLib against the PurchasingService from the stubs folder. Each test sets that
 * service's catalogue, receipts or approval, calls the store, then runs the main looper so the
 * posted replies reach the store's listener methods. A result stays held until its consume method
 * clears it, so a test consumes before asking again. What the store sent is read back from the
 * service's log lines.
 */
package com.king.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.king.shufflecatcards.ShuffleCatCardsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreLibTest {
    private AmazonStoreLib mStore;

    @Before
    public void launch() {
        // reset runs after the activity's setup, so each test starts from the empty, unpaid
        // service whatever that setup or an earlier test left in its static fields.
        Robolectric.buildActivity(ShuffleCatCardsActivity.class).setup();
        PurchasingService.reset();
        mStore = new AmazonStoreLib();
    }

    /**
     * PurchasingService posts every reply to the main looper, so results appear only after this
     * call. Replies posted while it runs are run too, which lets a chain of page requests finish
     * in one call.
     */
    private static void answer() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the service's log messages in call order, such as getProductData(100) or
     * notifyFulfillment(r1, FULFILLED).
     */
    private static List<String> storeCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PurchasingService")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void unpaidStoreHasNoSkusNoReceiptsAndRefusesPurchases() {
        // None of these skus is in the empty catalogue, so once the reply arrives the store must
        // report FAILED with no details.
        mStore.querySkuDetails(new String[] {"a", "b", "c"});
        assertFalse(mStore.hasQuerySkuDetailsResult());
        answer();
        assertTrue(mStore.hasQuerySkuDetailsResult());
        assertEquals(ProductDataResponse.RequestStatus.FAILED, mStore.getQuerySkuDetailsResultCode());
        assertEquals(0, mStore.getSkuDetails().length);

        // With no receipts the service answers one SUCCESSFUL empty page with nothing more to
        // follow.
        mStore.restorePurchases();
        answer();
        assertTrue(mStore.hasRestorePurchasesResult());
        assertEquals(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, mStore.getRestorePurchasesResultCode());
        assertTrue(mStore.getRestoredPurchases()[0].getReceipts().isEmpty());

        mStore.purchase("a");
        answer();
        assertTrue(mStore.hasPurchaseResult());
        assertEquals(PurchaseResponse.RequestStatus.FAILED, mStore.getPurchaseResult().getRequestStatus());

        // No answer() is needed here, because the service logs this call at once and posts no
        // reply.
        mStore.notifyFulfillment("r1", FulfillmentResult.FULFILLED);
        assertTrue(storeCalls().contains("notifyFulfillment(r1, FULFILLED)"));
    }

    @Test
    public void skuDetailsGoOutInBatchesOfAHundredAndMustAllComeBack() {
        String[] skus = new String[250];
        for (int i = 0; i < skus.length; i++) {
            skus[i] = "sku" + i;
            PurchasingService.addProduct(new Product(skus[i]));
        }
        // The service fails any request over 100 skus, so 250 skus must go out as 100, 100 and 50,
        // and all three replies must merge to 250 details.
        mStore.querySkuDetails(skus);
        answer();
        assertEquals(List.of("getProductData(100)", "getProductData(100)", "getProductData(50)"), storeCalls());
        assertEquals(ProductDataResponse.RequestStatus.SUCCESSFUL, mStore.getQuerySkuDetailsResultCode());
        assertEquals(250, mStore.getSkuDetails().length);

        mStore.consumeQuerySkuDetailsResult();
        assertFalse(mStore.hasQuerySkuDetailsResult());
        // A single sku that the catalogue lacks fails the whole query, even though sku1 is found.
        mStore.querySkuDetails(new String[] {"sku1", "missing"});
        answer();
        assertEquals(ProductDataResponse.RequestStatus.FAILED, mStore.getQuerySkuDetailsResultCode());

        mStore.consumeQuerySkuDetailsResult();
        mStore.querySkuDetails(new String[] {"sku1", "sku1"});
        answer();
        assertEquals(ProductDataResponse.RequestStatus.FAILED, mStore.getQuerySkuDetailsResultCode());
    }

    @Test
    public void restoreFollowsEveryPageAndAFailedPageClearsWhatCameBefore() {
        // With two receipts per page, five receipts come back as 2, 2 and 1, and the store follows
        // hasMore through all three pages.
        for (int i = 0; i < 5; i++) {
            PurchasingService.addReceipt(new Receipt("r" + i, "sku" + i));
        }
        mStore.restorePurchases();
        answer();
        int receipts = 0;
        for (PurchaseUpdatesResponse page : mStore.getRestoredPurchases()) {
            receipts += page.getReceipts().size();
        }
        assertEquals(3, mStore.getRestoredPurchases().length);
        assertEquals(5, receipts);

        for (PurchaseUpdatesResponse.RequestStatus failure : new PurchaseUpdatesResponse.RequestStatus[] {
                PurchaseUpdatesResponse.RequestStatus.FAILED, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED}) {
            mStore.consumeRestorePurchasesResult();
            // A SUCCESSFUL page with hasMore set holds no result yet. The failing page that
            // follows ends the restore with its status and drops the earlier page.
            mStore.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                    List.of(new Receipt("r9", "sku9")), true));
            assertFalse(mStore.hasRestorePurchasesResult());
            mStore.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(failure, Collections.<Receipt>emptyList(), false));
            assertTrue(mStore.hasRestorePurchasesResult());
            assertEquals(failure, mStore.getRestorePurchasesResultCode());
            assertEquals(0, mStore.getRestoredPurchases().length);
            // Drains any reply the store's calls posted, so it cannot land in the next round's
            // checks.
            answer();
        }
    }

    @Test
    public void aSuccessfulPurchaseIsKeptUntilConsumed() {
        PurchasingService.addProduct(new Product("gold"));
        PurchasingService.setPurchasesApproved(true);
        mStore.purchase("gold");
        assertFalse(mStore.hasPurchaseResult());
        answer();
        assertTrue(mStore.hasPurchaseResult());
        assertEquals(PurchaseResponse.RequestStatus.SUCCESSFUL, mStore.getPurchaseResult().getRequestStatus());
        assertEquals("gold", mStore.getPurchaseResult().getReceipt().getSku());
        // A second answer() leaves the result in place; only consumePurchaseResult clears it.
        answer();
        assertTrue(mStore.hasPurchaseResult());
        mStore.consumePurchaseResult();
        assertFalse(mStore.hasPurchaseResult());
        assertNull(mStore.getPurchaseResult());
    }
}
