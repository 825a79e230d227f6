/*
 * Stand-in for the share and sign-in SDK's Youdao note platform (cn.sharesdk.youdao.YouDao): own code, only its NAME.
 */
package cn.sharesdk.youdao;

public class YouDao {

	public static final String NAME = "YouDao";

	private YouDao() {
	}
}
