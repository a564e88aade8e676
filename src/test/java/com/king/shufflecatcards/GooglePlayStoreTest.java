package com.king.shufflecatcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandInService;
import com.king.store.GooglePlayIABv3Lib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest {
    /**
     * One owned purchase of "gold"; its JSON has no ", " sequence, which consumeAsNative relies
     * on.
     */
    private static final String GOLD = "{\"orderId\":\"o1\",\"packageName\":\"com.king.shufflecatcards\","
            + "\"productId\":\"gold\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok1\"}";
    private ShuffleCatCardsActivity mActivity;
    private KeyPair mKeys;
    private GooglePlayIABv3Lib mStore;

    @Before
    public void launch() throws Exception {
        mActivity = Robolectric.buildActivity(ShuffleCatCardsActivity.class).setup().get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit key per test, so a signature made in one test never verifies in another.
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
        InAppBillingStandInService.reset();
        // Drops the calls logged by the launch so only store calls are seen.
        Engine.clear();
    }

    private String sign(String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, Base64 without line breaks, which is the form the
        // store verifies.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    /** Binds the billing stand-in as the device binds Google Play's service. */
    private void bindBillingService() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        InAppBillingStandInService service = Robolectric.setupService(InAppBillingStandInService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingStandInService.class.getName()), service.onBind(bind));
    }

    private void createStore() {
        mStore = new GooglePlayIABv3Lib(42, Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP));
        // Idling lets the binding and setup callbacks posted to the main looper run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls update() as native code does until the engine has heard this call. */
    private void awaitNative(String call) {
        long end = System.currentTimeMillis() + 10000;
        // Matches a whole call exactly, unlike Engine.await's prefix match, and calls update()
        // each pass because queued results are only handed to native code there.
        while (!Engine.calls().contains(call)) {
            if (System.currentTimeMillis() > end) {
                fail("native never heard " + call + "; it heard " + Engine.calls());
            }
            shadowOf(Looper.getMainLooper()).idle();
            mStore.update();
        }
    }

    /** Consumes the purchase of this sku as native code does: with the JSON and signature it received. */
    private void consumeAsNative(String sku) {
        String prefix = "purchase(" + sku + ", ";
        String call = Engine.call(prefix);
        if (call == null) {
            fail("native never received a purchase of " + sku + "; it heard " + Engine.calls());
        }
        // The JSON has commas but no ", ", and Base64 has neither, so the last ", " splits the
        // two; for "purchase(gold, {..}, c2ln)" this yields "{..}" and "c2ln".
        int comma = call.lastIndexOf(", ");
        mStore.consume(call.substring(prefix.length(), comma), call.substring(comma + 2, call.length() - 1));
    }

    @Test
    public void withoutTheBillingServiceSetupReportsBillingUnavailable() {
        createStore();
        // With no service bound, setup reports 3 for both values.
        awaitNative("onSetupFinished(3, 3)");
    }

    @Test
    public void unpaidStoreAnswersNothingAndRefusesToSell() {
        bindBillingService();
        createStore();
        // Nothing reaches the engine until update() is called.
        assertTrue(Engine.calls().isEmpty());
        awaitNative("onSetupFinished(0, 0)");
        mStore.querySkuDetails(new String[] {"gold"});
        awaitNative("onQuerySkuDetailsFinished(0, 0)");
        mStore.queryPurchases();
        awaitNative("onQueryPurchasesFinished(0, 0)");
        mStore.purchase("gold", "payload");
        awaitNative("onPurchaseFinished(4, null)");
        // A signature that does not verify refuses the consume but still reports the sku read from
        // the JSON; JSON that cannot be parsed reports null.
        mStore.consume(GOLD, "c2lnbmF0dXJl");
        awaitNative("onConsumeFinished(8, gold)");
        mStore.consume("not json", "c2lnbmF0dXJl");
        awaitNative("onConsumeFinished(6, null)");
    }

    @Test
    public void ownedPurchasesAreVerifiedListedAndConsumed() throws Exception {
        InAppBillingStandInService.addOwnedPurchase(GOLD, sign(GOLD));
        String forged = GOLD.replace("gold", "gems").replace("tok1", "tok2");
        // "gems" carries gold's signature, so it fails verification and only one purchase is
        // listed; only gold has sku details, so that query also lists one.
        InAppBillingStandInService.addOwnedPurchase(forged, sign(GOLD));
        InAppBillingStandInService.addSkuDetails("{\"productId\":\"gold\",\"price\":\"1.00\"}");
        bindBillingService();
        createStore();
        mStore.querySkuDetails(new String[] {"gold", "gems"});
        awaitNative("onQuerySkuDetailsFinished(0, 1)");
        mStore.queryPurchases();
        awaitNative("onQueryPurchasesFinished(0, 1)");
        consumeAsNative("gold");
        awaitNative("onConsumeFinished(0, gold)");
    }

    @Test
    public void purchaseFlowFinishesThroughTheActivityResult() throws Exception {
        InAppBillingStandInService.setBuyable(true);
        bindBillingService();
        createStore();
        awaitNative("onSetupFinished(0, 0)");

        mStore.purchase("gold", "payload");
        // The purchase flow is started for a result with request code 20001.
        assertEquals(20001, shadowOf(mActivity).getNextStartedActivityForResult().requestCode);
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", GOLD)
                .putExtra("INAPP_DATA_SIGNATURE", sign(GOLD));
        // A result with any other request code is ignored, so nothing is reported.
        mActivity.onActivityResult(5, Activity.RESULT_OK, bought);
        mStore.update();
        assertFalse(Engine.calls().contains("onPurchaseFinished(0, gold)"));
        // Play's purchase screen answers, and Play now holds the purchase as owned.
        InAppBillingStandInService.addOwnedPurchase(GOLD, sign(GOLD));
        mActivity.onActivityResult(20001, Activity.RESULT_OK, bought);
        awaitNative("onPurchaseFinished(0, gold)");
        consumeAsNative("gold");
        awaitNative("onConsumeFinished(0, gold)");

        mStore.purchase("gold", "payload");
        // A cancelled result with no data finishes the purchase with 1 and no sku.
        mActivity.onActivityResult(20001, Activity.RESULT_CANCELED, null);
        awaitNative("onPurchaseFinished(1, null)");
    }

    @Test
    public void purchasesUpdatedBroadcastReachesNativeOnUpdateUntilDestroyed() {
        bindBillingService();
        createStore();
        awaitNative("onSetupFinished(0, 0)");
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast is held until update(), not reported when received.
        assertFalse(Engine.calls().contains("onPurchasesUpdated()"));
        mStore.update();
        assertTrue(Engine.calls().contains("onPurchasesUpdated()"));

        mStore.destroy();
        // destroy() unbinds the billing service; afterwards a broadcast and an update produce no
        // calls.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        Engine.clear();
        application.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        mStore.update();
        assertTrue(Engine.calls().isEmpty());
    }
}
