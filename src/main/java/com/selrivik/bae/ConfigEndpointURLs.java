/*
 * Holds two fixed URL strings, one for a services endpoint and one for a configuration file.
 */
package com.selrivik.bae;

public class ConfigEndpointURLs {
    public static final String SERVICES_ENDPOINT_URL = "http://s3.amazonaws.com/store.getchute.com/YOUR_CHUTE_APP_ID";

    public static final String SERVICES_CONFIG_URL = "https://dl.dropboxusercontent.com/s/YOUR_SHARE_ID/config.json";

}
