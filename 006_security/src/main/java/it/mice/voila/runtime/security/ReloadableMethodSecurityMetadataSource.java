package it.mice.voila.runtime.security;

/**
 * Categoria di log della mappa di sicurezza ricaricabile
 * (AbstractFilterSecurityInterceptorPostProcessor, FilterChainProxyPostProcessor).
 */
public class ReloadableMethodSecurityMetadataSource {
}
