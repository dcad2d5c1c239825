package jp.co.dalrizo.openrec.model;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;

/**
 * The base of the S3 transfer models: the transfer manager they run on, and a transfer's status.
 */
public abstract class AmazonS3TransferModel {
    public enum Status {
        IN_PROGRESS,
        COMPLETED,
        FAILED
    }

    private final TransferManager mManager;

    protected AmazonS3TransferModel(Context context, TransferManager manager) {
        mManager = manager;
    }

    public TransferManager getTransferManager() {
        return mManager;
    }
}
