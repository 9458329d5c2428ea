/*
 * Holds a lazily created singleton plus static helpers that turn the persisted organization
 * configuration into S3 paths and access cookies. A path is the organization base path plus a
 * sub-path, closed by a slash when non-empty. The ticket-task values URL is built from that path
 * and a key named after the uuid with a .json suffix. The cookie string is produced only when the
 * bucket security level is SECURE.
 */
package com.talsatra.common.utils.s3uploader;

import android.text.TextUtils;

import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.entities.configuration.S3CredentialsConfig;
import com.talsatra.common.entities.configuration.S3CredentialsResponse;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.CloudFrontConverter;
import com.talsatra.common.utils.JavaUtils;

import java.io.File;

public class S3Manager {


  /**
   * File.separator is "/" on Android, so this matches REMOTE_PATH_SEPARATOR.
   */
  public static final String TICKET_TASK_BUCKET = "Ticket_tasks" + File.separator + "values";

  public static final String SCENES_BUCKET = "spatial_scenes/ar_scenes";
  public static final String SCENE_IMAGES_BUCKET = "spatial_scenes/images";
  private static final String SPATIAL_SCENES_PARENT_FOLDER = "spatial_scenes";
  public static final String REMOTE_PATH_SEPARATOR = "/";
  public static final String HEADER_COOKIE = "Cookie";
  private static final String TAG = "S3Manager";

  private S3Manager() {
  }

  /**
   * The holder class is loaded on the first call, so the instance is created then, exactly once,
   * under the JVM's class-initialization guarantee.
   */
  public static S3Manager getInstance() {

    return S3ManagerHolder.INSTANCE;
  }

  private static class S3ManagerHolder {

    public static final S3Manager INSTANCE = new S3Manager();
  }

  /**
   * Joins the cookie key id, policy and signature with "; ". Returns an empty string when no
   * cookie is required or no configuration is stored.
   */
  public String getAuthCookieStr() {
    String cookiesStr = "";
    if (isAuthCookieRequired()) {
      OrganizationConfigurationResponse organizationConfigurationResponse = PersistenceManager.getInstance().getOrganizationConfiguration();
      if (organizationConfigurationResponse != null) {
        S3CredentialsResponse s3CredentialsResponse = organizationConfigurationResponse.getS3Credentials();
        cookiesStr = TextUtils.join("; ", new Object[]{s3CredentialsResponse.getCookieKeyId(),
            s3CredentialsResponse.getCookiePolicy(),
            s3CredentialsResponse.getCookieSignature()});
      }
    }

    return cookiesStr;
  }

  public boolean isAuthCookieRequired() {
    boolean isCookieRequired = false;
    OrganizationConfigurationResponse organizationConfigurationResponse = PersistenceManager.getInstance().getOrganizationConfiguration();
    if (organizationConfigurationResponse != null
        && organizationConfigurationResponse.getSecurityConfig() != null) {
      isCookieRequired = JavaUtils.equals(organizationConfigurationResponse.getSecurityConfig().getBucketSecurityLevel(), "SECURE");
    }
    return isCookieRequired;
  }

  /**
   * Concatenates without inserting a separator: base "org/" with "scenes" gives "org/scenes/", but
   * base "org" would give "orgscenes/". A null folder yields the base path alone,
   * slash-terminated, and an empty result stays empty.
   */
  public static String generateFolderPathFromSubPath(String folderName) {
    OrganizationConfigurationResponse organizationConfigurationResponse = PersistenceManager.getInstance().getOrganizationConfiguration();
    S3CredentialsConfig s3CredentialsConfig = organizationConfigurationResponse.getS3CredentialsConfig();
    String organizationBasePath = s3CredentialsConfig.getOrganizationBasePath();
    String path = organizationBasePath + (folderName == null ? "" : folderName);
    if (!path.isEmpty() && !path.endsWith(REMOTE_PATH_SEPARATOR)) {
      path += REMOTE_PATH_SEPARATOR;
    }
    return path;
  }

  public static String getTicketTaskValuesFileKey(String ticketTaskUuid) {
    return ticketTaskUuid + ".json";
  }

  /**
   * For uuid "abc" the folder is the base path plus "Ticket_tasks/values/" and the key is
   * "abc.json".
   */
  public static String getValuesUrlFromTicketTaskUuid(String ticketTaskUuid) {
    return CloudFrontConverter.getS3CloudFrontUrl(generateFolderPathFromSubPath(TICKET_TASK_BUCKET), getTicketTaskValuesFileKey(ticketTaskUuid));
  }

}
