/*
 * Checks that ExpandingGridView measures itself tall enough for every row instead of scrolling.
 * Six tiles of 100 pixels in two columns are measured under an AT_MOST limit smaller than the
 * content.
 */
package com.drarivio.android.ui.views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExpandingGridViewTest {
    @Test
    public void measuresToTheHeightOfAllRows() {
        ExpandingGridView grid = new ExpandingGridView(RuntimeEnvironment.getApplication());
        grid.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        grid.setNumColumns(2);
        grid.setAdapter(new ArrayAdapter<String>(grid.getContext(), 0, Collections.nCopies(6, "tile")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View tile = new View(getContext());
                tile.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return tile;
            }
        });

        // The 150-pixel AT_MOST limit is below the 300 pixels the rows need, so the expected
        // height shows the grid going past the limit.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.AT_MOST));

        // Six tiles in 2 columns make 3 rows of 100, giving 300 plus the list padding. The grid
        // also writes that height into its own layout params.
        int rows = 3 * 100 + grid.getListPaddingTop() + grid.getListPaddingBottom();
        assertEquals(rows, grid.getMeasuredHeight());
        assertEquals(rows, grid.getLayoutParams().height);
    }
}
