/*
 * Declares the same five constants as PartnerConfig, in a different order, and with the same
 * values.
 */
package com.dorvalor.rocket.alipay;


public class PartnerConfig_bak {
	
	//合作商户ID
	public static final String PARTNER = "YOUR_PARTNER_ID";
	
	//商户（RSA）私钥
	public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";


    //支付宝（RSA）公钥
    public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCSMfmod58zgWfl0Sl9Q2AvW8qA0ipfnygUtQ8PjVZ1fq1uBaMEVyFXYx+VVekDnviS6eNlN570zXJGQXE6YbCbLhKMPo4+T3JAZffONik6ZeA82/j47Hjt+89SeUDD4cFd1bH9zhdprUHd1gsnxnsh8jUZJplcL8R4hTmdGdWCIQIDAQAB";
	
	//卖家ID
	public static final String SELLER = "YOUR_SELLER_ID";

	/**
	 * Same plugin file name as in PartnerConfig.
	 */
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";
}
