// Stand-in for Google Drive Android API's Filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filters {

    /**
     * Takes exactly two filters, unlike the library's and(), which takes one or more, or an
     * Iterable.
     */
    public static Filter and(final Filter first, final Filter second) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return first.matches(metadata) && second.matches(metadata);
            }
        };
    }

    public static <T> Filter eq(final SearchableField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(field.valueOf(metadata));
            }
        };
    }
}
