/*
 * Stand-in for the share and sign-in SDK's WeChat Moments platform (cn.sharesdk.wechat.moments.WechatMoments): own code, only its NAME.
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {

	public static final String NAME = "WechatMoments";

	private WechatMoments() {
	}
}
