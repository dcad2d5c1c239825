package jp.co.dalrizo.openrec.util;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

public final class AmazonS3Util {
    /** The S3 endpoint; AWS unless the setting openrec.s3.endpoint names another. */
    private static final String ENDPOINT_SETTING = "openrec.s3.endpoint";

    private AmazonS3Util() {
    }

    public static AmazonS3Client getS3Client(Context context) {
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(AmazonS3Constants.ACCESS_KEY, AmazonS3Constants.SECRET_KEY));
        String endpoint = System.getProperty(ENDPOINT_SETTING);
        if (endpoint != null) {
            client.setEndpoint(endpoint);
            client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        }
        return client;
    }
}
