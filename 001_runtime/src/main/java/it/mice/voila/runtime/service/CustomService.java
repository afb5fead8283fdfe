package it.mice.voila.runtime.service;

import org.springframework.transaction.annotation.Transactional;

/**
 * Interface for custom service.
 * <br><br>
 * The name Custom refers to not entity service. The difference between
 * an entity service (kind of service which handles the standard crud 
 * communication with the database) and a custom service (kind of service
 * which not handle data and not has an EntityDao as dependency) is that
 * a custom service may handle not related with a specific data object bussiness logic.
 *
 */
@Transactional
public interface CustomService {

}
