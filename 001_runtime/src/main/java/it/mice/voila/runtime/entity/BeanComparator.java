package it.mice.voila.runtime.entity;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * <p>
 * Title: BeanComparator</p>
 * <p>
 * Description: Java bean comparator, for comparing two beans on the basis of one or more of their
 * fields, irrespectively of their class. The comparison is performed on the basis of the result of the
 * compareTo() method invoked on the field, which must be Comparable objects.</p>
 * <p>
 * Note that in order to inverse the sort on any of the specified properties, one may append the
 * greater-than (>) symbol to the field name whose ordering has to be inverted.</p>
 */
public class BeanComparator implements Comparator<Object> {
    // internal property list.
    private ArrayList<String> propertyList;

    /**
     * Creates a Bean comparator having as field to operate the comparison the specified property.
     *
     * @param property a Java bean field
     */
    public BeanComparator(String property) {
        // The list is sized for exactly the one property given.
        propertyList = new ArrayList<String>(1);
        propertyList.add(property);
    }

    /**
     * Creates a Bean comparator having as fields to operate the comparison the specified properties.
     *
     * @param propertyList an array of Java bean fields
     */
    public BeanComparator(String[] propertyList) {
        this.propertyList = new ArrayList<String>();

        for (int i = 0; i < propertyList.length; i++)
            this.propertyList.add(propertyList[i]);
    }

    /**
     * Creates a Bean comparator having as fields to operate the comparison the specified properties.
     *
     * @param propertyList a list of Java bean fields
     */
    public BeanComparator(ArrayList<String> propertyList) {
        // The list is kept by reference, so later changes to it change how this comparator sorts.
        this.propertyList = propertyList;
    }

    /**
     * Compares the specified beans execution the fields specified in the property list associated to the current Bean
     * Comparator instance.
     *
     * @param o1 a bean object
     * @param o2 a bean object
     * @return an integer being &lt; 0 if the first object is less than the second, 0 if the two
     *         objects are equal, and an integer greater than 0 if the first object if greater than
     *         the second.
     * @throws RuntimeException if the property list associated to the current Bean Comparator instance is null or of zero length.
     */
    @SuppressWarnings("unchecked")
    public int compare(Object o1, Object o2) throws RuntimeException {
        // check the integrity of this Bean Comparator object
        if (propertyList == null)
            throw new NullPointerException("Null property list provided which prevents BeanSorter sort");
        // An empty list is rejected here, when comparing, not when the comparator is built.
        if (propertyList.size() == 0)
            throw new RuntimeException("Zero lenght property list provided which prevents BeanSorter sort");

        return doComparation(o1, o2);
    }

    @SuppressWarnings("unchecked")
    private int doComparation(Object o1, Object o2) {
        String property = null;
        Object p1 = null;
        Object p2 = null;
        boolean sortAscending = true;

        // call the specified method on the 2 objects, given in input in the same order

        int result = 0;
        // Properties are tried in order, and each later one only breaks ties left by the earlier
        // ones. For example, {"lastName", "age>"} sorts by lastName and then by age descending.
        Iterator i = propertyList.iterator();

        // The loop stops at the first non-zero result, so doCompCalculation is always entered with
        // result 0.
        while (i.hasNext() && result == 0) {
            property = (String) i.next();

            try {
                p1 = null;
                p2 = null;
                // Each property carries its own direction, so the previous property's suffix must
                // not carry over.
                sortAscending = true; // reset default sort order

                // An empty property name makes charAt throw StringIndexOutOfBoundsException.
                char lastChar = property.charAt(property.length() - 1);

                // A trailing '>' is stripped and reverses the order. For example, "age>" reads
                // property "age" in descending order.
                if (lastChar == '>') {
                    sortAscending = false;
                    property = property.substring(0, property.length() - 1);
                }
                // A trailing '<' is stripped and keeps the ascending default.
                if (lastChar == '<') {
                    sortAscending = true;
                    property = property.substring(0, property.length() - 1);
                }
                // PropertyUtils.getProperty also accepts nested paths such as "address.city".
                p1 = PropertyUtils.getProperty(o1, property);
                p2 = PropertyUtils.getProperty(o2, property);

                // Two nulls count as equal, so the next property decides.
                if (p1 == null && p2 == null)
                    continue;

                // Trying to call the compareTo() method of the objects returned by the getSomething()
                // processing the result as follows:
                //   o Negative integer meaning primitive p1 is less than p2
                //   o Zero meaning p1 equals p2
                //   o Positive integer meaning p1 is greater than p2
                result = doCompCalculation(result, property, p1, p2, sortAscending);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("IllegalAccessException thrown while trying to fetch property \""
                        + property + "\" during sort");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("InvocationTargetException thrown while trying to fetch property \""
                        + property + "\" during sort");
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("NoSuchMethodException thrown while trying to fetch property \""
                        + property + "\" during sort");
            }
        }

        return result;
    }

    private int doCompCalculation(int result, String property, Object p1, Object p2, boolean sortAscending) {
        // A null value sorts first when ascending and last when descending.
        if (p1 == null) {
            if (sortAscending) {
                result = -1;
            } else {
                result = 1;
            }
        }

        if (p2 == null) {
            if (sortAscending) {
                result = 1;
            } else {
                result = -1;
            }
        }

        if (result == 0) {

            // Both values must be Comparable, and compareTo may still throw ClassCastException if
            // their types differ.
            if (!(p1 instanceof Comparable) || !(p2 instanceof Comparable)) {
                throw new RuntimeException("Object returned by property \"" + property
                        + "\" is not a Comparable object");
            }
            Comparable c1 = (Comparable) p1;
            Comparable c2 = (Comparable) p2;

            if (sortAscending) {
                result = c1.compareTo(c2);
            } else {
                // Swapping the operands reverses the order without negating the result, so a
                // result of Integer.MIN_VALUE cannot overflow.
                result = c2.compareTo(c1);
            }
        }

        return result;
    }
}
