package com.belvavik.purchase.GooglePlay;

/**
 * Hands the store's answers to the registered observer. Answers that arrive while none is
 * registered, or after it was unregistered, are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver sObserver;

	interface Answer {
		void deliver(PurchaseObserver observer);
	}

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sObserver == observer) {
			sObserver = null;
		}
	}

	static synchronized void post(final Answer answer) {
		final PurchaseObserver observer = sObserver;
		if (observer == null) {
			return;
		}
		observer.mHandler.post(new Runnable() {
			public void run() {
				synchronized (ResponseHandler.class) {
					if (sObserver != observer) {
						return;
					}
				}
				answer.deliver(observer);
			}
		});
	}
}
