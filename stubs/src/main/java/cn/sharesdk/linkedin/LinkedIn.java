/*
 * Stand-in for the share and sign-in SDK's LinkedIn platform (cn.sharesdk.linkedin.LinkedIn): own code, only its NAME.
 */
package cn.sharesdk.linkedin;

public class LinkedIn {

	public static final String NAME = "LinkedIn";

	private LinkedIn() {
	}
}
