/*
 * Stand-in for the ChipsEditText library's chip type (com.kpbird.chipsedittext), which is not served.
 */
package com.kpbird.chipsedittext;

public interface Chip {
    String getName();

    String getValue();
}
