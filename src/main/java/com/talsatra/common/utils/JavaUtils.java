package com.talsatra.common.utils;

import android.os.Build;

import androidx.core.util.Predicate;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Static helpers only. The private constructor below keeps the class from being instantiated.
 */
public class JavaUtils {

    private static final String TAG = "JavaUtils";

    private JavaUtils() {
    }

    /**
     * Compares two objects both for reference equality and then, if necessary, object equality
     * <code>(value1 == value2 || value1.equals(value2)</code>.
     *
     * @param value1 one of the values, possibly <code>null</code>
     * @param value2 one of the values, possibly <code>null</code>
     * @return <code>true</code> if <code>(value1 == value2 || value1.equals(value2)</code> (so
     * if the both are <code>null</code>, otherwise if neither are <code>null</code> and if
     * they are for the same instance or are equal based on their {@link Object#equals(Object)}
     * implementation), <code>false</code> if one of them is <code>null</code> or if
     * <code>!value1.equals(value2)</code>.
     */
    public static boolean equals(final Object value1, final Object value2) {
        if (value1 == value2) {
            return true;
        }

        if (value1 == null || value2 == null) {
            return false;
        }

        return value1.equals(value2);
    }

    /**
     * Linear intersection of two sorted lists.
     * <p>
     * Duplicates are removed and the ordering of the elements in the first list is kept.
     */
    public static List<Integer> intersectSortedLists(final List<Integer> list1,
                                                     final List<Integer> list2) {
        // Both lists must be sorted ascending, or matches are skipped. Null elements throw when
        // unboxed for comparison. Example: [1, 2, 2, 3] and [2, 2, 3, 4] give [2, 3].
        final int list1Size = list1.size();
        final int list2Size = list2.size();
        final List<Integer> intersection = new ArrayList<>(Math.min(list1Size, list2Size));
        int i = 0;
        int j = 0;
        // k is always the size of the intersection, so k - 1 is the last value added.
        int k = 0;
        while (i < list1Size && j < list2Size) {
            final Integer list1Value = list1.get(i);
            final Integer list2Value = list2.get(j);
            if (list1Value < list2Value) {
                i++;
            } else if (list1Value > list2Value) {
                j++;
            } else {
                // This uses equals rather than == because boxed Integers outside the small-value
                // cache are separate instances. Comparing with the last added value is enough to
                // drop duplicates, since equal values arrive next to each other in sorted input.
                if (k == 0 || !equals(list1Value, intersection.get(k - 1))) {
                    intersection.add(k++, list1Value);
                }
                i++;
                j++;
            }
        }

        return intersection;
    }

    /**
     * @see #intersectSortedLists(List, List)
     */
    public static <T> List<T> intersectSortedLists(final List<T> list1,
                                                   final List<T> list2,
                                                   final Comparator<T> comparator) {
        final int list1Size = list1.size();
        final int list2Size = list2.size();
        final List<T> intersection = new ArrayList<>(Math.min(list1Size, list2Size));
        int i = 0;
        int j = 0;
        int k = 0;
        // Both lists must be sorted by the same comparator, which may be called twice per step.
        while (i < list1Size && j < list2Size) {
            final T item1 = list1.get(i);
            final T item2 = list2.get(j);
            if (comparator.compare(item1, item2) < 0) {
                i++;
            } else if (comparator.compare(item1, item2) > 0) {
                j++;
            } else {
                // We could benefit from line below, if "comparator.compare(item1, item2) == 0",
                // doesn't necessarily mean that "equals(item1, item2) == true"
                if (k == 0 || comparator.compare(item1, intersection.get(k - 1)) != 0) {
                    intersection.add(k++, item1);
                }
                i++;
                j++;
            }
        }

        return intersection;
    }

