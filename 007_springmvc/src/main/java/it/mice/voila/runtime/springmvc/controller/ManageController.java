/*
 * Shared base for entity management controllers built on DefaultFormController. It supplies URL
 * fragments and message keys to subclasses and turns the form's page status into a redirect. It
 * sizes search pages by the export row cap when a list export is requested. It writes or deletes
 * icon and banner image files in an optional images folder, streams a Blob to the response as an
 * attachment while tolerating client aborts, and looks up a property in a pojomatic Differences
 * result.
 */
package it.mice.voila.runtime.springmvc.controller;

import it.mice.voila.runtime.entity.Entity;
import it.mice.voila.runtime.entity.EntityGeneric;
import it.mice.voila.runtime.exception.RuntimeBusinessException;
import it.mice.voila.runtime.springmvc.bean.PageStatus;
import it.mice.voila.runtime.springmvc.form.JfFormBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.sql.Blob;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pojomatic.diff.Difference;
import org.pojomatic.diff.Differences;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

public class ManageController<F extends JfFormBean> extends DefaultFormController<F> {
	private static Log logger = LogFactory.getLog(ManageController.class);
	
	/**
	 * Path fragments for subclass mappings, where the braces are URI template variables, so
	 * METHOD_PRINT_ID_FORMAT is print/{id}/{format} and METHOD_EXECUTE_ID_FORMID is
	 * execute/{id}/{formId}.
	 */
	protected static final String METHOD_ID_PARAM = "{id}";
	protected static final String METHOD_CLONE = "clone/";
	protected static final String METHOD_CLONE_ID = METHOD_CLONE + "{id}";
	protected static final String METHOD_PRINT = "print/";
	protected static final String METHOD_PRINT_FORMAT = METHOD_PRINT + "{format}";
	protected static final String METHOD_PRINT_ID_FORMAT = METHOD_PRINT + METHOD_ID_PARAM + "/{format}";
	protected static final String METHOD_DELETE = "delete";
	protected static final String METHOD_DELETE_ID = METHOD_DELETE + "/" + METHOD_ID_PARAM;
	protected static final String METHOD_SAVE_NEW_ELEMENT = "saveNewElement";
	protected static final String METHOD_SAVE_ELEMENT = "saveElement";
	protected static final String METHOD_EDIT = "edit/";
	protected static final String METHOD_EDIT_ID =  METHOD_EDIT + METHOD_ID_PARAM;
	protected static final String METHOD_VIEW = "view/";
	protected static final String METHOD_VIEW_ID =  METHOD_VIEW + METHOD_ID_PARAM;
	protected static final String METHOD_NEW = "new";
	
	protected static final String METHOD_SEARCH = "search";
	protected static final String METHOD_INIT = "init";
	protected static final String METHOD_NEXT_PAGE = "nextPage";
	protected static final String METHOD_PREV_PAGE = "prevPage";
	
	protected static final String METHOD_DOWNLOAD = "download/";
	protected static final String METHOD_DOWNLOAD_ID=  METHOD_DOWNLOAD + METHOD_ID_PARAM;
	protected static final String METHOD_EXECUTE = "execute/";
	protected static final String METHOD_EXECUTE_ID_FORMID = METHOD_EXECUTE + METHOD_ID_PARAM + "/{formId}";
	
	protected static final String SPECIAL_END_FLOW = "special.endFlow";
	protected static final String MESSAGE_GENERIC_NOT_FOUND = "message.genericNotFound";
	protected static final String MESSAGE_GENERIC_DELETED = "message.genericDeleted";
	protected static final String MESSAGE_GENERIC_INSERT = "message.genericInsert";
	protected static final String MESSAGE_GENERIC_UPDATE = "message.genericUpdate";
	

	/**
	 * Optional: with no such bean the field stays null and manageStandardImages skips all image
	 * work.
	 */
	@Autowired(required=false)
	private Resource imagesFolderBean;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected int getSearchResultFirstResult(JfFormBean form, String displayTagTableName) {
		// When an export is requested the page size is the export row cap, so the first-row offset
		// is computed for that size, not for the screen page size.
		int pageSize = getSearchResultPageSize(form, displayTagTableName);
		return getFirstResult(pageSize, displayTagTableName);
	}

	@SuppressWarnings("rawtypes")
	protected int getSearchResultPageSize(JfFormBean form, String displayTagTableName) {
		return isExportListRequested() ? form.getListExportMaxRows(): form.getSearchResultPageSize();
	}
	
