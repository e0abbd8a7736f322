// Plain stand-in for the outside pull-to-refresh library's spinner style constants,
// written from this app's calls only.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    /** The footer grows with the drag. */
    Scale
}
