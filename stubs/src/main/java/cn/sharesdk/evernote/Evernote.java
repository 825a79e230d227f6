/*
 * Stand-in for the share and sign-in SDK's Evernote platform (cn.sharesdk.evernote.Evernote): own code, only its NAME.
 */
package cn.sharesdk.evernote;

public class Evernote {

	public static final String NAME = "Evernote";

	private Evernote() {
	}
}
