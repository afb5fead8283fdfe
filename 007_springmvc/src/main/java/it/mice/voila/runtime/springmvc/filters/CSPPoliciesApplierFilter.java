package it.mice.voila.runtime.springmvc.filters;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.crypto.codec.Hex;

/**
 * This filter applies CSP policies to all the application content 
 * and adds additional protection headers against XSS and content type sniffing.
 * 
 * It reads the following filter init parameters in order to build the csp policies : 
 * APP_USE_WEBFONTS
 * APP_USE_AUDIOS_OR_VIDEOS 
 * INCLUDE_MOZILLA_CSP_DIRECTIVES 
 * APPLY_XSS_PROTECTION
 * APPLY_X_CONTENT_TYPE_OPTIONS_PROTECTION
 * ORIGIN_LOCATION_REF
 * 
 * In addition it publishes a per-request script nonce as the request attribute CSP_SCRIPT_NONCE.
 * 
 * An example of configuration:
 * 
		<filter>
		  <filter-name>CSPFilter</filter-name>
		  <filter-class>it.mice.voila.runtime.springmvc.filters.CSPPoliciesApplierFilter</filter-class>
		  <init-param>
		    <param-name>APP_USE_WEBFONTS</param-name>
		    <param-value>false</param-value>
		  </init-param>
		  <init-param>
		    <param-name>APP_USE_AUDIOS_OR_VIDEOS</param-name>
		    <param-value>false</param-value>
		  </init-param>
		  <init-param>
		    <param-name>INCLUDE_MOZILLA_CSP_DIRECTIVES</param-name>
		    <param-value>true</param-value>
		  </init-param>
		</filter>
		  <filter-mapping>
		  <filter-name>CSPFilter</filter-name>
		  <url-pattern>/lookup.xhtml</url-pattern>
		</filter-mapping>
		<filter-mapping>
		  <filter-name>CSPFilter</filter-name>
		  <url-pattern>/edit.xhtml</url-pattern>
		</filter-mapping>
		...
 */
public class CSPPoliciesApplierFilter implements Filter 
{
	
	/**
	 * If true the font-src directive is added, allowing fonts from the configured origins.
	 * 
	 * The default is false.
	 * Set it as filter init parameter.
	 */
	private boolean APP_USE_WEBFONTS = false;
	
	/**
	 * If true the media-src directive is added, allowing audios and videos from the configured origins (default is false).
	 * Set it as filter init parameter.
	 */
	private boolean APP_USE_AUDIOS_OR_VIDEOS = false;
	
	/**
	 * If is a true it will includes definitions and attributes only supported by Mozilla, otherwise not it.
	 * Set it as filter init parameter.
	 */
	private boolean INCLUDE_MOZILLA_CSP_DIRECTIVES = true;
	
	/**
	 * If is a true it will add the following XSS protection into the header: X-XSS-Protection = "1; mode=block".
	 * Set it as filter init parameter.
	 */
	private boolean APPLY_XSS_PROTECTION = true;
	
	/**
	 * If is a true it will add the following X-Content-Type-Options protection into the header: X-Content-Type-Options = nosniff.
	 * Set it as filter init parameter.
	 */
	private boolean APPLY_X_CONTENT_TYPE_OPTIONS_PROTECTION = true;
	
	/**
	 * The list of origins allowed by the source directives.
	 * The default is 'self' plus the Google hosts; it is kept when the init parameter is missing.
	 * Set it as filter init parameter.
	 */
	private String ORIGIN_LOCATION_REF = "'self' https://*.google.com https://*.googleapis.com http://*.googleapis.com https://*.gstatic.com http://*.gstatic.com";
	
	/**
	 * Set in init before any parameter is read; booleanParameter depends on it, so the assignment
	 * must stay first.
	 */
	private FilterConfig filterConfig = null;
	
	/**
	 * Filled once in init. Every name in it receives the same policy string in doFilter. A second
	 * init on the same instance would add the names again.
	 */
	private List<String> cspHeaders = new ArrayList<String>();
	/**
	 * Built once in init and only read per request. It stays null until init runs, so doFilter
	 * before init fails on the StringBuilder.
	 */
	private String policies = null;
	
