/*
 * Contract for a purchase back end: it fetches product info, buys and restores transactions,
 * reports whether payments are possible, and ends through done or cancel.
 */
package com.belvavik.application;

import java.util.ArrayList;

public interface EngineIPurchaseService
{
	abstract void getProductsInfo(ArrayList<String> products);
	abstract void done() throws Exception;
	abstract void cancel();
	abstract void purchase(String productId) throws Exception;
	abstract boolean isCanMakePayments();
	abstract void restoreCompletedTransactions()  throws Exception;
}
