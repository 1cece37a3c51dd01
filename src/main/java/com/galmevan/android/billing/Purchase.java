package com.galmevan.android.billing;

/**
 * One store purchase. The item type is "inapp" or "subs"; purchase state 0 means purchased.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mOrderId;
    private final String mToken;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;

    public Purchase(final String itemType, final String sku, final String orderId, final String token,
                    final long purchaseTime, final int purchaseState, final String developerPayload) {
        mItemType = itemType;
        mSku = sku;
        mOrderId = orderId;
        mToken = token;
        mPurchaseTime = purchaseTime;
        mPurchaseState = purchaseState;
        mDeveloperPayload = developerPayload;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): sku=" + mSku + ", orderId=" + mOrderId
                + ", state=" + mPurchaseState + ", time=" + mPurchaseTime;
    }
}
