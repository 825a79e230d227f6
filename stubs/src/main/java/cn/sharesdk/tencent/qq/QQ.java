/*
 * Stand-in for the share and sign-in SDK's QQ platform (cn.sharesdk.tencent.qq.QQ): own code, only its NAME.
 */
package cn.sharesdk.tencent.qq;

public class QQ {

	public static final String NAME = "QQ";

	private QQ() {
	}
}
