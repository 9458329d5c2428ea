/*
 * Base for network jobs that talk to S3. createClient builds a session-credential client in the
 * organization's bucket region, and getFileMetaData looks up an object's metadata under the
 * organization folder path. createClient must run before getFileMetaData, because the lookup uses
 * the client it stores.
 */
package com.talsatra.common.utils.s3uploader;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.entities.configuration.S3CredentialsConfig;
import com.talsatra.common.job.core.FBAsyncNetworkJob;
import com.talsatra.common.managers.PersistenceManager;

public abstract class S3ManagerJob extends FBAsyncNetworkJob {

  protected  AmazonS3Client mAmazonClient ;
  protected  Region mRegion;

  protected void createClient(String accessKey, String secretAccessKey, String sessionToken){

    BasicSessionCredentials awsCreds = new BasicSessionCredentials(accessKey, secretAccessKey,sessionToken);
    mAmazonClient = new AmazonS3Client(awsCreds, getRegion());
  }

  /**
   * Reads the region name from the stored configuration only on first use and caches it in
   * mRegion.
   */
  private Region getRegion(){
    if(mRegion == null ){
      OrganizationConfigurationResponse organizationData = PersistenceManager.getInstance().getOrganizationConfiguration();
      S3CredentialsConfig s3CredentialsConfig = organizationData.getS3CredentialsConfig();
      mRegion = RegionUtils.getRegion(s3CredentialsConfig.getBucketRegion());
    }

    return mRegion;
  }

  protected ObjectMetadata getFileMetaData(String bucketName ,String prefixKey, String fileName){
    ObjectMetadata metadata = null;
    try {
      // If createClient has not run, the null client's NullPointerException is also caught below,
      // so the result is null.
      String fullPathToFile = S3Manager.generateFolderPathFromSubPath(prefixKey)+ fileName;
      metadata = mAmazonClient.getObjectMetadata(bucketName, fullPathToFile);
    }catch (Exception e){
      // any failure, e.g. a missing object, yields null
    }

    return metadata;
  }
}
