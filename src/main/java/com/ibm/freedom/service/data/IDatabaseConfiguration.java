package com.ibm.freedom.service.data;

/**
 * public interface implemented by classes which supply database configuration details.
 */
public interface IDatabaseConfiguration {

    /**
     * The URL may carry a scheme prefix such as jndi: instead of a driver address.
     */
    String getUrl();

    String getUser();

    String getPassword();
}
