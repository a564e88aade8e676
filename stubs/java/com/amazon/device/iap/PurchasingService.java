/*
 * Stand-in for Amazon's in-app purchasing service, which is not rebuilt. It answers through the
 * registered listener on the main thread. Its catalogue and the user's receipts are empty and a
 * purchase fails (unpaid), unless a test's own call to addProduct, addReceipt or
 * setPurchasesApproved sets them. Receipts come back in pages of RECEIPT_PAGE_SIZE; a call with
 * reset false goes on from where the previous one stopped.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    /**
     * Fixed at true in this stub; in the real SDK the value reflects whether the app runs in the
     * sandbox test environment.
     */
    public static final boolean IS_SANDBOX_MODE = true;
    static final int MAX_SKUS_PER_REQUEST = 100;
    static final int RECEIPT_PAGE_SIZE = 2;

    private static PurchasingListener sListener;
    private static final Map<String, Product> sCatalogue = new HashMap<String, Product>();
    private static final List<Receipt> sReceipts = new ArrayList<Receipt>();
    private static int sNextReceipt = 0;
    private static boolean sPurchasesApproved = false;

    /** A test's own call: the catalogue lists this product. */
    public static void addProduct(Product product) {
        sCatalogue.put(product.getSku(), product);
    }

    /** A test's own call: the user holds this receipt. */
    public static void addReceipt(Receipt receipt) {
        sReceipts.add(receipt);
    }

    /** A test's own call: purchases of catalogue products go through. */
    public static void setPurchasesApproved(boolean approved) {
        sPurchasesApproved = approved;
    }

    /** Back to the empty, unpaid store. */
    public static void reset() {
        sCatalogue.clear();
        sReceipts.clear();
        sNextReceipt = 0;
        sPurchasesApproved = false;
    }

    /**
     * The context is ignored here; only the listener is kept.
     */
    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    /**
     * Returns nothing here, whereas the real call returns a RequestId that its response carries;
     * this stub's responses carry none.
     */
    public static void getProductData(Set<String> skus) {
        Log.i(TAG, "getProductData(" + skus.size() + ")");
        final Map<String, Product> found = new LinkedHashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (sCatalogue.containsKey(sku)) {
                found.put(sku, sCatalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final ProductDataResponse.RequestStatus status = skus.size() > MAX_SKUS_PER_REQUEST
                ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL;
        answer(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse(status, found, unavailable));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        Log.i(TAG, "getPurchaseUpdates(" + reset + ")");
        if (reset) {
            sNextReceipt = 0;
        }
        int end = Math.min(sNextReceipt + RECEIPT_PAGE_SIZE, sReceipts.size());
        final List<Receipt> page = new ArrayList<Receipt>(sReceipts.subList(Math.min(sNextReceipt, end), end));
        sNextReceipt = end;
        final boolean hasMore = end < sReceipts.size();
        answer(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, page, hasMore));
            }
        });
    }

    public static void purchase(final String sku) {
        Log.i(TAG, "purchase(" + sku + ")");
        final PurchaseResponse response;
        if (sPurchasesApproved && sCatalogue.containsKey(sku)) {
            Receipt receipt = new Receipt("receipt-" + sku + "-" + (sReceipts.size() + 1), sku);
            sReceipts.add(receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        } else {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        }
        answer(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
    }

    /**
     * Only logs here; the real call reports the fulfillment to Amazon's service.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        Log.i(TAG, "notifyFulfillment(" + receiptId + ", " + fulfillmentResult + ")");
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
