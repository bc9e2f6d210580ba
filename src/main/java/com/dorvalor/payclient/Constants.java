/*
 * Shared constants: payment channel names and numeric channel ids, the CP id and key, a receiver
 * permission name, and recharge status codes (0 failed, 1 succeeded, 2 in progress).
 */
package com.dorvalor.payclient;

/**
 * 常量
 */
public class Constants {
	
	public static final int VERSION_CODE = 1;
	public static final String ALIPAY_NAME = "ALIPAY";
	public static final String YEEPAY_NAME = "YEEPAY";
	public static final int CPID = 3;
	public static final String CPKEY = "YOUR_CP_KEY";
	
	public static final String SMSPAY_NAME = "SMSPAY";
	
	public static final int CHANNEL_ALIPAY_CLIENT = 1;//安全支付客户端
	public static final int CHANNEL_YEE_PAY = 2;//易宝支付
	public static final int SMS_PAY = 3;
	
	public static final String RECEIVER_PERMISSION =  "com.dorvalor.android.payclient.receiver";
	    
    //充值状态码
	public static final int RECHARGE_FAIL_CODE = 0x0;//充值失败
	public static final int RECHARGE_SUCCESS_CODE = 0x1;//充值成功
	public static final int RECHARGE_ING_CODE = 0x2;//充值中
}
