package it.mice.voila.runtime.util;

/**
 * Utilizzato per segnalare un messaggio da visualizzare all'utente collegato, associato a un campo.
 *
 */
public class UserFieldMessage extends UserMessage {

	private static final long serialVersionUID = -4769151668326993215L;

	/**
	 * Dichiarazione default del costruttore privilegiato per la creazione del messaggio relativo all'utente.
	 *
	 * @param msgKey Chiave esterna ResourceBundle
	 * @param fieldPath path assoluto del campo sulla pagina o del suo oggetto (es 'unitaDoc.searchResult')
	 * @param args Lista argomenti passati al messaggio ResourceBundle (mapping con {0},{1}...)
	 */
	public UserFieldMessage(String msgKey, String fieldPath, Object ... args) {
		// fieldPath is set only after UserMessage's constructor returns, so it is still unset
		// while that constructor runs.
		super(msgKey, args);
		setFieldPath(fieldPath);
	}
}