	/**
	 * Created once in init and shared by all concurrent requests; SecureRandom is thread-safe.
	 */
	private SecureRandom prng = null;
	
	/** 
	 * default constructor. 
	 */
	public CSPPoliciesApplierFilter() {
		super();
	} 
	
	/**
	 * Destroy method for this filter.
	 */
	public void destroy() {
	}

	/**
	 * Reads a boolean init parameter, keeping the given default when it is absent.
	 */
	private boolean booleanParameter( String name, boolean defaultValue ) {
		String value = filterConfig.getInitParameter( name );
		return value != null ? Boolean.parseBoolean( value ) : defaultValue;
	}

	/**
	 * Init method for this filter
	 */
	public void init( FilterConfig fConfig ) {

		this.filterConfig = fConfig;
		
		// Boolean.parseBoolean returns false for null, so a missing parameter gives false here
		// instead of keeping the field value. Both fields default to false, so the outcome is the
		// same.
		this.APP_USE_WEBFONTS = Boolean.parseBoolean(filterConfig.getInitParameter( "APP_USE_WEBFONTS" ));
		this.APP_USE_AUDIOS_OR_VIDEOS = Boolean.parseBoolean(filterConfig.getInitParameter( "APP_USE_AUDIOS_OR_VIDEOS" ));
		// The current field value is the fallback, so an absent parameter keeps the declared
		// default of true.
		this.INCLUDE_MOZILLA_CSP_DIRECTIVES = booleanParameter( "INCLUDE_MOZILLA_CSP_DIRECTIVES", INCLUDE_MOZILLA_CSP_DIRECTIVES );
		
		this.APPLY_XSS_PROTECTION = booleanParameter( "APPLY_XSS_PROTECTION", APPLY_XSS_PROTECTION );
		
		this.APPLY_X_CONTENT_TYPE_OPTIONS_PROTECTION = booleanParameter( "APPLY_X_CONTENT_TYPE_OPTIONS_PROTECTION", APPLY_X_CONTENT_TYPE_OPTIONS_PROTECTION );
		
		// Any value present replaces the whole default list. It is pasted as it stands into every
		// source directive, so it must be space-separated CSP sources.
		this.ORIGIN_LOCATION_REF = filterConfig.getInitParameter("ORIGIN_LOCATION_REF") != null ? filterConfig.getInitParameter("ORIGIN_LOCATION_REF"): ORIGIN_LOCATION_REF;

		// random generator for the script nonces.
        try {
        	// If the algorithm is missing, init aborts with an unchecked exception and the filter
        	// never serves requests.
        	prng = SecureRandom.getInstance("SHA1PRNG");
        }
        catch ( NoSuchAlgorithmException e ) {
        	throw new RuntimeException(e);
        }
		
		// Standard name full support.
        cspHeaders.add("Content-Security-Policy");

		// Legacy prefixed headers.
        cspHeaders.add("X-Content-Security-Policy");
        cspHeaders.add("X-WebKit-CSP");
		
		// Directives appear in the header in the order they are added here.
		final List<String> cspPolicies = new ArrayList<String>();
		
		// general purpose.
		cspPolicies.add( "default-src 'none'" );
		
		// execution scripts (js).
		cspPolicies.add( "script-src "+ORIGIN_LOCATION_REF+" 'unsafe-inline' 'unsafe-eval'" );
		
		// When the flag is true, these two directives sit between script-src and object-src.
		if(INCLUDE_MOZILLA_CSP_DIRECTIVES) {
			
			// other useful options.
			cspPolicies.add( "options inline-script eval-script" );	
			
			// connected "only from this site" (it enforces the same origin policy) by AJAX, WebSockets or EventSource. 
			cspPolicies.add( "xhr-src 'self'" );
		}
		
		// plugin objects.
		cspPolicies.add( "object-src "+ORIGIN_LOCATION_REF );
		
		// css definitions.
		cspPolicies.add( "style-src "+ORIGIN_LOCATION_REF+" 'unsafe-inline'" );
		
		// embedded frames or iframes.
		cspPolicies.add( "frame-src "+ORIGIN_LOCATION_REF+" 'unsafe-inline'" );
		
		// data: also admits inline images encoded as data URIs.
		cspPolicies.add( "img-src "+ORIGIN_LOCATION_REF+" data:" );
		
		// form submission targets.
		cspPolicies.add( "form-action "+ORIGIN_LOCATION_REF );
		
		if(APP_USE_AUDIOS_OR_VIDEOS) {
			
			// audio/video. 
			cspPolicies.add( "media-src "+ORIGIN_LOCATION_REF );	
		}
		
		if(APP_USE_WEBFONTS) {
			
			// web fonts.
			cspPolicies.add( "font-src "+ORIGIN_LOCATION_REF+" data:" );	
		}
		
		cspPolicies.add( "connect-src "+ORIGIN_LOCATION_REF );
		
		cspPolicies.add( "plugin-types application/pdf application/x-shockwave-flash" );
		
		cspPolicies.add( "reflected-xss block" );
		
		// joins the directives separated by ';'.
		this.policies = cspPolicies.toString().replaceAll( "(\\[|\\])", "" ).replaceAll( ",", ";" ). trim();
	}
	