	protected String viewOrEdit(F myForm) {
		if (myForm.getPageStatus().isReadOnly())
			return "view";
		else
			return "edit";
	}
	
	
	/**
	 * Maps the page status to the matching URL, e.g. EDIT_PAGE_STATUS with key 42 gives
	 * redirectTo("edit/42") and DELETE_PAGE_STATUS gives delete/42, while NEW ignores the key. Any
	 * other status is logged and yields null, which callers must handle.
	 */
	protected String buildRedirect(F form, String objectKey) {
		if (form.getPageStatus().equals(PageStatus.READ_PAGE_STATUS)) {
			return redirectTo(METHOD_VIEW + objectKey);
		} else if (form.getPageStatus().equals(PageStatus.EDIT_PAGE_STATUS)) {
			return redirectTo(METHOD_EDIT + objectKey);
		} else if (form.getPageStatus().equals(PageStatus.DELETE_PAGE_STATUS)) {
			return redirectTo(METHOD_DELETE + "/" + objectKey);
		} else if (form.getPageStatus().equals(PageStatus.NEW_PAGE_STATUS)) {
			return redirectTo(METHOD_NEW);
		}
		
		logger.warn("Invalid page status: " + form.getPageStatus() + " given to the buildRedirect method. Returning null...");
		return null;
	}	
	
	
	/**
	 * Marks the list element equal to entity, not entity itself. The collection must be a List
	 * holding an equal element, otherwise the cast fails or indexOf returns -1 and get throws.
	 */
	protected void setEntityToChecked(Entity entity, Collection<? extends Entity> entityList) {
		@SuppressWarnings("unchecked")
		List<Entity> existingEntityAsList = (List<Entity>) entityList;
		Entity existingEntity = existingEntityAsList.get(existingEntityAsList.indexOf(entity));
		existingEntity.setChecked(true);
	}
	
	
	// Salva o cancella le immagini standard (icona e banner) solo se e' configurata la cartella delle immagini.
    protected void manageStandardImages(JfFormBean form, EntityGeneric entity) {
		if (imagesFolderBean != null) {
			manageStandardImage(form.getIconImage(), entity, "icon", form.isIconImageDeleteFlag());
			manageStandardImage(form.getBannerImage(), entity, "banner", form.isBannerImageDeleteFlag());
		}
    }
	
    /**
     * Needs imagesFolderBean set, which manageStandardImages checks. The file name comes from
     * entity.getImageName(fieldName). A non-empty upload overwrites the file. A missing or
     * zero-size upload deletes it only when deleteIfEmpty is true, otherwise the old image stays.
     * IO failures are rethrown unchecked.
     */
    protected void manageStandardImage(MultipartFile image, EntityGeneric entity, String fieldName, boolean deleteIfEmpty) {
    	try{
	    	File imageFile = new File(imagesFolderBean.getFile(),
	    					entity.getImageName(fieldName));
			if (image!=null && image.getSize()>0) {
				try (InputStream imageIn = image.getInputStream(); OutputStream imageOut = new FileOutputStream(imageFile)) {
					IOUtils.copy(imageIn, imageOut);
				}
			} else {
				if (deleteIfEmpty)
					FileUtils.deleteQuietly(imageFile);
			}
    	} catch(IOException e){
    		throw new RuntimeException(e);
		}
    }
    
	/**
	 * Checks the exception and its direct cause only, so a SocketException nested deeper is not
	 * recognised.
	 */
	protected boolean isSocketException(Exception e) {
		return e instanceof SocketException || e.getCause() instanceof SocketException;
	}
	
    protected void finalizeDownloadToResponse(Blob content, String fileName, String mimeType, HttpServletResponse response) {
        // reset drops any status, headers and buffered body set earlier, so only the attachment
        // headers below reach the client; it fails if the response is already committed.
        response.reset();
        response.setContentType(mimeType);
        response.setHeader("Content-disposition","attachment; filename=\"" + fileName + "\"");
        try (InputStream contentIn = content.getBinaryStream()) {
            OutputStream sos = response.getOutputStream();
            IOUtils.copy(contentIn, sos);
        } catch(Exception e) {
        	// Il client ha abbandonato il download.
			if (!isSocketException(e)) {
				// Other failures, including a SQLException from the Blob, are wrapped, while
				// socket errors only log a warning and the method returns normally.
				throw new RuntimeBusinessException(e);
			}
			
			logger.warn("Il client ha abbandonato il download di un allegato.");
        } 
    }


    /**
     * Linear scan comparing names exactly and case-sensitively: true on the first match, false for
     * an empty set.
     */
    protected boolean hasDifference(Differences differences, String propertyName) {
    	for (Difference diff : differences.differences()) {
    		if (diff.propertyName().equals(propertyName)) return true;
    	}
    	
    	return false;
    }
    
    
}
