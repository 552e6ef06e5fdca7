package com.drarivio.android.ui.views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfiniteScrollingListViewTest {
    @Test
    public void pagesNearTheEndWithSpinnerAndStopsWhenNoMore() {
        InfiniteScrollingListView list = new InfiniteScrollingListView(RuntimeEnvironment.getApplication());
        final List<String> items = new ArrayList<>(Collections.nCopies(20, "row"));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, items);
        list.setAdapter(adapter);
        final List<Integer> pages = new ArrayList<>();
        final boolean[] more = {true};
        list.setLoadMoreListener(new InfiniteScrollingListView.LoadMoreListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemCount) {
                pages.add(page);
                return more[0];
            }
        });

        list.onScroll(list, 0, 5, 20);
        assertEquals(Collections.emptyList(), pages);
        list.onScroll(list, 10, 5, 20);
        assertEquals(Collections.singletonList(2), pages);
        assertEquals(1, list.getFooterViewsCount());

        items.addAll(Collections.nCopies(20, "row"));
        adapter.notifyDataSetChanged();
        list.onScroll(list, 10, 5, 41);
        assertEquals(0, list.getFooterViewsCount());

        more[0] = false;
        list.onScroll(list, 30, 5, 40);
        assertEquals(List.of(2, 3), pages);
        assertEquals(0, list.getFooterViewsCount());

        list.setSelection(39);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(List.of(2, 3), pages);
    }
}
