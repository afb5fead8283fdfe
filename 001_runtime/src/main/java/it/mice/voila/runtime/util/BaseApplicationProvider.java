/*
 * Serves as an abstract base for Spring beans that need the bean factory that owns them. It also
 * offers a static helper that writes a multi-line text banner to the log. The class declares
 * BeanFactoryAware but leaves setBeanFactory to subclasses, so each concrete provider decides how
 * to keep the factory. The banner method is static and needs no instance, so it can run before any
 * bean exists. It only writes through the class-level logger.
 */
package it.mice.voila.runtime.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Abstract because setBeanFactory from BeanFactoryAware is not defined here; Spring calls that
 * method on a concrete subclass while the bean is being initialized.
 */
public abstract class BaseApplicationProvider implements BeanFactoryAware
{
	/**
	 * A single static logger under this class's category serves every subclass, so banner entries
	 * never carry a subclass's name.
	 */
	private static Log logger = LogFactory.getLog(BaseApplicationProvider.class);
		
	/**
     * Stampa informazioni relative al logo del software da indirizzare verso il log.
     */
    public static void logVoilaLogo()
    {
    	// Each row is a separate info call, in top-to-bottom order. If INFO is off for this
    	// category nothing appears. No lock is held, so entries from other threads may land
    	// between rows.
    	logger.info("                                                                     ``             ");
    	logger.info("                                              .`     .....````   ##:.`:,            ");
    	logger.info("                                            @'``+@   ' ````..@   `@:   @            ");
    	logger.info("`:+#@@@@+;#   `.```````;                   @      @  +       @   .@@;   @           ");
    	logger.info(" '        @   ;        @:                 :       ,` #       @    `@@'  `'          ");
    	logger.info(":@        @   #        @                  +        : @       @      @@+  +          ");
    	logger.info(" @.       :   @       .@                  ;       ,. @       @       @@@@@`         ");
    	logger.info(" @@        ;  @       @+                  +@      @: @       @        @@@@,         ");
    	logger.info("  @        @  #       @                   .@@'``+@@  @       @         .            ");
    	logger.info("  @#       @  ;      `@      ,'++:         @@@@@@@#  @       @       `'#@@#'.       ");
    	logger.info("  ,@       + ``      ##   ,@'     :@+       ;@@@@+': @       @     @#`      `+@.    ");
    	logger.info("   @:      `.:       @`  @.          @,   @#';,`   : @       @   `@            :@   ");
    	logger.info("   +@       ##       @  @             ;+  '        ; @       @   #              `@  ");
    	logger.info("    @`      @@      +@ @               :: #        : #       @  @      ,:        +  ");
    	logger.info("    @@      @@      @.@                 @ ;.       : #       @  :     @@@@        + ");
    	logger.info("    `@      :#      @ #       ;+'        :,:       , '       @ :      @@@@        @ ");
    	logger.info("     @+      ;     '@.`     ,@@@@@+      @`+       , ;       @ ,@@@@@@@@#         @ ");
    	logger.info("     ;@      .     @,:      @@@@@@@      @ @      `, :`      @ ;@@@#.             @ ");
    	logger.info("      @,           @ ,      @.    @`     @ @      `, ..      @  ;;                @ ");
    	logger.info("      #@          :@ :,     @     @      @ @      `. `,      @  +      @@@+       @ ");
    	logger.info("       @          @; ,@      #@#@@      ,@ @      `.  ;      @ #      @@@@@.      @ ");
    	logger.info("       @@         @   @`                @+ @      .`  '      @ @      @#.:@`      @ ");
    	logger.info("       .@        ,@   @@               @@  #      .`  +      @ @       +@@.       @ ");
    	logger.info("        @;       @'   `@@`            @@@  '.     .`  #      @ @                  @ ");
    	logger.info("        +@       @     +@@@         '@@@   ,;     ,`  @      @ @@`         @      @ ");
    	logger.info("         @`  `,:'@      ;@@@@#:,:+@@@@@    `#;''+##   @';;:,.@ ,@@@#:`` .+@@ .;#@@@ ");
    	logger.info("         @@@@@@@@#        @@@@@@@@@@@:      @@@@@@@   @@@@@@@@  +@@@@@@@@@@@@@@@@@@ ");
    	logger.info("         `@@@@@@@`          +@@@@@@.        @@@@@@@   @@@@@@@@    +@@@@@@@,'@@@@@', ");
    	// The empty entry separates the banner from the log output that follows.
    	logger.info("");
    }
    
  
}
