/*
 * Shared ground for the store-specific services. Each subclass turns its store's answers into
 * EngineJNIPurchaseService product infos and transactions. productInfo builds one product record,
 * purchased reports a single transaction and restored reports a batch. Subclasses call these
 * helpers from their store callbacks.
 */
package com.belvavik.purchase;

import com.belvavik.application.EngineIPurchaseService;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * What the Samsung Apps, Vodafone AppSelect and Nook services share: their stores' answers go to the native service
 * identified by mServiceHandle through EngineJNIPurchaseService's helpers.
 */
public abstract class EnginePurchaseServiceBase implements EngineIPurchaseService {
    protected EngineJNIActivity mActivity;
    /**
     * Passed unchanged, together with mActivity, in every report to EngineJNIPurchaseService.
     */
    protected long mServiceHandle;

    protected EnginePurchaseServiceBase(EngineJNIActivity activity, long handle) {
        mActivity = activity;
        mServiceHandle = handle;
    }

    /**
     * Always true; no store is asked.
     */
    public boolean isCanMakePayments() {
        return true;
    }

    /**
     * Does nothing here; requests already handed to a store are not withdrawn.
     */
    public void cancel() {}

    protected static EngineJNIPurchaseService.EngineJNIProductInfo productInfo(String productId, String title, String desc, String price) {
        EngineJNIPurchaseService.EngineJNIProductInfo productInfo = new EngineJNIPurchaseService.EngineJNIProductInfo();
        productInfo.productId = productId;
        productInfo.title = title;
        productInfo.desc = desc;
        productInfo.price = price;
        return productInfo;
    }

    /**
     * Leaves failReason unset; purchased adds it only for a failure.
     */
    private static EngineJNIPurchaseService.EngineJNITransaction transaction(String productId, int state) {
        EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
        transaction.productId = productId;
        transaction.transactionState = state;
        return transaction;
    }

    /** Only a failed purchase (TRANSACTION_FAILED) keeps failReason. */
    protected void purchased(String productId, int state, String failReason) {
        EngineJNIPurchaseService.EngineJNITransaction transaction = transaction(productId, state);
        // Other states drop the reason. For example, a successful Nook purchase passes a status
        // text as the reason, but it reaches the native side without one.
        if (state == EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_FAILED)
            transaction.failReason = failReason;
        EngineJNIPurchaseService.processTransaction(mActivity, mServiceHandle, transaction);
    }

    /** Every product the store says the user owns, as TRANSACTION_RESTORED, in one batch. */
    protected void restored(List<String> productIds) {
        ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions = new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>();
        // An empty list still sends one empty batch.
        for (String productId : productIds) {
            transactions.add(transaction(productId, EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_RESTORED));
        }
        EngineJNIPurchaseService.processTransactions(mActivity, mServiceHandle, transactions);
    }
}
