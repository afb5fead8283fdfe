package it.mice.voila.runtime.springmvc.flashmap;

import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.util.UserMessages;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Allows sharing of attributes between two consecutive HTTP requests. In
 * essence it is an utility layer for 'flash' attributes.
 * 
 * The attributes are kept in a request attribute and can be stored into the
 * session with recycleIntoSession.
 * 
 * Well-known usages are - redirect command - UserMessage ('flash message')
 * 
 */
public final class FlashMap {


    //~ Static fields/initializers ---------------------------------------------

    /**
     * flashMap attribute key name; used to store flashMap in request and session.
     */
    public static final String FLASH_MAP_ATTRIBUTE = FlashMap.class.getName();

    /**
     * flash-messages key; used for the UserMessages collection bean.
     */
    public static final String MESSAGE_KEY = "message";


    //~ Methods ----------------------------------------------------------------

    /**
     * returns all flash attributes
     *
     * @return a Map of all attributes.
     */
    public static Map<String, Object> getCurrent() {
        // Requires a current request from SpringMvcUtil. The map lives only as long as that
        // request unless recycleIntoSession stores it.
        HttpServletRequest v_request = SpringMvcUtil.getRequest();
        Map<String, Object> v_result =
            (Map<String, Object>) v_request.getAttribute(FLASH_MAP_ATTRIBUTE);


        // The first call in a request stores the new map, so every later put and get in the same
        // request shares it.
        if (v_result == null) {
            v_result = new HashMap<String, Object>();
            v_request.setAttribute(FLASH_MAP_ATTRIBUTE, v_result);
        }

        return v_result;
    }


    //~ Constructors -----------------------------------------------------------

    private FlashMap(  ) {
    }


    //~ Methods ----------------------------------------------------------------

    /**
     * sets a single flash attribute
     *
     * @param key one key to add/modify
     * @param value the new value
     */
    public static void put(
        String key,
        Object     value
    ) {
        getCurrent().put(key, value);
    }


    /**
     * retrieves an attribute value
     *
     * @param key one key to lookup
     *
     * @return the attribute object
     */
    public static Object get(
        String key
    ) {
        return getCurrent().get(key);
    }


    /**
     * returns messages collections - convenient method
     *
     * @return the lazy-initialized message collection
     */
    public static UserMessages getMessages(  ) {
        Map<String, Object> v_flashMap = getCurrent();
        UserMessages        v_result = (UserMessages) v_flashMap.get(MESSAGE_KEY);


        if (v_result == null) {
            v_result = new UserMessages();
            v_flashMap.put(MESSAGE_KEY, v_result);
            // Also exposed under the plain "message" request attribute, but only when the
            // collection is first created in this request.
            SpringMvcUtil.getRequest().setAttribute(MESSAGE_KEY, v_result);
        }

        return v_result;
    }


    /**
     * store all request scoped flash-model attributes into the session.
     */
    public static void recycleIntoSession(  ) {
        // Stores the map from getCurrent, creating an empty one if the request has none yet.
        SpringMvcUtil.getSession().setAttribute(FLASH_MAP_ATTRIBUTE, getCurrent());
    }
}
