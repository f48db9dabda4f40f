/*
 * Stand-in for the ChipsEditText library's listener (com.kpbird.chipsedittext), which is not served.
 */
package com.kpbird.chipsedittext;

public interface OnChipActionsListener {
    void onChipAdded(Chip chip);

    void onChipRemoved(Chip chip);
}