	/**
	 * doFilter method of the filter: sets the CSP headers, publishes a per-request script nonce
	 * and adds the optional X-XSS-Protection and X-Content-Type-Options headers.
	 */
	public void doFilter ( ServletRequest request, 
						   ServletResponse response, 
						   FilterChain fchain ) throws IOException, 
		  												   ServletException {

		// The casts assume an HTTP container; any other request type throws ClassCastException.
		HttpServletRequest httpRequest  = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// Deal with Content Security Policy definitions as response Header.
		// Frame requests are not detected, so the frame directives are never appended.
		boolean isFrame = false;
		// A new builder per request, so appended frame directives never change the shared policies
		// string.
		StringBuilder policiesBuffer = new StringBuilder(this.policies);
		
		if(isFrame) {

			policiesBuffer.append(";").append("frame-src 'self';sandbox");
			
			if(INCLUDE_MOZILLA_CSP_DIRECTIVES) {

				// Who can be the origins for our sub-frames.
				policiesBuffer.append(";").append("frame-ancestors 'self'");
			}
		}
		
		// script nonce: SHA-1 hex digest of a secure random number.
		String randomNum = new Integer(this.prng.nextInt()).toString();
        // A MessageDigest is created per request because instances are not thread-safe and the
        // filter serves concurrent requests.
        MessageDigest sha = null;
        
		try {
	        sha = MessageDigest.getInstance("SHA-1");
        }
        catch ( NoSuchAlgorithmException e ) {

        	// The request fails here, before any header is set or the chain continues.
        	throw new ServletException(e);
        }

        // nextInt may be negative, e.g. "-42". The digits and sign are hashed to 20 SHA-1 bytes,
        // which encode as 40 hex characters.
        byte[] digest = sha.digest(randomNum.getBytes());
        final String scriptNonce = new String(Hex.encode(digest));
        
        // publish "CSP_SCRIPT_NONCE" for use in the page.
        httpRequest.setAttribute("CSP_SCRIPT_NONCE", scriptNonce);
        
        for (final String header: this.cspHeaders) {
        
        	// setHeader replaces any value already set under the same name.
        	httpResponse.setHeader(header, policiesBuffer.toString());
        }
		
		// Deal with X-XSS-Protection definitions as response Header.
		if(this.APPLY_XSS_PROTECTION) {
			
			httpResponse.setHeader("X-XSS-Protection", "1; mode=block");
		}
		
		// Deal with X-Content-Type-Options protection as response Header.
		if(this.APPLY_X_CONTENT_TYPE_OPTIONS_PROTECTION) {
			
			// This header turns off content type sniffing in the browser
			// (take the servers word for the content type).
			
			httpResponse.setHeader("X-Content-Type-Options", "nosniff");
		}
				
		// You are finished with adding the header and can continue chain processing.
		fchain.doFilter( request, 
						 response );
	}
}
