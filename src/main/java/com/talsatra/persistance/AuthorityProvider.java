/*
 * Holds the content provider authority string as one shared constant.
 */
package com.talsatra.persistance;

public class AuthorityProvider {

    public final static String CONTENT_AUTHORITY = "net.torvator.aristocrat.client.fieldbitcontentprovider";
}
