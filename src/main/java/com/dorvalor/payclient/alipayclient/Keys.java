/*
 * Holds four public string constants and no behavior; the class is final.
 */
package com.dorvalor.payclient.alipayclient;

public final class Keys
{
	public static final String PARTNER = "YOUR_PARTNER_ID";
	public static final String SELLER = "YOUR_SELLER_ID";
	public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";
	public static final String PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCSMfmod58zgWfl0Sl9Q2AvW8qA0ipfnygUtQ8PjVZ1fq1uBaMEVyFXYx+VVekDnviS6eNlN570zXJGQXE6YbCbLhKMPo4+T3JAZffONik6ZeA82/j47Hjt+89SeUDD4cFd1bH9zhdprUHd1gsnxnsh8jUZJplcL8R4hTmdGdWCIQIDAQAB";
}
