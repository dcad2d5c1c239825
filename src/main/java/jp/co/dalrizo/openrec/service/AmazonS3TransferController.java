/*
 * Starts AmazonS3NetworkService with an EntityS3 stored under the "entity" extra key, which
 * onHandleIntent reads back.
 */
package jp.co.dalrizo.openrec.service;

import android.content.Context;
import android.content.Intent;

public class AmazonS3TransferController {

    public static void upload(Context context, AmazonS3NetworkService.EntityS3 entity) {
        Intent intent = new Intent(context, AmazonS3NetworkService.class);
        intent.putExtra("entity", entity);
        context.startService(intent);
    }
}
