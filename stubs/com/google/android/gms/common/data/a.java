// Stand-in for Google Play services (a sign-in service, not rebuilt): the buffer that a load returns.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class a<T> implements Iterable<T> {
    private final List<T> mItems;

    public a(List<T> items) {
        mItems = new ArrayList<>(items);
    }

    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }

    public void release() {
        mItems.clear();
    }
}
