/*
 * Calls InfiniteScrollingListView's onScroll directly to check when it asks the load-more listener
 * for a page. The listener records each page number it gets and returns more[0]; the test later
 * sets that to false to say no pages remain.
 */
package com.drarivio.android.ui.views;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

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
        ArrayAdapter<String> adapter = new ArrayAdapter<>(list.getContext(), android.R.layout.simple_list_item_1,
                new ArrayList<>(Collections.nCopies(20, "row")));
        list.setAdapter(adapter);
        List<Integer> pages = new ArrayList<>();
        boolean[] more = {true};
        list.setLoadMoreListener((page, totalItemCount) -> {
            pages.add(page);
            return more[0];
        });

        // With rows 0 to 4 visible out of 20, the end is not near, so no page is requested.
        list.onScroll(list, 0, 5, 20);
        assertEquals(List.of(), pages);
        // First visible 10 plus 5 visible reaches row 15 of 20. That requests page 2 and adds a
        // spinner footer.
        list.onScroll(list, 10, 5, 20);
        assertEquals(List.of(2), pages);
        assertEquals(1, list.getFooterViewsCount());

        adapter.addAll(Collections.nCopies(20, "row"));
        // Once the total grows, to 41 here counting the footer, the footer is removed.
        list.onScroll(list, 10, 5, 41);
        assertEquals(0, list.getFooterViewsCount());

        more[0] = false;
        // Page 3 is still requested near the new end. The listener returns false, so no footer is
        // added.
        list.onScroll(list, 30, 5, 40);
        assertEquals(List.of(2, 3), pages);
        assertEquals(0, list.getFooterViewsCount());

        // Laying the list out at its last row requests nothing further once the listener has said
        // there are no more pages.
        list.setSelection(39);
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(List.of(2, 3), pages);
    }
}
