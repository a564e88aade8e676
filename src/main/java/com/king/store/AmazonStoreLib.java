/*
 * Wraps the Amazon in-app purchasing service in a polling interface. Each request method starts an
 * asynchronous call, the matching listener callback stores the outcome in fields, and the caller
 * polls a has...Result flag, reads the result, then calls the matching consume method to clear it.
 * Product lookups, restores and purchases each keep their own state. Product data and purchase
 * updates arrive in batches, so the callbacks issue follow-up requests themselves and set the flag
 * only once the last batch is in.
 */
package com.king.store;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmazonStoreLib implements PurchasingListener {

	public static final String TAG = "AmazonStoreLib";

	/**
	 * Product data requests are split into sets of at most this many SKUs; for example, 250 SKUs
	 * go out as batches of 100, 100 and 50.
	 */
	private static final int AMAZON_SKU_BATCH_SIZE_LIMIT = 100;

	private List<String> mSkusToQuery = null;
	private int mNextSkuBatchStartIndex = 0;

	private boolean mHasQuerySkuDetailsResult = false;
	private ProductDataResponse.RequestStatus mQuerySkuDetailsResultCode = null;
	private ArrayList<Product> mSkuDetails = new ArrayList<Product>();

	private boolean mHasRestorePurchasesResult = false;
	private PurchaseUpdatesResponse.RequestStatus mRestorePurchasesResult = null;
	private ArrayList<PurchaseUpdatesResponse> mRestoredPurchases = new ArrayList<PurchaseUpdatesResponse>();

	private boolean mHasPurchaseResult = false;
	private PurchaseResponse mPurchaseResponse = null;

	public AmazonStoreLib() {
		// Registers this object so that the on...Response callbacks below receive the service's
		// answers.
		PurchasingService.registerListener(ActivityHelper.getInstance().getActivity(), this);
		Logging.logInfo(TAG, "Sandbox mode is: " + PurchasingService.IS_SANDBOX_MODE);
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
	}

	public void querySkuDetails(String[] products) {
		Logging.logInfo(TAG, "querySkuDetails");
		mHasQuerySkuDetailsResult = false;
		// Only the cursor and flag are reset here, not mSkuDetails, so
		// consumeQuerySkuDetailsResult must run between queries or earlier products are counted in
		// the final size check.
		mNextSkuBatchStartIndex = 0;
		mSkusToQuery = Arrays.asList(products);
		QueryNextBatchOfSkuDetails();
	}

	private void QueryNextBatchOfSkuDetails() {
		int batchStartIndex = mNextSkuBatchStartIndex;
		// The cursor is advanced before the request goes out so the callback can tell whether
		// batches remain; the end is clamped to the list size, so 150 SKUs give ranges 0 to 100,
		// then 100 to 150.
		mNextSkuBatchStartIndex = Math.min(mNextSkuBatchStartIndex + AMAZON_SKU_BATCH_SIZE_LIMIT,
				mSkusToQuery.size());
		Set<String> skuBatch = new HashSet<String>(mSkusToQuery.subList(batchStartIndex,
				mNextSkuBatchStartIndex));
		PurchasingService.getProductData(skuBatch);
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {

		// Products from every batch are accumulated, not replaced.
		mSkuDetails.addAll(response.getProductData().values());
		mQuerySkuDetailsResultCode = response.getRequestStatus();
		Logging.logInfo(TAG, "onProductDataReponse - " + mQuerySkuDetailsResultCode);
		Logging.logInfo(TAG, "data: " + response.getProductData());
		Logging.logInfo(TAG, "unavailable skus: " + response.getUnavailableSkus());

		// The first batch that does not succeed ends the sequence, and its status is kept.
		if (mQuerySkuDetailsResultCode == ProductDataResponse.RequestStatus.SUCCESSFUL
				&& mNextSkuBatchStartIndex < mSkusToQuery.size()) {
			// Fetch another batch if there is any
			QueryNextBatchOfSkuDetails();
		} else {
			// All batches are finished, set result with the final cumulated status

			if (mSkusToQuery != null && mSkuDetails.size() != mSkusToQuery.size()) {
				// All skus were not verified
				Logging.logInfo(TAG, "All skus were not verified - setting result code to FAILED!");
				// A duplicate SKU also lands here: three input SKUs with one repeated become a set
				// of two, at most two products return, and 2 differs from 3.
				mQuerySkuDetailsResultCode = ProductDataResponse.RequestStatus.FAILED;
			}
			mHasQuerySkuDetailsResult = true;
		}
	}

	public boolean hasQuerySkuDetailsResult() {
		return mHasQuerySkuDetailsResult;
	}

	public ProductDataResponse.RequestStatus getQuerySkuDetailsResultCode() {
		return mQuerySkuDetailsResultCode;
	}

	public Product[] getSkuDetails() {
		return mSkuDetails.toArray(new Product[mSkuDetails.size()]);
	}

	public void consumeQuerySkuDetailsResult() {
		mHasQuerySkuDetailsResult = false;
		mQuerySkuDetailsResultCode = null;
		mSkuDetails.clear();
	}

	public void restorePurchases() {
		Logging.logInfo(TAG, "restorePurchase");
		mHasRestorePurchasesResult = false;
		PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

		mRestorePurchasesResult = response.getRequestStatus();
		Logging.logInfo(TAG, "onPurchaseUpdatesResponse - " + mRestorePurchasesResult);

		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			// Whole responses are kept per page; the follow-up restorePurchases call resets only
			// the flag, so earlier pages stay in the list.
			mRestoredPurchases.add(response);
			if (response.hasMore()) {
				// Fetch another batch if there is any
				Logging.logInfo(TAG,
						"onPurchaseUpdatesResponse - needs to fetch more");
				restorePurchases();
			} else {
				// All batches are finished, set result
				mHasRestorePurchasesResult = true;
			}
			break;
		case FAILED:
		case NOT_SUPPORTED:
			// If the request failed, don't keep any purchase data ever received
			mRestoredPurchases.clear();
			mHasRestorePurchasesResult = true;
			break;
		default:
			break;
		}
	}

	public boolean hasRestorePurchasesResult() {
		return mHasRestorePurchasesResult;
	}

	public PurchaseUpdatesResponse.RequestStatus getRestorePurchasesResultCode() {
		return mRestorePurchasesResult;
	}

	public PurchaseUpdatesResponse[] getRestoredPurchases() {
		return mRestoredPurchases.toArray(new PurchaseUpdatesResponse[mRestoredPurchases.size()]);
	}

	/**
	 * Clearing the pages here is what lets the next restore start from an empty list.
	 */
	public void consumeRestorePurchasesResult() {
		mHasRestorePurchasesResult = false;
		mRestorePurchasesResult = null;
		mRestoredPurchases.clear();
	}

	public void purchase(String sku) {
		Logging.logInfo(TAG, "purchase - " + sku);
		mHasPurchaseResult = false;
		PurchasingService.purchase(sku);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {

		Logging.logInfo(TAG, "onPurchaseResponse - " + response.getRequestStatus());
		// The flag is set for every status, so callers must check the status of getPurchaseResult;
		// the receipt is read only on success.
		mHasPurchaseResult = true;
		mPurchaseResponse = response;
		if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			Receipt receipt = response.getReceipt();
			Logging.logInfo(TAG, "purchased " + receipt.getSku() + " with receipt "
					+ receipt.getReceiptId());
		}
	}

	public boolean hasPurchaseResult() {
		return mHasPurchaseResult;
	}

	public PurchaseResponse getPurchaseResult() {
		return mPurchaseResponse;
	}

	public void consumePurchaseResult() {
		mHasPurchaseResult = false;
		mPurchaseResponse = null;
	}

	/**
	 * Passes the receipt id and outcome straight to the service; no result is stored or polled
	 * for.
	 */
	public void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
		Logging.logInfo(TAG, "notifyFulfillment - " + receiptId + " - " + fulfillmentResult);
		PurchasingService.notifyFulfillment(receiptId, fulfillmentResult);
	}
}
