/*
 * Replacement of the AWS Mobile SDK's TransferUtility (Android-only, not served): uploads a file to S3
 * in the background, handing the PUT to the served AmazonS3 client, and reports the end state
 * (COMPLETED, or FAILED when S3 or the connection refuses it) to the transfer's observer.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final AmazonS3 s3;

    public TransferUtility(AmazonS3 s3, Context context) {
        this.s3 = s3;
    }

    public TransferObserver upload(String bucket, String key, File file) {
        return upload(bucket, key, file, new ObjectMetadata());
    }

    public TransferObserver upload(String bucket, String key, File file, ObjectMetadata metadata) {
        TransferObserver observer = new TransferObserver(IDS.incrementAndGet());
        Thread t = new Thread(() -> {
            long total = file.length();
            try {
                s3.putObject(new PutObjectRequest(bucket, key, file).withMetadata(metadata));
                observer.finish(TransferState.COMPLETED, total, total);
            } catch (RuntimeException e) {
                e.printStackTrace();
                observer.finish(TransferState.FAILED, 0, total);
            }
        }, "TransferUtility-upload");
        t.start();
        return observer;
    }
}
