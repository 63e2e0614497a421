// Stand-in for the Google Play services wallet (billing service): tells the wallet how a
// transaction ended. The builder holds the values; the getters return them.
package com.google.android.gms.wallet;

public final class NotifyTransactionStatusRequest {
    private String mGoogleTransactionId;
    private int mStatus;

    public interface Status {
        int SUCCESS = 1;
        int FAILURE = 2;
    }

    private NotifyTransactionStatusRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getGoogleTransactionId() {
        return mGoogleTransactionId;
    }

    public int getStatus() {
        return mStatus;
    }

    public static final class Builder {
        private final NotifyTransactionStatusRequest mRequest = new NotifyTransactionStatusRequest();

        private Builder() {
        }

        public Builder setGoogleTransactionId(String googleTransactionId) {
            mRequest.mGoogleTransactionId = googleTransactionId;
            return this;
        }

        public Builder setStatus(int status) {
            mRequest.mStatus = status;
            return this;
        }

        public NotifyTransactionStatusRequest build() {
            return mRequest;
        }
    }
}
