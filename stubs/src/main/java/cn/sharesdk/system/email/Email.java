/*
 * Stand-in for the share and sign-in SDK's e-mail platform (cn.sharesdk.system.email.Email): own code, only its NAME.
 */
package cn.sharesdk.system.email;

public class Email {

	public static final String NAME = "Email";

	private Email() {
	}
}
