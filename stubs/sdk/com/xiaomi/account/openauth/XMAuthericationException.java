/*
 * Stand-in for Xiaomi's OAuth SDK (com.xiaomi.account.openauth): an authorization failure.
 */
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {
}
