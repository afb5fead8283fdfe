package it.mice.voila.runtime.entity;

/**
 * Indicatore grafico basato su un'icona Font Awesome: nome dell'icona (es. 'fa-ban'),
 * colore (classe css, es. 'error') e testo da mostrare accanto.
 */
public class AwesomeIndicatorBean {
	private String fontName;
	private String fontColor;
	private String text;

	/**
	 * Values are set only here and there are no setters, so an indicator never changes after it is
	 * built.
	 */
	public AwesomeIndicatorBean(String fontName, String fontColor, String text) {
		this.fontName = fontName;
		this.fontColor = fontColor;
		this.text = text;
	}

	public String getFontName() {
		return fontName;
	}

	public String getFontColor() {
		return fontColor;
	}

	public String getText() {
		return text;
	}
}
