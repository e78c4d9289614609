/*
 * Gives every RecyclerView item the same inset of half the configured spacing on all four sides.
 * Neighbouring items therefore end up a full space apart, while items next to the list edges get
 * only half a space there.
 */
package com.obtavan.bloodfriends.util;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpaceItemdDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public GridSpaceItemdDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Integer division: an odd space of 5 gives 2 on each side, so neighbours end up 4 apart.
        outRect.bottom = space / 2;
        outRect.left = space / 2;
        outRect.right = space / 2;
        outRect.top = space / 2;

    }
}
