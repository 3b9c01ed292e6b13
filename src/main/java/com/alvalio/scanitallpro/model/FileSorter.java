/*
 * Supplies comparators that order ScanItem lists under one of four sort codes, and finds list
 * positions by file name. comparatorFor turns a code into a fresh comparator and falls back to
 * alphabetical ascending for any unknown code. The alphabetical pair orders pages by their page
 * count value and everything else by label, ignoring case first and then breaking ties
 * case-sensitively. The pair for modification time compares the items' lastModified values.
 */
package com.alvalio.scanitallpro.model;

import java.util.ArrayList;
import java.util.Comparator;

public class FileSorter {

    /**
     * Sort codes accepted by comparatorFor; any other value is treated like ALPHA_ASC.
     */
    public final static int MODIFIED_ASC = 1;
    public final static int MODIFIED_DESC = 2;
    public final static int ALPHA_ASC = 3;
    public final static int ALPHA_DESC = 4;

    private static Comparator<ScanItem> ascendingComparator() {
        return new Comparator<ScanItem>() {
            public int compare(ScanItem o1, ScanItem o2) {
                int result = 0;
                // Page items are ordered by page number, lowest first. Other items are ordered by
                // label.
                if (o1.getType() == BaseFile.PAGE_TYPE) {
                    // The difference is reduced to its sign, e.g. counts 2 and 5 give -3 and so
                    // -1, placing 2 first.
                    int diff = o1.getPageCount() - o2.getPageCount();
                    if (diff == 0)
                        result = 0;
                    else if (diff < 0)
                        result = -1;
                    else
                        result = 1;
                } else {
                    result = String.CASE_INSENSITIVE_ORDER.compare(o1.getLabel(), o2.getLabel());
                    if (result == 0) {
                        // Breaks ties between labels equal when case is ignored, e.g. "Scan" sorts
                        // before "scan" because 'S' is 83 and 's' is 115, so the order does not
                        // depend on input order.
                        result = o1.getLabel().compareTo(o2.getLabel());
                    }
                }
                return result;
            }
        };
    }

    private static Comparator<ScanItem> descendingComparator() {
        return new Comparator<ScanItem>() {
            public int compare(ScanItem o1, ScanItem o2) {
                int result = 0;
                if (o1.getType() == BaseFile.PAGE_TYPE) {
                    // Swapping the operands reverses the ascending order: higher page numbers and
                    // labels later in the alphabet come first.
                    int diff = o2.getPageCount() - o1.getPageCount();
                    if (diff == 0)
                        result = 0;
                    else if (diff < 0)
                        result = -1;
                    else
                        result = 1;
                } else {
                    result = String.CASE_INSENSITIVE_ORDER.compare(o2.getLabel(), o1.getLabel());
                    if (result == 0) {
                        result = o2.getLabel().compareTo(o1.getLabel());
                    }
                }
                return result;
            }
        };
    }

    private static Comparator<ScanItem> modifiedDescComparator() {
        return new Comparator<ScanItem>() {
            public int compare(ScanItem o1, ScanItem o2) {
                // Newest first: o1 at 2000 and o2 at 1000 give -1000 and so -1, putting o1 ahead.
                long diff = o2.getLastModified() - o1.getLastModified();
                if (diff == 0) {
                    return 0;
                } else if (diff < 0) {
                    return -1;
                } else {
                    return 1;
                }
            }
        };
    }

    private static Comparator<ScanItem> modifiedAscComparator() {
        return new Comparator<ScanItem>() {
            public int compare(ScanItem o1, ScanItem o2) {
                // Oldest first: the smaller timestamp gives a negative difference and sorts ahead.
                long diff = o1.getLastModified() - o2.getLastModified();
                if (diff == 0) {
                    return 0;
                } else if (diff < 0) {
                    return -1;
                } else {
                    return 1;
                }
            }
        };
    }

    public static Comparator<ScanItem> comparatorFor(int type) {
        Comparator<ScanItem> result = null;
        switch (type) {
            case MODIFIED_ASC:
                result = modifiedAscComparator();
                break;
            case MODIFIED_DESC:
                result = modifiedDescComparator();
                break;
            case ALPHA_ASC:
                result = ascendingComparator();
                break;
            case ALPHA_DESC:
                result = descendingComparator();
                break;
            default:
                result = ascendingComparator();
        }
        return result;
    }

    public static ArrayList<Integer> indexesByName(ArrayList<ScanItem> list, ArrayList<String> nameList) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        // Results follow nameList order, and each name adds the index of every item whose file
        // name matches it. A name with no match adds nothing, and an item matched by a repeated
        // name is added again.
        for (String name : nameList)
            for (int i = 0; i < list.size(); i++)
                if (list.get(i).getFileName().equals(name)) {
                    result.add(i);
                }
        return result;
    }

}
