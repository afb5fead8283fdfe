package it.mice.voila.runtime.validator;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.validation.groups.Default;

import org.springframework.core.annotation.AnnotationUtils;

public class ValidatorUtils {

    private static final String prefix = "label.";
    private static final String GROUPS = "value";

    /**
     * Codes go from most to least specific. For example, "form" and "persona.cognomeFilterTo" give
     * label.form.persona.cognomeFilterTo, label.persona.cognomeFilterTo, label.persona.cognome and
     * label.cognome.
     */
    public static String[] getCodes(String objectName, String field) {
        List<String> codes = new LinkedList<String>();
        //unknown case
        addCode(objectName + "." + field, codes);
        addCode(field, codes);
        String fixedField = field;
        //add fixed field
        if(field.contains("NullSafe") || field.contains("FilterFrom") ||field.contains("FilterTo")){
            fixedField = field.replaceAll("NullSafe", "");
            fixedField =   fixedField.replaceAll("FilterFrom", "");
            fixedField =   fixedField.replaceAll("FilterTo", "");
            addCode(fixedField, codes);
        }
        //code like anagrafica.residenza.persona.cognome
        int pos = fixedField.indexOf(".") +1;
        // indexOf returns -1 when no dot is left, so pos becomes 0 and the loop ends after the
        // last segment.
        while (pos>0){
            fixedField= fixedField.substring(pos);
            addCode(fixedField, codes);
            pos = fixedField.indexOf(".") +1;
        }
        return codes.toArray(new String[codes.size()]);
    }

    public static void addCode(String field, List<String> codes) {
        codes.add(prefix + field);
    }


    public static Set<Class<?>> buildGroupSet(Annotation annotation, Class<?> implicitGroup) {
        Set<Class<?>> groupSet = new HashSet<Class<?>>();
        Class<?>[] groups = (Class<?>[]) AnnotationUtils.getValue(annotation, GROUPS);
        // A missing or empty groups attribute counts as the Default group.
        groupSet.addAll(Arrays.asList(groups != null && groups.length > 0 ? groups : new Class<?>[] {Default.class}));
        // The implicit group is added only when Default is among the groups.
        if (implicitGroup != null && groupSet.contains(Default.class)) {
            groupSet.add(implicitGroup);
        }
        return groupSet;
    }
}