    public static String getUrlWithEncodedQuery(String url) {
        String encodedUrl = url;
        try {
            // This encodes the whole string, not just the query. ":" and "/" are escaped too, and
            // a space becomes "+". For example, "a b/c" becomes "a+b%2Fc". If encoding fails, the
            // input is returned unchanged.
            encodedUrl = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "getUrlWithEncodedQuery: url encoding failed!", e);
        }
        return encodedUrl;
    }

    /**
     * @return newly generated AN ArrayList containing T items.
     */
    public static <T> ArrayList<T> wrapInArrayList(T item) {
        ArrayList<T> list = new ArrayList<>(1);
        list.add(item);
        return list;
    }

    /**
     * @return combines two Lists.
     */
    public static <T> List<T> union(List<T> leftList, List<T> rightList) {
        // The result has no duplicates, and the order of neither list is kept.
        Set<T> set = new HashSet<>();
        set.addAll(leftList);
        set.addAll(rightList);
        return new ArrayList<>(set);
    }

    public static int[] toIntArray(List<Integer> list) {
        // A null element throws when it is unboxed.
        int[] ret = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    public static List<Integer> toIntList(int[] array) {
        List<Integer> list = new ArrayList<>();
        for (int i : array) {
            list.add(i);
        }
        return list;
    }

    /**
     * When one side is null or empty, the other array itself is returned, not a copy. If both are
     * null or empty, rightArray is returned, which may be null.
     */
    public static int[] joinArrays(int[] leftArray, int[] rightArray) {
        if (leftArray == null || leftArray.length == 0) {
            return rightArray;
        }

        if (rightArray != null && rightArray.length != 0) {
            return ArrayUtils.addAll(leftArray, rightArray);
        }

        return leftArray;
    }

    /**
     * This returns true for an empty array and for an array of all zeros. A null array throws.
     */
    public static boolean isIntArrayEmpty(int[] array) {
        for (int i : array) {
            if (i != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?,?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Symmetric difference: elements of either list that are missing from the other. When one list
     * is empty, the other list itself is returned.
     */
    public static List<String> difference(List<String> oldLabels, List<String> offlineLabels) {
        if (CollectionUtils.isEmpty(oldLabels) && CollectionUtils.isEmpty(offlineLabels)) {
            return Collections.emptyList();
        }

        if (CollectionUtils.isEmpty(oldLabels)) {
            return offlineLabels;
        }
        if (CollectionUtils.isEmpty(offlineLabels)) {
            return oldLabels;
        }

        List<String> diffList = new ArrayList<>();

        for (String label : oldLabels) {
            if (!offlineLabels.contains(label)) {
                diffList.add(label);
            }
        }

        for (String offLabel : offlineLabels) {
            if (!oldLabels.contains(offLabel)) {
                diffList.add(offLabel);
            }
        }

        return diffList;
    }

    /**
     * Order is ignored, and null and empty lists count as equal.
     */
    public static boolean equalLists(List<?> l1, List<?> l2) {
        if (CollectionUtils.isEmpty(l1) && CollectionUtils.isEmpty(l2)) {
            return true;
        }
        if (CollectionUtils.isEmpty(l1) || CollectionUtils.isEmpty(l2)) {
            return false;
        }
        if (l1.size() != l2.size()) {
            return false;
        }
        return l1.containsAll(l2);
    }

    /**
     * A String that is not a number throws NumberFormatException. Any type other than Integer or
     * String gives 0.
     */
    public static int parseIntSafely(Object obj) {
        if (obj == null) {
            return 0;
        }

        if (obj instanceof Integer) {
            return (int)obj;
        }
        if (obj instanceof String) {
            return Integer.parseInt((String) obj);
        }

        Log.e(TAG, "parseIntSafely, invalid value: " + obj);
        return 0;
    }

    @SuppressWarnings({"unchecked", "SuspiciousToArrayCall"})
    public static <T> void sortThreadSafeList(List<T> threadSafeList, Comparator<? super T> comparator) {
        if (threadSafeList instanceof CopyOnWriteArrayList) {
            // On these versions Collections.sort writes through the list iterator, whose set is
            // unsupported by CopyOnWriteArrayList. So the list is sorted as an array copy instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                // Sort a copy and write the elements back one by one
                Object[] array = threadSafeList.toArray();
                Arrays.sort(array, (Comparator) comparator);
                // Each set copies the backing array, so concurrent readers may see a partly sorted
                // list.
                for (int i = 0; i < array.length; i++) {
                    threadSafeList.set(i, (T) array[i]);
                }
            } else {
                Collections.sort(threadSafeList, comparator);
            }
        } else {
            Collections.sort(threadSafeList, comparator);
        }
    }

    public static <T> ArrayList<T> filterList(List<T> list, Predicate<T> predicate) {
        ArrayList<T> newList = new ArrayList<>();
        for (T item : list) {
            if (predicate.test(item)) {
                newList.add(item);
            }
        }
        return newList;
    }

    /**
     * Executes a named command on the Android shell
     *
     * @param command the command to run
     * @return <code>true</code> if the command was successful (returned 0) otherwise
     * <code>false</code>
     * @throws IOException          if there is a problem with executing the shell command
     * @throws InterruptedException if a problem occurs while executing the shell command on the
     *                              current thread
     * @throws SecurityException    if a security manager is set and it denies permissions to execute
     *                              the shell command
     * @throws NullPointerException on null arguments
     */
    public static boolean executeCommand(String command) throws IOException, InterruptedException {
        Log.d(TAG, "executeCommand() called with: command = [" + command + "]");
        // exec splits the command on whitespace and runs it without a shell, so pipes and quoting
        // are not interpreted. waitFor blocks the calling thread until the process exits.
        return Runtime.getRuntime().exec(command).waitFor() == 0;
    }
}
