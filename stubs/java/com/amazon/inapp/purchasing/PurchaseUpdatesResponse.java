// Stands in for Amazon's in-app purchasing SDK: one page of the user's purchase history.
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Unlike the SDK's, this page of purchase history has no user ID accessor.
 */
public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String mRequestId;
    private final PurchaseUpdatesRequestStatus mStatus;
    private final Set<String> mRevokedSkus;
    private final Set<Receipt> mReceipts;
    private final Offset mOffset;
    private final boolean mMore;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<String> revokedSkus,
                            Set<Receipt> receipts, Offset offset, boolean more) {
        mRequestId = requestId;
        mStatus = status;
        mRevokedSkus = revokedSkus;
        mReceipts = receipts;
        mOffset = offset;
        mMore = more;
    }

    public String getRequestId() { return mRequestId; }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return mStatus; }

    public Set<String> getRevokedSkus() { return mRevokedSkus; }

    public Set<Receipt> getReceipts() { return mReceipts; }

    /** Where the next page starts. */
    public Offset getOffset() { return mOffset; }

    public boolean isMore() { return mMore; }
}
