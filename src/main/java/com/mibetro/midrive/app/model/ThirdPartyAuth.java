package com.mibetro.midrive.app.model;

/**
 * A third-party authorization of the account; only the count of the list is used.
 */
public class ThirdPartyAuth {
}
