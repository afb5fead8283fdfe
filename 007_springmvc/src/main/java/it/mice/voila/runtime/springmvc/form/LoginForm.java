/*
 * Holds what the login page posts: username and password under j_username and j_password, a new
 * password typed twice, a flag asking for a password change, and the disableJavascript value as
 * text. Nothing here compares the two new passwords or checks any value.
 */
package it.mice.voila.runtime.springmvc.form;

/**
 * Form della pagina di login e di cambio password.
 */
public class LoginForm extends JfFormBean {

	private static final long serialVersionUID = 5209281754393071823L;

	private String j_username;
	private String j_password;
	private String newPassword;
	private String newPassword2;
	private boolean changePassword;
	/**
	 * Kept as a String, so whatever text the page sends is stored as given.
	 */
	private String disableJavascript;

	public String getJ_username() {
		return j_username;
	}

	public void setJ_username(String j_username) {
		this.j_username = j_username;
	}

	public String getJ_password() {
		return j_password;
	}

	public void setJ_password(String j_password) {
		this.j_password = j_password;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getNewPassword2() {
		return newPassword2;
	}

	public void setNewPassword2(String newPassword2) {
		this.newPassword2 = newPassword2;
	}

	public boolean isChangePassword() {
		return changePassword;
	}

	public void setChangePassword(boolean changePassword) {
		this.changePassword = changePassword;
	}

	public String getDisableJavascript() {
		return disableJavascript;
	}

	public void setDisableJavascript(String disableJavascript) {
		this.disableJavascript = disableJavascript;
	}
}
