package it.mice.voila.runtime.web.util;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

public class SessionUtil {

  
  /**
   * Rimuoove dalla sessione tutti gli attributi relativi ad oggetti Form e/o Filter.
   * @param session HttpSession 
   */
  public static void resetSession(HttpSession session) {
    // An already invalidated session throws IllegalStateException here.
    for (Enumeration<String> sessionElm = session.getAttributeNames(); sessionElm.hasMoreElements();) {
      String name = sessionElm.nextElement();
      // Case-sensitive suffix match: "userForm" is removed, while "formUser" and "userform" stay.
      if (name.endsWith("Form") || name.endsWith("Filter"))
        session.removeAttribute(name);
    }
  }
}
