package it.mice.voila.runtime.util;

public class GlobalConstants {

	/**
	 * Costante stringa in cui viene definito il valore da assegnare come default di un campo data vuoto in input.
	 */
	public static final String DATE_FIELD_DEFAULT_VALUE = "__/__/____";
	
	public static final String ROW_ID_FIELD_DELIMITER = "|";
	public static final String ROW_ID_FIELD_NEW_DELIMITER = "|_|";
	
	//GESTIONE NUMERI
	public static final String GLOBAL_NUMBER_GROUP_SEPARATOR = "label.format.groupSeparator";
	//Separatore decimale globale, valore: . OPPURE ,
	public static final String GLOBAL_NUMBER_DECIMAL_SEPARATOR = "label.format.decimalSeparator";


}
