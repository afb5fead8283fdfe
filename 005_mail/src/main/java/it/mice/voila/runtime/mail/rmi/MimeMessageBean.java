package it.mice.voila.runtime.mail.rmi;

import java.io.Serializable;

/**
 * Messaggio MIME gia' composto, in byte, da inviare tramite MailService.
 */
public class MimeMessageBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The array is stored and returned as given, not copied, so later changes by the caller show
	 * through.
	 */
	private byte[] mimeMessage;

	public MimeMessageBean(byte[] mimeMessage) {
		this.mimeMessage = mimeMessage;
	}

	public byte[] getMimeMessage() {
		return mimeMessage;
	}

}
