/*
 * Defines integer request codes for payment messages, each offset from a base of zero.
 */
package com.dorvalor.rocket.alipay;

public final class AlixId {
	
	
	public static final int BASE_ID = 0;

	public static final int RQF_PAY = BASE_ID + 1;				//	平台认证支付

	public static final int RQF_INSTALL_CHECK = BASE_ID + 2;	//	安装监测
}
