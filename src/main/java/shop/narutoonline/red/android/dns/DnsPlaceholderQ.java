/*
 * Declares an empty final class with no fields or methods.
 */
package shop.narutoonline.red.android.dns;

public final class DnsPlaceholderQ {}
